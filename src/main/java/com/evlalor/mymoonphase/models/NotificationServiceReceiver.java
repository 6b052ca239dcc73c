/*
 * BroadcastReceiver subclass whose onReceive takes the delivered context and intent and returns
 * straight away.
 */
package com.evlalor.mymoonphase.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
