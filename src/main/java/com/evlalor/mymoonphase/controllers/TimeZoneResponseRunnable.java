/*
 * On the UI thread, reads the save response body as JSON and takes its timeZoneId. A non-empty
 * value is stored on the activity's customLocation; the activity is then marked ready and
 * finishIfReady is called to save and close. An unreadable body, invalid JSON, a missing or empty
 * timeZoneId, or an exception while applying the value all lead to the error dialog.
 */
package com.evlalor.mymoonphase.controllers;

import okhttp3.Response;

import org.json.JSONObject;

class TimeZoneResponseRunnable implements Runnable {
    final LocationRequestCallback locationRequest;
    final Response response;

    TimeZoneResponseRunnable(LocationRequestCallback locationRequest, Response response) {
        this.locationRequest = locationRequest;
        this.response = response;
    }

    @Override
    public void run() {
        String json = null;

        try {
            // The body can be read only once; on failure, json stays null and the code goes
            // straight to the error dialog.
            json = response.body().string();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Closed in every case, once the body has been read or has failed to read.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // get time zone from JSON
        String timeZoneName = "";

        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                // getString throws when the key is absent; the exception is caught, so the name
                // stays "" and the error path is taken.
                timeZoneName = jsonObject.getString("timeZoneId");
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            if (timeZoneName != null && timeZoneName.length() > 0) {
                // we received a valid response so the location will be saved
                try {
                    System.err.println(timeZoneName);
                    this.locationRequest.owner.customLocation.setTimezoneName(timeZoneName);
                    this.locationRequest.owner.timeZoneReady = true;
                    this.locationRequest.owner.finishIfReady();
                    // Returning here skips the error dialog; reaching the end of the method in any
                    // other way shows it.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.locationRequest.owner.showErrorDialog(this.locationRequest.activity);
    }
}
