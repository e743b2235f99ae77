/*
 * Tests the map screen opened from the main activity. Two tests start a GeoStandIn and a
 * RouterStandIn, wait for the cell marker, then feed device positions through Harness and check
 * the device marker, the connecting line, the distance label and the camera. The others cover a
 * cell the location service does not know, a run with no cell data where the device shows alone,
 * and the distance and unit helpers. The data arrives from background work, so checks wait on
 * conditions with time limits instead of asserting at once.
 */
package pl.eldazo.huactrlpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Locale;

import geostub.GeoStandIn;
import routerstub.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    /**
     * Shared opening step: tapping the map tile must show the maps_untrusted toast and start
     * MapsActivity. The started intent is then built into a set-up controller so the caller can
     * drive the map's lifecycle.
     */
    private static ActivityController<MapsActivity> openMap(MainActivity main) {
        main.findViewById(R.id.llMap).performClick();
        assertEquals(main.getString(R.string.maps_untrusted), ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MapsActivity.class, intent).setup();
    }

    /**
     * Fetches the GoogleMap held by the fragment with id map.
     */
    private static GoogleMap map(MapsActivity maps) {
        return ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void mapShowsTheCellTheDeviceAndTheDistanceBetween() throws Exception {
        GeoStandIn geo = new GeoStandIn(Paths.get("stubs/geo/cells.txt"), Paths.get("stubs/geo"), 443);
        RouterStandIn router = Harness.router();
        MainActivity main = Harness.loggedIn(router).get();
        MyApp app = (MyApp) main.getApplication();
        // The map is opened only once the polls have filled in the band and an LTE network type.
        Harness.waitUntil(() -> !app.currentBand.isEmpty() && "LTE".equals(app.netType2), 10);
        // Fine location is granted before the map opens so the device position can be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");

        ActivityController<MapsActivity> opened = openMap(main);
        MapsActivity maps = opened.get();
        GoogleMap map = map(maps);
        Harness.waitUntil(() -> map.getMarkers().size() == 1, 15);
        Marker cell = map.getMarkers().get(0);
        assertEquals(main.getString(R.string.cell), cell.getTitle());
        // The snippet joins the ISP and the cell id, and it keeps a leading space.
        assertEquals(" Plus ID:12345678", cell.getSnippet());
        assertEquals(52.2297, cell.getPosition().latitude, 1e-6);
        assertEquals(21.0122, cell.getPosition().longitude, 1e-6);

        // The device is placed 0.01 degrees north of the cell, which adds a device marker and a
        // distance label as the second and third markers.
        Harness.deviceAt(52.2397, 21.0122);
        Harness.waitUntil(() -> map.getMarkers().size() == 3, 10);
        assertEquals(main.getString(R.string.you), map.getMarkers().get(1).getTitle());
        // The line has just its two ends, the cell and the device.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        // The camera centres on the midpoint: (52.2297 + 52.2397) / 2 = 52.2347.
        assertEquals(52.2347, map.getCamera().target.latitude, 1e-4);
        Marker label = map.getMarkers().get(2);
        assertEquals(52.2347, label.getPosition().latitude, 1e-4);
        // Both ends share a longitude here, and the label is expected to be turned by 90 degrees.
        assertEquals(90f, label.getRotation(), 0.5f);
        // the label's box shows its text: white pixels on the dark box
        Bitmap box = label.getIcon().bitmap;
        int white = 0;
        for (int x = 0; x < box.getWidth(); x++) for (int y = 0; y < box.getHeight(); y++) if (box.getPixel(x, y) == Color.WHITE) white++;
        // More than 20 pure white pixels is taken as proof that text was drawn into the icon.
        assertTrue(white > 20);

        // the device moves: its marker and the line follow
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100)); // a second on the fixes' clock
        // The device moves another 0.01 degrees north, and the device marker and the line must
        // follow it.
        Harness.deviceAt(52.2497, 21.0122);
        Harness.waitUntil(() -> map.getMarkers().get(1).getPosition().latitude > 52.249, 10);
        assertTrue(map.getPolylines().get(0).getPoints().stream().anyMatch(p -> p.latitude > 52.249));

        maps.findViewById(R.id.btnCloseMap).performClick();
        assertTrue(maps.isFinishing());
        // Once the activity is destroyed, the device marker must stay at the last fix, 52.2497,
        // even though a new position is fed in.
        opened.pause().stop().destroy();
        // a closed map asks for no more fixes
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100)); // a second on the fixes' clock
        Harness.deviceAt(52.2597, 21.0122);
        // Runs for a short fixed time because nothing is expected to change, so there is no
        // condition to wait on.
        Harness.run(0.3);
        assertEquals(52.2497, map.getMarkers().get(1).getPosition().latitude, 1e-6);
        router.stop();
        geo.stop();
    }

    @Test
    public void aCellTheServiceDoesNotKnowGivesTheToast() throws Exception {
        GeoStandIn geo = new GeoStandIn(Paths.get("stubs/geo/cells.txt"), Paths.get("stubs/geo"), 443);
        // The router is set to report a cell id that the location service does not know, so
        // opening the map ends in the cant_retrieve_cell_location toast.
        RouterStandIn router = Harness.router("cellid=11111111");
        MainActivity main = Harness.loggedIn(router).get();
        MyApp app = (MyApp) main.getApplication();
        Harness.waitUntil(() -> "LTE".equals(app.netType2), 10);
        openMap(main);
        String cant = main.getString(R.string.cant_retrieve_cell_location);
        Harness.waitUntil(() -> cant.equals(ShadowToast.getTextOfLatestToast()), 10);
        router.stop();
        geo.stop();
    }

    @Test
    public void withoutCellDataTheDeviceShowsAlone() throws Exception {
        // No router is set up, so there is no cell to look up: the toast comes almost at once and
        // only the device marker follows.
        MainActivity main = Harness.launch(false).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        MapsActivity maps = openMap(main).get();
        Harness.run(0.2);
        assertEquals(main.getString(R.string.cant_retrieve_cell_location), ShadowToast.getTextOfLatestToast());
        Harness.deviceAt(50.0, 19.9);
        Harness.waitUntil(() -> map(maps).getMarkers().size() == 1, 10);
        assertEquals(main.getString(R.string.you), map(maps).getMarkers().get(0).getTitle());
        // With the device alone, the camera zooms to exactly 16.
        assertEquals(16f, map(maps).getCamera().zoom, 0f);
    }

    @Test
    public void distanceInKilometresOrMiles() throws Exception {
        MainActivity main = Harness.launch(false).get();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // 0.01 degrees of latitude is about 0.01 × 111.2 km = 1112 metres, checked within 5
        // metres.
        float metres = maps.CalculationByDistance(new LatLng(52.2297, 21.0122), new LatLng(52.2397, 21.0122));
        assertEquals(1112f, metres, 5f);
        // The default locale is shared by the whole JVM, so the one found at the start is put back
        // at the end.
        Locale shipped = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // A US locale picks imperial units and a Polish locale picks metric units.
        assertEquals(UnitLocale.Imperial, UnitLocale.getDefault());
        Locale.setDefault(new Locale("pl", "PL"));
        assertEquals(UnitLocale.Metric, UnitLocale.getDefault());
        Locale.setDefault(shipped);
    }
}
