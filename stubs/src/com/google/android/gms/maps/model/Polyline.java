// Stand-in for Google Maps' Polyline: a line on the map, drawn through a copy of the points it was
// added with; setPoints redraws it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points = new ArrayList<>();
    private final Runnable onChange;

    public Polyline(List<LatLng> points, Runnable onChange) {
        this.points.addAll(points);
        this.onChange = onChange;
    }

    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
        onChange.run();
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
}
