/*
 * Robolectric tests of the two home-screen widgets, driven through the shadow AppWidgetManager:
 * each test creates widgets and lets MainActivity fill them, either by polling a RouterStandIn or
 * through direct calls and broadcasts, then reads the drawn views back by id. The first test
 * checks that polled readings reach both widgets and that finishing the activity resets them to
 * "-". The second checks that empty readings give "!" and bars at 0. The third checks that
 * WidgetService leaves values alone on a plain start but blanks the widgets named in an
 * ACTION_APPWIDGET_UPDATE intent.
 */
package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.eldazo.huactrlpro.Harness.text;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Fetched anew on every call; getViewFor then gives the widget as it was last drawn, so reads
     * after a wait see the newest update.
     */
    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /**
     * Throws ClassCastException if the id names a view that is not a ProgressBar.
     */
    private static int progress(View widget, int id) {
        return ((ProgressBar) widget.findViewById(id)).getProgress();
    }

    @Test
    public void widgetsFollowThePollsAndResetWhenTheAppEnds() throws Exception {
        int signalId = widgets().createWidget(SignalWidget.class, R.layout.signal_widget);
        int speedId = widgets().createWidget(SpeedWidget.class, R.layout.speed_widget);
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        // Both widgets must show the router's readings before any bar is checked, because the
        // first poll may not have arrived when the activity is handed back.
        Harness.waitUntil(() -> text(widgets().getViewFor(signalId).findViewById(R.id.tvRSSI)).equals("-65")
                && text(widgets().getViewFor(speedId).findViewById(R.id.tvDownSpeed)).equals("24"), 10);
        View signal = widgets().getViewFor(signalId), speed = widgets().getViewFor(speedId);
        assertEquals("15", text(signal.findViewById(R.id.tvSINR)));
        // Worked values: an RSSI of -65 gives a bar of 35, SINR 15 gives 60, and 24 Mb/s down
        // gives 24 on a bar whose maximum is 100.
        assertEquals(35, progress(signal, R.id.pbRSSI));
        assertEquals(60, progress(signal, R.id.pbSINR));
        assertEquals("Mb/s", text(speed.findViewById(R.id.tvDownSpeedUnit)));
        assertEquals(24, progress(speed, R.id.pbDownSpeed));
        assertEquals(100, ((ProgressBar) speed.findViewById(R.id.pbDownSpeed)).getMax());

        // The first back press only shows the exit hint; the second finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        // Runs the work posted to the main looper, so the finish and the widget reset have
        // happened before the asserts below.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertEquals("-", text(widgets().getViewFor(signalId).findViewById(R.id.tvRSSI)));
        assertEquals("-", text(widgets().getViewFor(speedId).findViewById(R.id.tvDownSpeed)));
        // Closes the router's listening socket, which ends its accept loop.
        router.stop();
    }

    @Test
    public void missingValuesShowARedMarkAndEmptyBars() throws Exception {
        int signalId = widgets().createWidget(SignalWidget.class, R.layout.signal_widget);
        MainActivity main = Harness.launch(false).get();
        // Fills the widget directly, without a router, so the empty broadcast below has values to
        // clear; 65 with "-65" gives the same bar of 35 as the polled -65 in the first test.
        main.updateWidget(65, "-65", 8, "-8", 95, "-95", 15, "15");
        Harness.run(0.1);
        assertEquals(35, progress(widgets().getViewFor(signalId), R.id.pbRSSI));
        // the values the signal page sends when a reading is missing give empty bars
        main.sendBroadcast(new Intent(main, SignalWidget.class).putExtra("rssi", "").putExtra("rsrq", "").putExtra("rsrp", "").putExtra("sinr", ""));
        Harness.run(0.1);
        View signal = widgets().getViewFor(signalId);
        // An empty RSSI shows the "!" mark, not the "-" used when the app ends.
        assertEquals("!", text(signal.findViewById(R.id.tvRSSI)));
        assertEquals(0, progress(signal, R.id.pbRSSI));
        assertEquals(0, progress(signal, R.id.pbRSRQ));
        assertEquals(0, progress(signal, R.id.pbRSRP));
        assertEquals(0, progress(signal, R.id.pbSINR));
    }

    @Test
    public void widgetServiceRedrawsTheGivenWidgetsBlank() throws Exception {
        // a launcher that draws each update anew
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        int signalId = widgets().createWidget(SignalWidget.class, R.layout.signal_widget);
        MainActivity main = Harness.launch(false).get();
        main.updateWidget(65, "-65", 8, "-8", 95, "-95", 15, "15");
        Harness.run(0.1);
        // Non-null only when WidgetService is declared as a service in the manifest.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(new Intent(main, WidgetService.class), 0));

        // A start without an action keeps the drawn values, so "-65" is still shown.
        Robolectric.buildService(WidgetService.class, new Intent(main, WidgetService.class)).create().startCommand(0, 1);
        assertEquals("-65", text(widgets().getViewFor(signalId).findViewById(R.id.tvRSSI)));
        // The widget ids listed in EXTRA_APPWIDGET_IDS are redrawn, and they come out blank.
        Intent redraw = new Intent(main, WidgetService.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{signalId});
        Robolectric.buildService(WidgetService.class, redraw).create().startCommand(0, 2);
        assertEquals("-", text(widgets().getViewFor(signalId).findViewById(R.id.tvRSSI)));
    }
}
