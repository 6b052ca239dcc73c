// Stand-in for Google Maps' OnMapReadyCallback (the map renderer lives in a Play services host these
// machines lack).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
