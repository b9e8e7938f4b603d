// Stand-in for the maps library's UiSettings: the stand-in map draws no controls, so the switch is
// taken and left. Not the real library.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
