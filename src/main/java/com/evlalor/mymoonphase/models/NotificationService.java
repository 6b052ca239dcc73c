/*
 * Background job that keeps a fused location subscription alive and then triggers notification
 * processing. The subscription state is held in static fields shared by every job instance, so a
 * later run can see the subscription an earlier run started. Each run restarts updates when none
 * exist or the last start or fix is 45 minutes old or more. It then calls
 * NotificationLocationProcessor.process, waits eight seconds and reports success. Each delivered
 * fix is passed to processWithLocation on the main looper.
 */
package com.evlalor.mymoonphase.models;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class NotificationService extends Job {

    /**
     * NotificationServiceJobCreator matches these two tags to build this job.
     */
    public static final String TAG = "com.example.mymoonphasepro_NotificationService";
    public static final String TAG_NOW = "com.example.mymoonphasepro_NotificationServiceNow";

    private static FusedLocationProviderClient fusedLocationClient;
    private static LocationRequest locationRequest;
    private static LocationCallback locationCallback;
    /**
     * Set when updates start and after each delivered fix; onRunJob compares it with the clock to
     * decide whether to restart.
     */
    private static long lastLocationTime = 0;

    private void startLocationUpdates(final Context context) {
        lastLocationTime = System.currentTimeMillis();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        locationRequest = LocationRequest.create();

        // Values are in milliseconds: fixes are asked for about every 900000 ms (15 minutes),
        // accepted as often as every 5 minutes, and may be batched for up to 30.
        locationRequest.setInterval(15 * 60 * 1000);
        locationRequest.setFastestInterval(5 * 60 * 1000);
        locationRequest.setMaxWaitTime(30 * 60 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Only the latest location of each batch is passed on. A processing exception is printed,
        // so the timestamp below is still updated.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                Location location = locationResult.getLastLocation();

                try {
                    NotificationLocationProcessor.processWithLocation(context, location);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                lastLocationTime = System.currentTimeMillis();
            }
        };

        try {
            // Callbacks run on the main looper. If this call throws, the trace is printed, but
            // fusedLocationClient and lastLocationTime are already set, so the next run treats
            // updates as running until 45 minutes pass.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
        catch (SecurityException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    protected Result onRunJob(Params params) {
        Context context = getContext();

        // Restart location updates when none are running or none arrived in the last 45 minutes
        boolean needNewUpdate = true;
        if (fusedLocationClient != null) {
            // 45 * 60 * 1000 is 2700000 ms. A last fix 40 minutes ago keeps the subscription,
            // while one 50 minutes ago triggers a restart.
            if (lastLocationTime > System.currentTimeMillis() - 45 * 60 * 1000) {
                needNewUpdate = false;
            }
        }

        if (needNewUpdate) {
            try {
                if (fusedLocationClient != null) {
                    // The old callback is removed so the old subscription does not keep delivering
                    // alongside the new one.
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                    fusedLocationClient = null;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                startLocationUpdates(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // Runs once per job run with no location, whether or not a fix has arrived.
            NotificationLocationProcessor.process(context);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Keeps the job running eight seconds before it returns, while main-looper callbacks
            // from the subscription can still arrive.
            Thread.sleep(8000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // SUCCESS is returned even when every step above failed, since each failure is caught and
        // printed.
        return Result.SUCCESS;
    }
}
