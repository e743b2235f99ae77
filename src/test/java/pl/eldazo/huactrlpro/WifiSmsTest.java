/*
 * Robolectric tests of the WiFi-clients page (pager item 2) and the SMS inbox page (item 3) of
 * MainActivity against a RouterStandIn. Rows are read straight from the view tree. Client rows are
 * children of llWifi, and message rows are the RelativeLayout children of llSms, with the row
 * number under tag "nr" and the buttons after the content, found by child index. The tests check
 * the client count label, marking a message read and deleting one after a confirmation, paging in
 * steps of twenty through the rgPager radio group, and that rows are renumbered from 1 after a
 * delete.
 */
package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.eldazo.huactrlpro.Harness.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiSmsTest {
    /**
     * Only RelativeLayout children are rows; any other child of llSms is skipped, so list indexes
     * here count messages only.
     */
    private static List<RelativeLayout> rows(MainActivity main) {
        LinearLayout sms = main.findViewById(R.id.llSms);
        List<RelativeLayout> rows = new ArrayList<>();
        for (int i = 0; i < sms.getChildCount(); i++) if (sms.getChildAt(i) instanceof RelativeLayout) rows.add((RelativeLayout) sms.getChildAt(i));
        return rows;
    }

    private static String number(RelativeLayout row) {
        return text(row.findViewWithTag("nr"));
    }

    /** The row's buttons: delete first, then mark-as-read when the message is unread. */
    private static Button button(RelativeLayout row, int which) {
        // Child 0 is the message's content group, so which 0 is child 1, the delete button, and
        // which 1 is child 2.
        return (Button) row.getChildAt(1 + which);
    }

    @Test
    public void wifiClientsAreListedWithTheirCount() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        ((ViewPager) main.findViewById(R.id.sv)).setCurrentItem(2);
        // The label is formatted with the client count, 2 for this router; waiting on it ensures
        // the list has been filled.
        Harness.waitUntil(() -> text(main, R.id.tvWifiLbl).equals(main.getString(R.string.wifi_clients, 2)), 10);
        ViewGroup first = (ViewGroup) ((LinearLayout) main.findViewById(R.id.llWifi)).getChildAt(0);
        // Child 1 of a client row holds the name, IP and MAC in one text.
        String shown = text(first.getChildAt(1));
        assertTrue(shown.contains("laptop") && shown.contains("192.168.8.100") && shown.contains("AA:BB:CC:00:00:01"));
        // a router with no clients sends an empty Hosts element
        ((speedFragment) ((MyPagerAdapter) ((ViewPager) main.findViewById(R.id.sv)).getAdapter()).getItem(2)).SetData("<response><Hosts/></response>");
        // SetData updates the label on the calling thread, so the count 0 can be read at once.
        assertEquals(main.getString(R.string.wifi_clients, 0), text(main, R.id.tvWifiLbl));
        router.stop();
    }

    @Test
    public void smsInboxMarksReadAndDeletes() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        MyApp app = (MyApp) main.getApplication();
        // The unread count comes from the router's sms-count answer; one of its three messages
        // starts unread.
        Harness.waitUntil(() -> app.smsUCount == 1, 10);
        ((ViewPager) main.findViewById(R.id.sv)).setCurrentItem(3);
        Harness.waitUntil(() -> rows(main).size() == 3, 10);
        assertEquals("SMS: 3/3", text(main, R.id.tvSmsLbl));
        assertTrue(text(((ViewGroup) rows(main).get(0).getChildAt(0)).getChildAt(1)).contains("Your data bundle renews tomorrow"));

        // Mark-as-read on the first row, the unread one: the router's read flag (field 3) must
        // turn to "1", and the button is hidden but keeps its place (INVISIBLE).
        button(rows(main).get(0), 1).performClick();
        Harness.confirm();
        Harness.waitUntil(() -> router.getSms().get(0)[3].equals("1"), 10);
        assertEquals(View.INVISIBLE, button(rows(main).get(0), 1).getVisibility());
        assertEquals(0, app.smsUCount);

        // Deleting the second of three rows leaves two, and the former third row is renumbered
        // from 3 to 2.
        button(rows(main).get(1), 0).performClick();
        Harness.confirm();
        Harness.waitUntil(() -> rows(main).size() == 2, 10);
        assertEquals(2, router.getSms().size());
        assertEquals(main.getString(R.string.sms_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("2", number(rows(main).get(1)));
        assertEquals("SMS: 2/2", text(main, R.id.tvSmsLbl));
        router.stop();
    }

    @Test
    public void pagesOfTwentyAndRenumberingAfterADelete() throws Exception {
        // Eighteen more messages, all read, in the state file's sms format
        // index|phone|date|read|text, make 21 with the router's three: one full page of 20 and a
        // second page of 1.
        String[] more = new String[18];
        for (int i = 0; i < more.length; i++) more[i] = "sms=" + (40100 + i) + "|+4860000" + i + "|2026-12-01 10:00:00|1|note " + i;
        RouterStandIn router = Harness.router(more);
        MainActivity main = Harness.loggedIn(router).get();
        ((ViewPager) main.findViewById(R.id.sv)).setCurrentItem(3);
        RadioGroup pager = main.findViewById(R.id.rgPager);
        // A second pager button appears only once the count exceeds 20.
        Harness.waitUntil(() -> pager.getChildCount() == 2 && rows(main).size() == 20, 15);
        assertEquals("20", number(rows(main).get(19)));

        // RadioGroup.check takes a view id, so this relies on the pager buttons having ids 1 and 2
        // for pages 1 and 2.
        pager.check(2);
        Harness.waitUntil(() -> rows(main).size() == 1, 15);
        // Numbering continues across pages, so the one row of page 2 is number 21.
        assertEquals("21", number(rows(main).get(0)));
        assertEquals(main.getString(R.string.page_X, "2"), text(main, R.id.tvPager));

        pager.check(1);
        Harness.waitUntil(() -> rows(main).size() == 20, 15);
        // Deleting row 5 of page 1 leaves 20 messages: the rows close up, the next row becomes
        // number 5, and with exactly 20 left only one page and one pager button remain.
        button(rows(main).get(4), 0).performClick();
        Harness.confirm();
        Harness.waitUntil(() -> rows(main).size() == 19, 10);
        assertEquals("5", number(rows(main).get(4)));
        assertEquals("19", number(rows(main).get(18)));
        assertEquals(1, pager.getChildCount());
        router.stop();
    }
}
