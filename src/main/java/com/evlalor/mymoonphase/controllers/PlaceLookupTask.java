/*
 * Runs on a worker thread and forward-geocodes the selected place's description into coordinates.
 * When the first address is usable, it is handed to the UI thread as a PlaceResultRunnable. An
 * empty result, any exception, or a latitude or longitude exactly equal to 0 shows the error
 * dialog instead.
 */
package com.evlalor.mymoonphase.controllers;

import com.evlalor.mymoonphase.models.CustomGeocoder;

import android.location.Address;

import com.seatgeek.placesautocomplete.model.Place;

import java.util.List;

class PlaceLookupTask implements Runnable {
    final PlaceSelectionListener placeSelectionListener;
    final Place place;

    PlaceLookupTask(PlaceSelectionListener placeSelectionListener, Place place) {
        this.placeSelectionListener = placeSelectionListener;
        this.place = place;
    }

    @Override
    public void run() {
        try {
            CustomGeocoder geocoder = new CustomGeocoder(placeSelectionListener.hostActivity);
            // A blocking lookup that asks for at most one match, which is why it stays off the UI
            // thread.
            List<Address> addresses = geocoder.getFromLocationName(place.description, 1);

            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                // Either coordinate being exactly 0 counts as a failed lookup; for example, a
                // result at longitude 0.0 shows the error dialog.
                if (address.getLatitude() == 0 || address.getLongitude() == 0) {
                    placeSelectionListener.owner.showErrorDialog(placeSelectionListener.hostActivity);
                } else {
                    // The activity's state is changed only on the UI thread, through this
                    // runnable.
                    placeSelectionListener.owner.runOnUiThread(new PlaceResultRunnable(this, address));
                }
            } else {
                placeSelectionListener.owner.showErrorDialog(placeSelectionListener.hostActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            placeSelectionListener.owner.showErrorDialog(placeSelectionListener.hostActivity);
        }
    }
}
