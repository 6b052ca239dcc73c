/*
 * On the UI thread, turns a geocoded address into the activity's new customLocation. The location
 * takes its name from the autocomplete description text and its coordinates from the address. It
 * then hides the keyboard, swaps the map marker through PlaceMarkerCallback, and shows the save
 * action again.
 */
package com.evlalor.mymoonphase.controllers;

import com.evlalor.mymoonphase.models.CustomLocation;

import android.content.Context;
import android.location.Address;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evlalor.mymoonphase.R;

class PlaceResultRunnable implements Runnable {
    final PlaceLookupTask placeLookupTask;
    final Address address;

    PlaceResultRunnable(PlaceLookupTask placeLookupTask, Address address) {
        this.placeLookupTask = placeLookupTask;
        this.address = address;
    }

    @Override
    public void run() {
        // Replacing the object, rather than editing it, means any pending long-press reply no
        // longer matches its captured pick and is dropped.
        placeLookupTask.placeSelectionListener.owner.customLocation = new CustomLocation();
        placeLookupTask.placeSelectionListener.owner.customLocation.setName(placeLookupTask.place.description);
        placeLookupTask.placeSelectionListener.owner.customLocation.setLatitude(this.address.getLatitude());
        placeLookupTask.placeSelectionListener.owner.customLocation.setLongitude(this.address.getLongitude());

        try {
            // Hides the soft keyboard only when some view currently holds focus.
            View view = placeLookupTask.placeSelectionListener.hostActivity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager)placeLookupTask.placeSelectionListener.owner.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // The old marker is removed right away; the new one is added only when the async map
        // callback runs.
        if (placeLookupTask.placeSelectionListener.owner.marker != null) {
            placeLookupTask.placeSelectionListener.owner.marker.remove();
        }

        placeLookupTask.placeSelectionListener.owner.mapView.getMapAsync(new PlaceMarkerCallback(this));

        try {
            // Shows save again; PlaceSelectionListener hid it when the selection started, and it
            // stays hidden if the lookup fails.
            placeLookupTask.placeSelectionListener.owner.optionsMenu.findItem(R.id.action_save).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
