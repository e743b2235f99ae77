package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.eldazo.huactrlpro.Harness.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BandTest {
    /** Opens BandActivity from the settings page's band button, as MainActivity starts it. */
    private static BandActivity openBands(MainActivity main, List<Intent> started) {
        main.findViewById(R.id.btnSetBand).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Intents are kept in call order, so started.get(k) belongs to the k-th opening and must
        // be the one given to giveBack for that BandActivity.
        started.add(intent);
        BandActivity band = Robolectric.buildActivity(BandActivity.class, intent).setup().get();
        Harness.run(0.2);
        return band;
    }

    private static void giveBack(MainActivity main, Intent started, BandActivity band) {
        // Call this only after Apply or Cancel has set BandActivity's result; MainActivity
        // receives it as the answer to the intent that started it.
        shadowOf(main).receiveResult(started, shadowOf(band).getResultCode(), shadowOf(band).getResultIntent());
    }

    private static CheckBox box(BandActivity band, String text) {
        GridLayout grid = band.findViewById(R.id.glBand);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every child of the grid is cast to CheckBox, and the label must match exactly, else
            // the loop ends in an AssertionError naming it.
            if (((CheckBox) grid.getChildAt(i)).getText().toString().equals(text)) return (CheckBox) grid.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    @Test
    public void chooseBandsAndModeThenTheSameAgain() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        MyApp app = (MyApp) main.getApplication();
        // With the sample state the current mask becomes 4 (bit 2, band 3); waiting for it keeps
        // the band screen from opening before the app has read it.
        Harness.waitUntil(() -> app.currentBand.equals("4"), 10);
        List<Intent> started = new ArrayList<>();

        BandActivity band = openBands(main, started);
        Spinner list = band.findViewById(R.id.sBand);
        assertEquals(main.getResources().getStringArray(R.array.bands).length, ((GridLayout) band.findViewById(R.id.glBand)).getChildCount());
        assertEquals(3, list.getSelectedItemPosition());
        assertTrue(box(band, "B3-1800").isChecked());
        // Entry 7 ticks B1 and B3, mask 1 + 4 = 5, which the router later stores as lteband.
        list.setSelection(7);
        Harness.run(0.2);
        assertTrue(box(band, "B1-2100").isChecked() && box(band, "B3-1800").isChecked());
        RadioGroup modes = band.findViewById(R.id.rgType);
        // The fourth radio maps to networkmode 03 on the router.
        modes.check(modes.getChildAt(3).getId());
        band.findViewById(R.id.btnBandApply).performClick();
        giveBack(main, started.get(0), band);
        Harness.waitUntil(() -> router.get("lteband").equals("5"), 10);
        assertEquals("03", router.get("networkmode"));
        Harness.waitUntil(() -> (main.getString(R.string.band_changed_to) + " B1+B3").equals(ShadowToast.getTextOfLatestToast()), 10);
        assertEquals("B1+B3", ((Button) main.findViewById(R.id.btnSetBand)).getText().toString());
        // The recent entry has three ';'-separated fields: l, the label B1+B3 and the hex mask 5.
        assertEquals("l;B1+B3;5", app.getRecent());

        // only the mode changed: it still reaches the router
        band = openBands(main, started);
        modes = band.findViewById(R.id.rgType);
        // The third radio gives networkmode 0302.
        modes.check(modes.getChildAt(2).getId());
        band.findViewById(R.id.btnBandApply).performClick();
        // The toasts are cleared before the result arrives, so the wait below sees a new toast and
        // not the identical one left from the first apply.
        ShadowToast.reset();
        giveBack(main, started.get(1), band);
        Harness.waitUntil(() -> router.get("networkmode").equals("0302"), 10);
        Harness.waitUntil(() -> (main.getString(R.string.band_changed_to) + " B1+B3").equals(ShadowToast.getTextOfLatestToast()), 10);

        // the same bands ticked by hand: the list goes to the manual entry, and nothing changes
        band = openBands(main, started);
        box(band, "B1-2100").performClick();
        // The second click restores B1, so the ticked set equals the current mask 5.
        box(band, "B1-2100").performClick();
        Harness.run(0.2);
        assertEquals(0, ((Spinner) band.findViewById(R.id.sBand)).getSelectedItemPosition());
        band.findViewById(R.id.btnBandApply).performClick();
        giveBack(main, started.get(2), band);
        assertEquals(main.getString(R.string.nothing_changed), ShadowToast.getTextOfLatestToast());

        // the band label on the status page lists what the mask aggregates
        main.findViewById(R.id.tvFDD).performClick();
        // Mask 5 lists its bands one per line, joined by CR LF.
        assertEquals("B1-2100\r\nB3-1800", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        router.stop();
    }

    @Test
    public void saveCellAndReconnectRestoresTheBand() throws Exception {
        RouterStandIn router = Harness.router("lteband=5");
        MainActivity main = Harness.loggedIn(router).get();
        MyApp app = (MyApp) main.getApplication();
        Harness.waitUntil(() -> app.currentBand.equals("5"), 10);

        main.findViewById(R.id.llReconnect).performLongClick();
        assertEquals(main.getString(R.string.cant_reconnect_empty), ShadowToast.getTextOfLatestToast());

        List<Intent> started = new ArrayList<>();
        BandActivity band = openBands(main, started);
        band.findViewById(R.id.btnSaveEnbid).performClick();
        Harness.confirm();
        assertEquals("3;12345678;48225", app.getEnbid());
        band.findViewById(R.id.btnBandCancel).performClick();
        // The cancelled screen's result is still handed back, and the reconnect line then shows
        // the saved cell after an arrow.
        giveBack(main, started.get(0), band);
        Harness.waitUntil(() -> text(main, R.id.tvReconnectInfo).startsWith("\u279C 12345678"), 10);

        main.findViewById(R.id.llReconnect).performLongClick();
        String success = main.getString(R.string.reconnecting_to_cell_X_success, "12345678");
        Harness.waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()), 20);
        // With the automatic restore on, the band is 5 again once the reconnect succeeds, and the
        // reconnection flag is cleared.
        assertEquals("5", router.get("lteband"));
        assertFalse(app.reconnection);

        // without the restore the band stays switched, and polling goes on to report the cell
        app.setBtnReconnectAuto(false);
        ShadowToast.reset();
        main.findViewById(R.id.llReconnect).performLongClick();
        Harness.waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()), 20);
        // 4 is the band the reconnect left on the router.
        assertEquals("4", router.get("lteband"));
        assertFalse(app.reconnection);

        band = openBands(main, started);
        band.findViewById(R.id.btnClearEnbid).performClick();
        assertEquals("", app.getEnbid());
        // Clearing empties the cell in MyApp and disables reconnecting from this screen.
        assertFalse(band.findViewById(R.id.btnReconnectEnbid).isEnabled());
        router.stop();
    }

    @Test
    public void bandMaskRules() throws Exception {
        MainActivity main = Harness.launch(false).get();
        MyApp app = (MyApp) main.getApplication();
        // one bit a band: band n is bit n-1 of the mask
        assertEquals("1", app.getHexByBandNo(1));
        assertEquals("4", app.getHexByBandNo(3));
        assertEquals("40", app.getHexByBandNo(7));
        assertEquals("80", app.getHexByBandNo(8));
        assertEquals("80000", app.getHexByBandNo(20));
        assertEquals("20000000000", app.getHexByBandNo(42));
        // 0x80045 = 0x80000 + 0x40 + 0x4 + 0x1, the bits of B20, B7, B3 and B1, listed lowest band
        // first.
        assertEquals("B1-2100\r\nB3-1800\r\nB7-2600\r\nB20-800", app.getAggValByHex("80045"));
        assertEquals("", app.getAggValByHex("not hex"));

        // a mask that is neither listed nor the newest recent choice is labelled with its bands
        app.currentBand = "41";
        main.UpdateBand();
        // Mask 41 is 0x40 + 0x1, and this label names B7 before B1.
        assertEquals("B7-2600 + B1-2100", ((Button) main.findViewById(R.id.btnSetBand)).getText().toString());

        // the recent list: newest first, the same band once, at most 11 entries
        StringBuilder old = new StringBuilder("l;B3 1800;4");
        // The list gets twelve entries with masks 0x100 << i (0x100 up to 0x80000) after one
        // listed entry that the new choice repeats, 13 in all.
        for (int i = 0; i < 12; i++) old.append("|m;x").append(i).append(";").append(Integer.toHexString(0x100 << i));
        app.setRecent(old.toString());
        app.currentBand = "80";
        // The result is fed in directly with request code 10, as if from the band screen, and the
        // current mask 80 differs from the chosen 4.
        main.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("band", "l;B3 1800;4").putExtra("type", "00"));
        String[] recent = app.getRecent().split("\\|");
        assertEquals("l;B3 1800;4", recent[0]);
        assertEquals("m;x0;100", recent[1]);
        // The repeated entry is dropped from behind, the new one leads and x0 follows; of the 13
        // starting entries the list ends with 10.
        assertEquals(10, recent.length);

        // boxes ticked by hand add up their bands' masks
        app.currentBand = "";
        BandActivity band = Robolectric.buildActivity(BandActivity.class).setup().get();
        Harness.run(0.2);
        box(band, "B1-2100").performClick();
        box(band, "B7-2600").performClick();
        band.findViewById(R.id.btnBandApply).performClick();
        // B1 and B7 give 0x1 + 0x40 = 41; a hand-ticked result starts with m, joins the labels
        // with ' + ' and ends with the mask.
        assertEquals("m;B1-2100 + B7-2600;41", shadowOf(band).getResultIntent().getStringExtra("band"));
    }
}
