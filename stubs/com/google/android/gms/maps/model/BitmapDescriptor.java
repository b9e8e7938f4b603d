// Stand-in for the maps library's BitmapDescriptor: here it only holds the hue of a default
// marker pin. Not the real library.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
