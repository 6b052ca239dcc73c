/*
 * Handles an autocomplete pick: it hides the save action while the lookup runs, then starts a
 * PlaceLookupTask on a new thread. The owner is the activity whose fields are updated, and the
 * host is the Activity used for the geocoder and dialogs.
 */
package com.evlalor.mymoonphase.controllers;

import android.app.Activity;

import com.evlalor.mymoonphase.R;
import com.seatgeek.placesautocomplete.OnPlaceSelectedListener;
import com.seatgeek.placesautocomplete.model.Place;

class PlaceSelectionListener implements OnPlaceSelectedListener {
    final ChangeLocationActivity owner;
    final Activity hostActivity;

    PlaceSelectionListener(ChangeLocationActivity owner, Activity hostActivity) {
        this.owner = owner;
        this.hostActivity = hostActivity;
    }

    @Override
    public void onPlaceSelected(final Place place) {
        try {
            // The menu may not exist yet, so a null optionsMenu is caught here.
            owner.optionsMenu.findItem(R.id.action_save).setVisible(false);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        Thread thread = new Thread(new PlaceLookupTask(this, place));
        thread.start();
    }
}
