// Stand-in for the maps library's UiSettings: holds the zoom controls switch. Not the real library.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
