/*
 * When the map is ready, adds a marker at the activity's customLocation, titled with its name, and
 * moves the camera there. Values are read from customLocation at the moment the map callback runs,
 * not when the callback was queued.
 */
package com.evlalor.mymoonphase.controllers;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

class PlaceMarkerCallback implements OnMapReadyCallback {
    final PlaceResultRunnable placeResultRunnable;

    PlaceMarkerCallback(PlaceResultRunnable placeResultRunnable) {
        this.placeResultRunnable = placeResultRunnable;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the new marker back on the activity, so the next pick can remove it.
        this.placeResultRunnable.placeLookupTask.placeSelectionListener.owner.marker = googleMap.addMarker(new MarkerOptions().title(placeResultRunnable.placeLookupTask.placeSelectionListener.owner.customLocation.getName()).position(new LatLng(placeResultRunnable.placeLookupTask.placeSelectionListener.owner.customLocation.getLatitude(), placeResultRunnable.placeLookupTask.placeSelectionListener.owner.customLocation.getLongitude())));
        // Same zoom level, 8, as the initial map setup in onCreate.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(placeResultRunnable.placeLookupTask.placeSelectionListener.owner.customLocation.getLatitude(), placeResultRunnable.placeLookupTask.placeSelectionListener.owner.customLocation.getLongitude()), 8));
    }
}
