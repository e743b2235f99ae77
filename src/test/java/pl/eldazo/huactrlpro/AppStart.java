package pl.eldazo.huactrlpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: MainActivity run in Robolectric as a launcher runs it (see the README).
 * -Dseconds=N lets it run N seconds; -Dip, -Duser and -Dpass are typed into the settings page
 * and saved. -Dsteps then does what a person does, step by step (';' between): page N, tap ID,
 * long ID (a long press), select ID N (a spinner's entry), confirm (the dialog's positive
 * button), fix LAT LNG (location allowed, the device's GPS fix), back, wait SECONDS, print and
 * shot FILE. An ID is a view's id name; tap and long also take "ID N", the Nth clickable view
 * inside it. A step that starts one of the app's activities opens it, and the steps go to it
 * until it finishes. At the end it prints what the screen shows and saves the window to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // as an install grants them: the normal permissions; the device's Wi-Fi address is this machine
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));

        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launched.get();
        ShadowActivity.IntentForResult first = shadowOf(main).getNextStartedActivityForResult();
        Intent wizard = first == null ? null : first.intent;
        if (wizard != null && wizard.getComponent().getClassName().equals(Wizzard.class.getName())) {
            // first start: the wizard shows; its start button closes it
            Wizzard w = Robolectric.buildActivity(Wizzard.class, wizard).setup().get();
            w.findViewById(R.id.btnStart).performClick();
            shadowOf(main).receiveResult(wizard, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        }
        run(1);
        String ip = System.getProperty("ip", ""), user = System.getProperty("user", ""), pass = System.getProperty("pass", "");
        if (!ip.isEmpty()) {
            Dialog search = ShadowDialog.getLatestDialog();
            if (search != null && search.isShowing()) search.dismiss();
            ((ViewPager) main.findViewById(R.id.sv)).setCurrentItem(1);
            ((EditText) main.findViewById(R.id.etUser)).setText(user);
            ((EditText) main.findViewById(R.id.etPass)).setText(pass);
            ((EditText) main.findViewById(R.id.etIP)).setText(ip);
            ((Button) main.findViewById(R.id.btnSave)).performClick();
        }
        run(Integer.parseInt(System.getProperty("seconds", "10")));

        // the activities on screen, the top one first, with how each was started
        Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
        Deque<ShadowActivity.IntentForResult> starts = new ArrayDeque<>();
        shown.push(launched);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            String[] w = step.trim().split(" +");
            Activity top = shown.peek().get();
            System.out.println("> " + step.trim());
            switch (w[0]) {
                case "page": ((ViewPager) main.findViewById(R.id.sv)).setCurrentItem(Integer.parseInt(w[1])); break;
                case "tap": target(top, w).performClick(); break;
                case "long": target(top, w).performLongClick(); break;
                case "select": ((AdapterView<?>) view(top, w[1])).setSelection(Integer.parseInt(w[2])); break;
                case "confirm": Harness.confirm(); break;
                case "fix": fix(top, Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                case "back": top.onBackPressed(); break;
                case "wait": run(Double.parseDouble(w[1])); break;
                case "print": System.out.println(screen(top)); break;
                case "shot": save(top, w[1]); break;
                default: throw new IllegalArgumentException(step);
            }
            run(0.3);
            for (ShadowActivity.IntentForResult next; (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent() == null) {
                    System.out.println("started: " + next.intent);
                    continue;
                }
                shown.peek().pause();
                starts.push(next);
                shown.push(Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup());
            }
            while (shown.size() > 1 && shown.peek().get().isFinishing()) {
                Activity done = shown.pop().pause().stop().destroy().get();
                ShadowActivity.IntentForResult start = starts.pop();
                if (start.requestCode >= 0) shadowOf(shown.peek().get()).receiveResult(start.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                shown.peek().resume();
            }
        }
        System.out.println(screen(shown.peek().get()));
        save(shown.peek().get(), "target/screen.png");
    }

    /** The person allows the app's location request, and the device has a GPS fix there. */
    static void fix(Activity top, double lat, double lng) {
        shadowOf(top.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Harness.deviceAt(lat, lng);
    }

    /** A view of the dialog on screen, else of the activity, by its id name. */
    static View view(Activity top, String name) {
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return v != null ? v : top.findViewById(id);
    }

    /** What "tap ID" and "tap ID N" name: the view, or the Nth clickable view inside it (rows the app builds without ids). */
    static View target(Activity top, String[] step) {
        View v = view(top, step[1]);
        if (step.length < 3) return v;
        List<View> clickable = new ArrayList<>();
        clickables(v, clickable);
        return clickable.get(Integer.parseInt(step[2]) - 1);
    }

    static void clickables(View v, List<View> out) {
        if (v.isShown() && v.isClickable()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickables(((ViewGroup) v).getChildAt(i), out);
    }

    /** The texts on screen: for MainActivity its header and current page, then a dialog, then the last toast. */
    static String screen(Activity top) {
        StringBuilder screen = new StringBuilder();
        if (top instanceof MainActivity) {
            ViewPager pager = top.findViewById(R.id.sv);
            screen.append("== header\n");
            texts(top.findViewById(R.id.rrHeader), screen);
            screen.append("== page ").append(pager.getCurrentItem()).append('\n');
            texts(((MyPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), screen);
        } else {
            screen.append("== ").append(top.getClass().getSimpleName()).append('\n');
            texts(top.getWindow().getDecorView(), screen);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("== dialog\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        return screen.append("== last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n').toString();
    }

    /** Lets the app run for that many seconds: its threads in real time, its main looper with them. */
    static void run(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    static void texts(View v, StringBuilder out) {
        if (v == null || !v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
