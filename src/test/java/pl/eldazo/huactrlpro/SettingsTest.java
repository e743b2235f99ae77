/*
 * Tests the settings page and the router search. Saving checks each field and shows a toast for
 * each bad one. Theme, range, speed and checkbox choices are stored and shown again by a recreated
 * activity. Address ranges are edited in the search dialog, a found router can be picked and then
 * switched back, and the antenna type is read and posted. The restart waits for confirmation, and
 * the address-range expansion and the IPv4 input filter are checked last. find walks a view tree
 * to collect views of one type, and firstRow forces a layout so a RecyclerView has rows to click.
 */
package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.eldazo.huactrlpro.Harness.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Depth-first: the root is tested before its children, in child order, so index 0 of the
     * result is the first match in layout order; the same list is passed down and returned.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    /** Lays the dialog's list out as its window would, and gives its first row. */
    private static View firstRow(RecyclerView rows) {
        // Without a measure and layout pass the RecyclerView has no child views, so getChildAt(0)
        // would give null; the width is fixed at 600 and the height is capped at 2000.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 600, rows.getMeasuredHeight());
        return rows.getChildAt(0);
    }

    @Test
    public void settingsAreCheckedStoredAndShownAgain() throws Exception {
        ActivityController<MainActivity> first = Harness.launch(false);
        MainActivity main = first.get();
        MyApp app = (MyApp) main.getApplication();
        // Each save has one bad field: a two-letter user, a two-letter password, then an address
        // with three parts and a host name. Each bad field shows its own toast.
        Harness.saveSettings(main, "ad", "secret123", "127.0.0.1:9");
        assertEquals(main.getString(R.string.type_user), ShadowToast.getTextOfLatestToast());
        Harness.saveSettings(main, "admin", "se", "127.0.0.1:9");
        assertEquals(main.getString(R.string.type_pass), ShadowToast.getTextOfLatestToast());
        Harness.saveSettings(main, "admin", "secret123", "1.2.3");
        assertEquals(main.getString(R.string.type_ip), ShadowToast.getTextOfLatestToast());
        Harness.saveSettings(main, "admin", "secret123", "my-router");
        assertEquals(main.getString(R.string.type_ip), ShadowToast.getTextOfLatestToast());
        // None of the rejected saves stored an address, so the IP is still empty.
        assertEquals("", app.getIP());

        EditText pass = main.findViewById(R.id.etPass);
        main.findViewById(R.id.btnShowPass).performClick();
        // 1 is TYPE_CLASS_TEXT, which shows the password; 129 adds TYPE_TEXT_VARIATION_PASSWORD
        // (0x80), which hides it again.
        assertEquals(1, pass.getInputType());
        main.findViewById(R.id.btnShowPass).performClick();
        assertEquals(129, pass.getInputType());

        ((Spinner) main.findViewById(R.id.sTheme)).setSelection(1);
        ((Spinner) main.findViewById(R.id.sChartsRange)).setSelection(2);
        ((Spinner) main.findViewById(R.id.sSpeedMax)).setSelection(2);
        main.findViewById(R.id.cbKeepScreenOn).performClick();
        main.findViewById(R.id.cbLineChartsExpanded).performClick();
        // Lets the posted listener work and its toast run before the checks.
        Harness.run(0.3);
        assertEquals(main.getString(R.string.please_restart_app), ShadowToast.getTextOfLatestToast());
        assertEquals(R.style.hueThemeLight, app.themeRes);
        // Position 2 of the two spinners gives a charts range of 60 and a speed maximum of 10000.
        assertEquals(60f, app.getChartsRange(), 0f);
        assertEquals(10000, app.getMaxSpeed());

        // Destroying and launching again shows the choices were stored, not just held by the old
        // views.
        first.pause().stop().destroy();
        MainActivity again = Harness.launch(false).get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.sTheme)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.sChartsRange)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.sSpeedMax)).getSelectedItemPosition());
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.llSignalCharts).getVisibility());
        statFragment stat = (statFragment) ((MyPagerAdapter) ((androidx.viewpager.widget.ViewPager) again.findViewById(R.id.sv)).getAdapter()).getItem(0);
        // One rate update is fed in so that the download bar's maximum can be read afterwards.
        stat.SetDataTimes("<CurrentDownloadRate>1</CurrentDownloadRate>");
        assertEquals(10000, ((android.widget.ProgressBar) again.findViewById(R.id.pbDown)).getMax());
        // the recreated activity picks a router from the search's list
        again.ShowResult("B535-232: 127.0.0.1", false);
        // Clicks the first entry in the result list; the text before the colon becomes the device
        // name.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0).performItemClick(null, 0, 0);
        assertEquals("B535-232", text(again, R.id.tvDevName));
    }

    @Test
    public void findsRoutersPicksOneAndSwitchesBack() throws Exception {
        // Two servers run on different loopback addresses; the second names itself E5186-22 and
        // answers in chunks.
        RouterStandIn one = Harness.router("127.0.0.1", 80), two = Harness.router("127.0.0.2", 80, "devicename=E5186-22", "chunked=1");
        MainActivity main = Harness.loggedIn(one).get();
        MyApp app = (MyApp) main.getApplication();
        Harness.saveSettings(main, "admin", "secret123", "127.0.0.1");
        Harness.waitUntil(() -> text(main, R.id.tvDevName).equals("B535-232"), 10);

        main.findViewById(R.id.btnFind).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        RecyclerView rows = find(search.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>()).get(0);
        while (rows.getAdapter().getItemCount() > 0) firstRow(rows).findViewById(R.id.tvLLDel).performClick();
        for (Button b : find(search.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            // Buttons are matched by their label, so only Add is clicked, which gives one new
            // empty row.
            if (b.getText().toString().equals(main.getString(R.string.add))) b.performClick();
        }
        View row = firstRow(rows);
        ((EditText) row.findViewById(R.id.startIP)).setText("127.0.0.1");
        ((EditText) row.findViewById(R.id.endIP)).setText("127.0.0.2");
        // Confirming stores the range expanded to each address, joined with semicolons.
        Harness.confirm();
        assertEquals("127.0.0.1;127.0.0.2", app.getIPs());

        // The search can be slow, so this waits up to 60 seconds for an AlertDialog that holds a
        // ListView, the result list.
        Harness.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, new ArrayList<>()).size() > 0, 60);
        ListView found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        // the listed addresses first, then the sweep of the device's own network
        assertEquals("E5186-22: 127.0.0.2", found.getAdapter().getItem(0));
        assertEquals("B535-232: 127.0.0.1", found.getAdapter().getItem(1));
        found.performItemClick(null, 0, 0);
        // Picking the first entry, E5186-22, switches the stored address to 127.0.0.2.
        assertEquals("127.0.0.2", app.getIP());
        Harness.waitUntil(() -> text(main, R.id.tvDevName).equals("E5186-22"), 10);

        Button back = main.findViewById(R.id.btnPrevRouter);
        // After a switch the previous-router button is shown, and it restores both the address and
        // the shown name.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals("127.0.0.1", app.getIP());
        assertEquals("B535-232", text(main, R.id.tvDevName));
        one.stop();
        two.stop();
    }

    @Test
    public void antennaTypeIsShownAndChanged() throws Exception {
        RouterStandIn router = Harness.router("antenna=1");
        MainActivity main = Harness.loggedIn(router).get();
        // Waits for the antenna type read from the router before moving to page 1.
        Harness.waitUntil(() -> main.antenna.equals("1"), 10);
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.sv)).setCurrentItem(1);
        Spinner antenna = main.findViewById(R.id.sAntenna);
        Harness.run(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llAntenna).getVisibility());
        assertEquals(1, antenna.getSelectedItemPosition());
        // opening the page only shows the type; one choice posts it once, with one toast
        assertEquals(0, router.count("POST /api/device/antenna_set_type"));
        ShadowToast.reset();
        antenna.setSelection(2);
        Harness.waitUntil(() -> router.get("antenna").equals("2"), 10);
        Harness.waitUntil(() -> main.getString(R.string.antenna_success).equals(ShadowToast.getTextOfLatestToast()), 10);
        Harness.run(1);
        assertEquals(1, router.count("POST /api/device/antenna_set_type"));
        // The toasts were reset before the choice, so a count of one means the success toast was
        // shown once.
        assertEquals(1, ShadowToast.shownToastCount());
        router.stop();
    }

    @Test
    public void restartAsksFirstThenSendsControl() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        main.findViewById(R.id.btnRestart).performClick();
        // The click only opens the confirmation; no restart reaches the router until it is
        // confirmed.
        assertEquals(0, router.getRestarts());
        Harness.confirm();
        // The success toast is the ok string followed by an exclamation mark.
        Harness.waitUntil(() -> (main.getString(R.string.ok) + "!").equals(ShadowToast.getTextOfLatestToast()), 10);
        assertEquals(1, router.getRestarts());
        router.stop();
    }

    @Test
    public void addressRangesAndTheIpv4Filter() throws Exception {
        MainActivity main = Harness.launch(false).get();
        ArrayList<HashMap<String, String>> ranges = new ArrayList<>();
        // The ranges are a normal one, a single address, a reversed one and one that spans from
        // 10.0.0.x into 10.0.1.x.
        String[][] given = {{"10.0.0.5", "10.0.0.7"}, {"10.0.0.9", "10.0.0.9"}, {"10.0.0.7", "10.0.0.5"}, {"10.0.0.1", "10.0.1.3"}};
        for (String[] g : given) {
            HashMap<String, String> r = new HashMap<>();
            r.put("from", g[0]);
            r.put("to", g[1]);
            ranges.add(r);
        }
        // Building a NetworkSearch is enough to expand the ranges and store them in MyApp.
        new NetworkSearch(main, ranges);
        // Only the first two ranges show up, 5 to 7 and then 9; the reversed range and the
        // spanning range add nothing.
        assertEquals("10.0.0.5;10.0.0.6;10.0.0.7;10.0.0.9", ((MyApp) main.getApplication()).getIPs());

        RecyclerView rv = new RecyclerView(main);
        pl.eldazo.huactrlpro.adapters.RecyclerAdapter adapter = new pl.eldazo.huactrlpro.adapters.RecyclerAdapter(main, rv, ranges);
        // A holder built by the adapter gives a start-address field that carries the adapter's
        // input filter.
        EditText ip = adapter.onCreateViewHolder(new android.widget.FrameLayout(main), 0).itemView.findViewById(R.id.startIP);
        ip.setText("192.168.");
        ip.getText().append("1");
        ip.getText().append("..");
        ip.getText().append("x");
        // Input that would make a bad address is dropped: the second dot and the letter are
        // refused, so 192.168.1 stays.
        assertEquals("192.168.1", ip.getText().toString());
        ip.getText().append("99");
        ip.getText().append("9");
        // "99" makes 199 and is kept, but a further "9" would give 1999, which is over 255, so it
        // is refused.
        assertEquals("192.168.199", ip.getText().toString());
        ip.setText("");
        ip.getText().append("256");
        // A first octet of 256 is over 255, so the whole append is refused and the field stays
        // empty.
        assertEquals("", ip.getText().toString());
    }
}
