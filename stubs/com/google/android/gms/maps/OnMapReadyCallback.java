// Stand-in for the maps library's OnMapReadyCallback: told when a map fragment's map can be used.
// Not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
