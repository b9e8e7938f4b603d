// Stand-in for the maps library's Marker: a marker placed on a map; remove() takes it off the
// map. Not the real library.
package com.google.android.gms.maps.model;

public class Marker {
    private final String id;
    private final LatLng position;
    private final String title;
    private final float hue;
    private final Runnable onRemove;

    /**
     * Made by the map. onRemove takes the marker off the map and redraws it.
     */
    public Marker(String id, MarkerOptions options, Runnable onRemove) {
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.hue = options.getIcon() != null ? options.getIcon().getHue() : BitmapDescriptorFactory.HUE_RED;
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getHue() {
        return hue;
    }

    public void remove() {
        onRemove.run();
    }
}
