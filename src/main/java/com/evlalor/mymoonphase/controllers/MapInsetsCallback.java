package com.evlalor.mymoonphase.controllers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import androidx.core.graphics.Insets;

/**
 * Pads only the map's bottom edge, by systemBars.bottom as captured when this callback was queued.
 */
class MapInsetsCallback implements OnMapReadyCallback {
    final ChangeLocationActivity owner;
    final Insets systemBars;

    MapInsetsCallback(ChangeLocationActivity changeLocationActivity, Insets insets) {
        owner = changeLocationActivity;
        systemBars = insets;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setPadding(0, 0, 0, systemBars.bottom);
    }
}
