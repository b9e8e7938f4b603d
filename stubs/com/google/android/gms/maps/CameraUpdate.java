// Stand-in for the maps library's CameraUpdate: a camera move to a target, with or without a new
// zoom level. Not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * The camera position after this update is applied to the current one. A missing zoom keeps
     * the current zoom.
     */
    CameraPosition applyTo(CameraPosition current) {
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = zoom != null ? zoom : current.zoom;
        return new CameraPosition(newTarget, newZoom);
    }
}
