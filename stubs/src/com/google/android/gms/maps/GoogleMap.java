// Stand-in for Google Maps' GoogleMap (its map runs only inside Google Play services, which the
// host lacks): it keeps the markers, lines and camera the app gives it and lists them in the
// map fragment's view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraUpdate camera;
    private final Runnable onChange;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, onChange);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints(), onChange);
        polylines.add(polyline);
        onChange.run();
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        onChange.run();
    }

    public List<Marker> getMarkers() { return markers; }
    public List<Polyline> getPolylines() { return polylines; }
    public CameraUpdate getCamera() { return camera; }
}
