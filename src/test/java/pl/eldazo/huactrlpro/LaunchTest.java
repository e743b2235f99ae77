/*
 * Launches the main activity in its first-start state and walks through the start-up flow. The
 * wizard activity is started first, and delivering its result brings up the router search dialog.
 * The bottom navigation and the pager are then driven from each side to check that they stay in
 * step. Last, it checks that the selected icon is drawn larger and that the statistics fragment's
 * timer flag follows whether its page is selected.
 */
package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstStartShowsWizardThenSearchAndPagesSwitch() throws Exception {
        MainActivity main = Harness.launch(true).get();
        ViewPager pager = main.findViewById(R.id.sv);
        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(5, pager.getAdapter().getCount());
        // The pager holds five pages and opens on index 1, not on the statistics page at 0.
        assertEquals(1, pager.getCurrentItem());

        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(Wizzard.class.getName(), wizard.getComponent().getClassName());
        Wizzard w = Robolectric.buildActivity(Wizzard.class, wizard).setup().get();
        w.findViewById(R.id.btnStart).performClick();
        assertTrue(w.isFinishing());
        // Robolectric does not hand the wizard's result back by itself, so it is fed in here; the
        // search dialog is expected only after this.
        shadowOf(main).receiveResult(wizard, Activity.RESULT_CANCELED, null);
        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search.isShowing());
        search.dismiss();

        nav.setSelectedItemId(R.id.navigation_sms);
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(4);
        assertEquals(R.id.navigation_about, nav.getSelectedItemId());
        ViewGroup items = (ViewGroup) nav.getChildAt(0);
        View selected = items.getChildAt(4).findViewById(R.id.icon), other = items.getChildAt(0).findViewById(R.id.icon);
        // The selected item's icon is enlarged, so its layout height exceeds that of an unselected
        // item's icon.
        assertTrue(selected.getLayoutParams().height > other.getLayoutParams().height);

        statFragment stat = (statFragment) ((MyPagerAdapter) pager.getAdapter()).getItem(0);
        // Page 4 is current, so page 0's timer is flagged for cancelling, and selecting its item
        // clears the flag.
        assertTrue(stat.cancelTimer);
        nav.setSelectedItemId(R.id.navigation_stat);
        assertFalse(stat.cancelTimer);
    }
}
