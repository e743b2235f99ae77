// Stand-in for Google Maps' PolylineOptions: the points of a line and its style.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color;
    private float width;
    private int jointType;
    private boolean visible = true;

    public PolylineOptions add(LatLng... latLngs) { points.addAll(Arrays.asList(latLngs)); return this; }
    /**
     * Style values are stored but never read; Google Maps draws the line with them.
     */
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions jointType(int jointType) { this.jointType = jointType; return this; }
    public PolylineOptions visible(boolean visible) { this.visible = visible; return this; }
    public List<LatLng> getPoints() { return points; }
}
