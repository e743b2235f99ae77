/*
 * Tests the speed test and its saved history. The first test taps the gauge, which loads a speed
 * web page into a WebView. It then waits for the download figure, its change while measuring, the
 * success colour and the upload figure, and checks the one line written to speed.tcd. It also
 * checks that a tap during a run stops it without saving. The second test writes a history file by
 * hand, then checks the history dialog's date labels, copying an entry to the clipboard, and
 * deleting the file. findList gives the first ListView found depth-first.
 */
package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.eldazo.huactrlpro.Harness.text;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    @Test
    public void testRunsShowsFiguresAndSavesItsResult() throws Exception {
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        Harness.waitUntil(() -> "LTE".equals(((MyApp) main.getApplication()).netType2), 10);
        main.findViewById(R.id.pbSpeedTest).performClick();
        // The loading spinner shows until the page produces its first figure.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pbSpeedTestLoading).getVisibility());
        assertEquals("https://fast.com/pl/", shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());

        // the page's download figure appears and changes while it measures, then takes the success colour
        Harness.waitUntil(() -> text(main, R.id.tvSpeedTest).startsWith("\u2193"), 5);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.pbSpeedTestLoading).getVisibility());
        String first = text(main, R.id.tvSpeedTest);
        Harness.waitUntil(() -> !text(main, R.id.tvSpeedTest).equals(first), 5);
        TypedValue success = new TypedValue();
        // The success colour is the theme attribute speed_color2, resolved to a colour value so it
        // can be compared with the text colour.
        main.getTheme().resolveAttribute(R.attr.speed_color2, success, true);
        Harness.waitUntil(() -> ((TextView) main.findViewById(R.id.tvSpeedTest)).getCurrentTextColor() == success.data, 10);

        // then the upload figure, and the result is saved with the cell, ISP and band
        Harness.waitUntil(() -> text(main, R.id.tvSpeedTestUnit).startsWith("\u2191"), 5);
        Harness.waitUntil(() -> main.getString(R.string.test_end).equals(ShadowToast.getTextOfLatestToast()), 10);
        List<String> saved = Files.readAllLines(new File(main.getFilesDir(), "speed.tcd").toPath());
        assertEquals(1, saved.size());
        String shown = text(main, R.id.tvSpeedTest).substring(1) + ";" + text(main, R.id.tvSpeedTestUnit).substring(1);
        // The line holds a number, the download figure, the upload figure with its unit, the cell
        // id with network type, the ISP and the band.
        assertTrue(saved.get(0), saved.get(0).matches("\\d+;[\\d.]+;[\\d.]+[KM]bps;12345678 LTE;Plus;1800"));
        // The saved figures are the ones on screen without their arrow prefixes, joined by a
        // semicolon.
        assertTrue(saved.get(0).contains(";" + shown + ";"));

        // tapping the gauge again stops a running test without saving
        main.findViewById(R.id.pbSpeedTest).performClick();
        // After the finished test, one tap brings the gauge back to its run label.
        assertEquals(main.getString(R.string.run), text(main, R.id.tvSpeedTest));
        main.findViewById(R.id.pbSpeedTest).performClick();
        Harness.waitUntil(() -> text(main, R.id.tvSpeedTest).startsWith("\u2193"), 5);
        // This stops the new run while the download figure is showing; 7 seconds later no result
        // has been added, so the file still has one line.
        main.findViewById(R.id.pbSpeedTest).performClick();
        Harness.run(7);
        assertEquals(main.getString(R.string.run), text(main, R.id.tvSpeedTest));
        assertEquals(1, Files.readAllLines(new File(main.getFilesDir(), "speed.tcd").toPath()).size());
        router.stop();
    }

    @Test
    public void historyListsCopiesAndClears() throws Exception {
        MainActivity main = Harness.launch(false).get();
        main.findViewById(R.id.btnTests).performClick();
        // With no history file yet, the button shows the no_entries toast.
        assertEquals(main.getString(R.string.no_entries), ShadowToast.getTextOfLatestToast());

        long now = System.currentTimeMillis(), day = 86400000L;
        // There are four lines: one 400 days old, one a day old, one from now, and one with no
        // fields. They are joined by CRLF.
        String lines = (now - 400 * day) + ";50;5Mbps;111 LTE;Plus;800\r\n" + (now - day) + ";60;6Mbps;222 LTE;Plus;1800\r\n"
                + now + ";70;7Mbps;333 LTE+;Orange;AUTO\r\n" + "broken line\r\n";
        try (FileOutputStream out = main.openFileOutput("speed.tcd", Context.MODE_PRIVATE)) {
            out.write(lines.getBytes(StandardCharsets.UTF_8));
        }
        main.findViewById(R.id.btnTests).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        // The broken line is left out, which leaves three entries, newest first.
        assertEquals(3, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list), yesterday = list.getAdapter().getView(1, null, list),
                oldest = list.getAdapter().getView(2, null, list);
        assertEquals(main.getString(R.string.today), text(newest.findViewById(R.id.tvSpeedDate)));
        assertEquals("70", text(newest.findViewById(R.id.tvSpeedDownload)));
        assertEquals("7Mbps", text(newest.findViewById(R.id.tvSpeedUpload)));
        assertEquals("333 LTE+", text(newest.findViewById(R.id.tvSpeedCell)));
        assertEquals("Orange", text(newest.findViewById(R.id.tvSpeedISP)));
        assertEquals("AUTO", text(newest.findViewById(R.id.tvSpeedBands)));
        assertEquals(main.getString(R.string.yesterday), text(yesterday.findViewById(R.id.tvSpeedDate)));
        // Older entries show their date as day, month name and a four-digit year.
        assertTrue(text(oldest.findViewById(R.id.tvSpeedDate)).matches("\\d\\d \\S+ \\d{4}"));

        yesterday.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping an entry copies it in a DOWN/UP text form and shows a toast.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("DOWN: 60\nUP: 6Mbps"));
        assertEquals(main.getString(R.string.clipboard_save), ShadowToast.getTextOfLatestToast());

        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.run(0.1);
        // The negative button asks for confirmation, and Harness.confirm accepts it after a short
        // run lets the dialog appear.
        Harness.confirm();
        assertFalse(new File(main.getFilesDir(), "speed.tcd").exists());
        assertEquals(main.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
    }

    private static ListView findList(View v) {
        // The view itself is checked before its children, and null comes back when no ListView is
        // found.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
