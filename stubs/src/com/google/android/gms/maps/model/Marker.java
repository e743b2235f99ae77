// Stand-in for Google Maps' Marker: a marker on the map, which can be moved, turned and given
// another icon. It keeps a copy of the options it was added with, so later changes to those
// options don't move it.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final Runnable onChange;
    private float rotation;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = new MarkerOptions().position(options.getPosition()).title(options.getTitle())
                .snippet(options.getSnippet()).icon(options.getIcon());
        this.onChange = onChange;
    }

    public void setPosition(LatLng latLng) { options.position(latLng); onChange.run(); }
    public void setIcon(BitmapDescriptor icon) { options.icon(icon); onChange.run(); }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public LatLng getPosition() { return options.getPosition(); }
    public String getTitle() { return options.getTitle(); }
    public String getSnippet() { return options.getSnippet(); }
    public BitmapDescriptor getIcon() { return options.getIcon(); }
    public float getRotation() { return rotation; }
}
