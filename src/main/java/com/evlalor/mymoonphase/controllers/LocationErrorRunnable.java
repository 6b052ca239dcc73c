/*
 * Posted to the UI thread when the save request fails; it shows the owning activity's error
 * dialog, and any exception raised while doing so is logged.
 */
package com.evlalor.mymoonphase.controllers;

class LocationErrorRunnable implements Runnable {
    final LocationRequestCallback locationRequest;

    LocationErrorRunnable(LocationRequestCallback locationRequest) {
        this.locationRequest = locationRequest;
    }

    @Override
    public void run() {
        try {
            this.locationRequest.owner.showErrorDialog(this.locationRequest.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
