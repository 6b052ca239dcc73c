package com.evlalor.mymoonphase.controllers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import v.b_2;

/**
 * Pads only the map's bottom edge, by systemBars.d as captured when this callback was queued.
 */
class MapInsetsCallback implements OnMapReadyCallback {
    final ChangeLocationActivity owner;
    final b_2 systemBars;

    MapInsetsCallback(ChangeLocationActivity changeLocationActivity, b_2 insets) {
        owner = changeLocationActivity;
        systemBars = insets;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setPadding(0, 0, 0, systemBars.d);
    }
}
