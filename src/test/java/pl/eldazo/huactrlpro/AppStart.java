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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: MainActivity run in Robolectric as a launcher runs it (see the README).
 * -Dseconds=N lets it run N seconds; -Dip, -Duser and -Dpass are typed into the settings page
 * and saved. It prints what the screen shows and saves the window to target/screen.png.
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

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent wizard = shadowOf(main).getNextStartedActivity();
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

        ViewPager pager = main.findViewById(R.id.sv);
        StringBuilder screen = new StringBuilder("== header\n");
        texts(main.findViewById(R.id.tvDevName).getRootView().findViewById(R.id.rrHeader), screen);
        screen.append("== page ").append(pager.getCurrentItem()).append('\n');
        texts(((MyPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), screen);
        screen.append("== last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println(screen);
        save(main, "target/screen.png");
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
