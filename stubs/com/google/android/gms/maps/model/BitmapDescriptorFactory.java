// Stand-in for the maps library's BitmapDescriptorFactory: default marker pins in a given hue.
// Not the real library.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_YELLOW = 60f;
    public static final float HUE_BLUE = 240f;

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0f || hue >= 360f) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(hue);
    }
}
