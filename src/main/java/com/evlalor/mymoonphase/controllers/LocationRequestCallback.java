/*
 * Receives the result of the save request on an OkHttp thread and moves all handling to the UI
 * thread. Failures go to LocationErrorRunnable; any response, with any status, goes to
 * TimeZoneResponseRunnable for parsing.
 */
package com.evlalor.mymoonphase.controllers;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class LocationRequestCallback implements Callback {
    final ChangeLocationActivity owner;
    final ChangeLocationActivity activity;

    LocationRequestCallback(ChangeLocationActivity owner, ChangeLocationActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        owner.runOnUiThread(new LocationErrorRunnable(this));
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        owner.runOnUiThread(new TimeZoneResponseRunnable(this, response));
    }
}
