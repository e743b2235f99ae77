/*
 * Tests the live status screen against a RouterStandIn server. It checks the signal, cell, band,
 * traffic and device values shown after login. It also checks the once-a-second status poll, and
 * that polling pauses on other pages and resumes. Further tests cover the 5G panel and the
 * blinking no-SIM icon, peak hold and the month limit, and the signal charts. Polls are counted by
 * request line on the server while time advances through Harness.run, so counts are checked within
 * a range.
 */
package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.eldazo.huactrlpro.Harness.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    @Test
    public void liveStatusShowsTheRoutersValues() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        // Waits until both the network type and the WAN address are shown, then reads the other
        // fields once.
        Harness.waitUntil(() -> text(main, R.id.tvNet).equals("LTE") && text(main, R.id.tvWan).equals("10.64.12.7"), 20);
        assertEquals("-65", text(main, R.id.tvRSSI));
        assertEquals("-95", text(main, R.id.tvRSRP));
        assertEquals("-8", text(main, R.id.tvRSRQ));
        assertEquals("15", text(main, R.id.tvSINR));
        assertEquals("B3-1800", text(main, R.id.tvBand));
        assertEquals("C678", text(main, R.id.tvCell));
        assertEquals("48225", text(main, R.id.tvEnbid));
        assertEquals("D:20 | U:20MHz", text(main, R.id.tvBandwidth));
        assertEquals("Plus", text(main, R.id.tvISP).trim());
        assertEquals("B535", text(main, R.id.tvRouterName));
        assertEquals("B535-232", text(main, R.id.tvDevName));
        // Without 5G values, the 5G row stays gone.
        assertEquals(View.GONE, main.findViewById(R.id.rrSignal5g).getVisibility());
        assertEquals(R.drawable.ic_signal_cellular_3_bar_black_24dp,
                shadowOf(((ImageView) main.findViewById(R.id.ivSignal)).getDrawable()).getCreatedFromResId());
        assertEquals("861234567890123", text(main, R.id.tvSim));
        assertEquals("E0:19:54:00:11:22", text(main, R.id.tvMac));
        // one timer polls the status once a second
        int polls = router.count("GET /api/monitoring/status");
        Harness.run(3);
        int more = router.count("GET /api/monitoring/status") - polls;
        // Three seconds at one poll a second should add about three; 2 to 4 allows for where the
        // timer ticks fall.
        assertTrue(more + " polls", more >= 2 && more <= 4);

        main.findViewById(R.id.tvDevName).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The info dialog's custom view holds its text as the first child.
        String shown = ((TextView) ((android.view.ViewGroup) shadowOf(info).getView()).getChildAt(0)).getText().toString();
        assertTrue(shown.contains("WAN IP: 10.64.12.7"));
        router.stop();
    }

    @Test
    public void anotherPageStopsTheStatusPollsAndComingBackStartsThemAgain() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.launch(true).get();
        Harness.saveSettings(main, "admin", "secret123", "127.0.0.1:" + router.getPort());
        ViewPager pager = main.findViewById(R.id.sv);
        pager.setCurrentItem(3);
        // 1.5 seconds lets any poll already under way finish before counting, so the next 2
        // seconds on page 3 must add none.
        Harness.run(1.5);
        int polls = router.count("GET /api/monitoring/status");
        Harness.run(2);
        assertEquals(polls, router.count("GET /api/monitoring/status"));
        pager.setCurrentItem(0);
        Harness.run(3);
        int more = router.count("GET /api/monitoring/status") - polls;
        // Back on page 0, polling resumes at about one poll a second.
        assertTrue(more + " polls", more >= 2 && more <= 4);
        router.stop();
    }

    @Test
    public void fiveGPanelLtePlusAndNoSimBlink() throws Exception {
        RouterStandIn router = Harness.router("nrrsrp=-100dBm", "nrrsrq=-11dB", "nrsinr=9dB", "nrdlbandwidth=100MHz",
                "networktype=1011", "simstatus=255");
        MainActivity main = Harness.loggedIn(router).get();
        Harness.waitUntil(() -> main.findViewById(R.id.rrSignal5g).getVisibility() == View.VISIBLE, 20);
        assertEquals("-100", text(main, R.id.tvRSRP5g));
        assertEquals("5G+4G", text(main, R.id.tvNet));
        View noSim = main.findViewById(R.id.ivNoSIM);
        int first = noSim.getVisibility();
        // A blink is seen as the icon's visibility changing from its first value.
        Harness.waitUntil(() -> noSim.getVisibility() != first, 10);
        router.stop();
    }

    @Test
    public void trafficRatesPeakHoldVolumesAndMonthLimit() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        Harness.waitUntil(() -> text(main, R.id.tvA4Unit).equals("days"), 20);
        // Download and upload are shown with different precision: 24 and 2.00.
        assertEquals("24", text(main, R.id.tvDown));
        assertEquals("Mb/s", text(main, R.id.tvDownUnit));
        assertEquals("2.00", text(main, R.id.tvUp));
        assertEquals("MB", text(main, R.id.tvDownSessionUnit));
        assertEquals("TB", text(main, R.id.tvA1Unit));
        assertEquals("GB", text(main, R.id.tvA2Unit));
        assertEquals("2", text(main, R.id.tvA4));
        main.findViewById(R.id.pbDown).performClick();
        // Tapping the download gauge switches its label to peak hold, MAX DL/s.
        Harness.waitUntil(() -> text(main, R.id.tvDownLbl).equals("MAX DL/s"), 10);
        Harness.waitUntil(() -> main.findViewById(R.id.rrMonthLimit).getVisibility() == View.VISIBLE, 10);
        assertEquals("50", text(main, R.id.tvMonthLimit));
        // The used part of the month limit ends with its unit, GB.
        assertTrue(text(main, R.id.tvMonthLimitGone).endsWith("GB"));
        router.stop();
    }

    @Test
    public void chartsOpenAndGainOnePointAPoll() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        main.findViewById(R.id.llLineCharts).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llSignalCharts).getVisibility());
        assertEquals(main.getString(R.string.on), text(main, R.id.tvLineChartState));
        LineChart rssi = main.findViewById(R.id.chartRssi);
        Harness.waitUntil(() -> rssi.getLineData() != null && rssi.getLineData().getDataSetByIndex(0).getEntries().size() >= 2, 20);
        assertEquals("RSSI", rssi.getLineData().getDataSetByIndex(0).getLabel());
        // The chart shows a window 20 units wide along the x axis.
        assertEquals(20f, rssi.getVisibleXRange(), 0f);
        MyApp app = (MyApp) main.getApplication();
        com.github.mikephil.charting.data.Entry point = rssi.getLineData().getDataSetByIndex(0).getEntries().get(0);
        assertEquals("-65", rssi.getLineData().getDataSetByIndex(0).getValueFormatter().getPointLabel(point));
        app.setChartValues(false);
        // With chart values off, the formatter gives an empty label for the same point.
        assertEquals("", rssi.getLineData().getDataSetByIndex(0).getValueFormatter().getPointLabel(point));
        main.findViewById(R.id.llLineCharts).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.llSignalCharts).getVisibility());
        router.stop();
    }
}
