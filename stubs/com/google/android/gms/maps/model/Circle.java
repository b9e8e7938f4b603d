// Stand-in for the maps library's Circle: a circle placed on a map; remove() takes it off the
// map. Not the real library.
package com.google.android.gms.maps.model;

public class Circle {
    private final String id;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final float strokeWidth;
    private final Runnable onRemove;

    /**
     * Made by the map. onRemove takes the circle off the map and redraws it.
     */
    public Circle(String id, CircleOptions options, Runnable onRemove) {
        this.id = id;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        onRemove.run();
    }
}
