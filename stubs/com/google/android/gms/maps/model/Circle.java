// Stand-in for the maps library's Circle: a circle placed on a map; remove() takes it off the
// map. Not the real library.
package com.google.android.gms.maps.model;

public class Circle {
    private final String id;
    private final CircleOptions options;
    private final Runnable onRemove;

    /**
     * Made by the map. onRemove takes the circle off the map and redraws it.
     */
    public Circle(String id, CircleOptions options, Runnable onRemove) {
        this.id = id;
        this.options = options;
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    /**
     * Centre, radius and stroke the circle is drawn with.
     */
    public CircleOptions getOptions() {
        return options;
    }

    public void remove() {
        onRemove.run();
    }
}
