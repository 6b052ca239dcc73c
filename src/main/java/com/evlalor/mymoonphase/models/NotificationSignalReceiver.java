/*
 * Limits incoming broadcasts to one NotificationLocationProcessor.process call per minute, using a
 * static timestamp shared by every receiver instance in the process.
 */
package com.evlalor.mymoonphase.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationSignalReceiver extends BroadcastReceiver {

    private static long lastSignalTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignore signals arriving within a minute of the last processed one
        if (lastSignalTime >= System.currentTimeMillis() - 60000) {
            return;
        }

        if (context != null) {
            try {
                // The time is recorded before processing, so a failing call still blocks repeats
                // for 60 seconds; a signal 30 seconds later returns early.
                lastSignalTime = System.currentTimeMillis();
                NotificationLocationProcessor.process(context);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
