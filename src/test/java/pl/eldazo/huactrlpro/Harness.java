package pl.eldazo.huactrlpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import routerstub.RouterStandIn;

/** Drives the app as a person would, against the router stand-in started in-process. */
final class Harness {
    private Harness() { }

    /** A router stand-in with the sample state, lines given here replacing the sample's keys. */
    static RouterStandIn router(String address, int port, String... lines) throws IOException {
        List<String> state = new ArrayList<>(Files.readAllLines(Paths.get("stubs/router/sample.txt")));
        for (String line : lines) {
            String key = line.substring(0, line.indexOf('=') + 1);
            if (!key.equals("sms=") && !key.equals("host=")) state.removeIf(l -> l.startsWith(key));
            state.add(line);
        }
        Path file = Files.createTempFile("router", ".txt");
        Files.write(file, state);
        return new RouterStandIn(file, address, port);
    }

    static RouterStandIn router(String... lines) throws IOException {
        return router("127.0.0.1", 0, lines);
    }

    /** Installs the app (normal permissions granted; the Wi-Fi address is this machine) and starts MainActivity. */
    static ActivityController<MainActivity> launch(boolean firstStart) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        if (!firstStart) {
            RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                    .putBoolean("isFirstTime", false).commit();
        }
        // Animators end at once, as with a device's animations turned off, so the main looper
        // keeps pace with the app's threads on a slow machine.
        android.animation.ValueAnimator.setDurationScale(0f);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Types user, password and IP into the settings page and presses Save. */
    static void saveSettings(MainActivity main, String user, String pass, String ip) {
        ((ViewPager) main.findViewById(R.id.sv)).setCurrentItem(1);
        ((TextView) main.findViewById(R.id.etUser)).setText(user);
        ((TextView) main.findViewById(R.id.etPass)).setText(pass);
        ((TextView) main.findViewById(R.id.etIP)).setText(ip);
        main.findViewById(R.id.btnSave).performClick();
        run(0.2);
    }

    static ActivityController<MainActivity> loggedIn(RouterStandIn router) throws Exception {
        ActivityController<MainActivity> c = launch(false);
        saveSettings(c.get(), "admin", "secret123", "127.0.0.1:" + router.getPort());
        waitUntil(() -> text(c.get(), R.id.tvEnbid).length() > 1, 20);
        return c;
    }

    /** The device's own fix, as the location provider gives it. */
    static void deviceAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View yes = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        yes.performClick();
        run(0.1);
    }

    /** Lets the app's threads run in real time and its main looper with them. */
    static void run(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) step();
    }

    static void waitUntil(BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** The text a TextView or TextSwitcher shows. */
    static String text(MainActivity main, int id) {
        return text(main.findViewById(id));
    }

    static String text(View v) {
        if (v instanceof TextSwitcher) v = ((TextSwitcher) v).getCurrentView();
        return ((TextView) v).getText().toString();
    }
}
