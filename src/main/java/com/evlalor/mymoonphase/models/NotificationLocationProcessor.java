/*
 * process passes its context with a null location to processWithLocation, which also takes a
 * location fix directly.
 */
package com.evlalor.mymoonphase.models;

import android.content.Context;
import android.location.Location;

public class NotificationLocationProcessor {

    protected static boolean isInBackground = true;

    public static void process(Context context) {
        processWithLocation(context, null);
    }

    public static void processWithLocation(Context context, Location location) { }

}
