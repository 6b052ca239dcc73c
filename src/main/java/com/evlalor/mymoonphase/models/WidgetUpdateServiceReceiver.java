/*
 * Broadcast receiver that refreshes the widgets directly on every broadcast it receives, whatever
 * the intent. It prints any exception instead of letting it escape.
 */
package com.evlalor.mymoonphase.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.WidgetRefresher;

public class WidgetUpdateServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            WidgetRefresher.refreshWidgets(context);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
