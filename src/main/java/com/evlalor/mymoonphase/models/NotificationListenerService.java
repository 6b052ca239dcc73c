/*
 * Handles GCM token refresh callbacks by fetching a fresh token on a new thread. If that token is
 * non-empty, it rotates it into NotificationManager's stored IDs and then calls
 * APIManager.updateNotifications.
 */
package com.evlalor.mymoonphase.models;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.managers.APIManager;
import com.evlalor.mymoonphase.managers.NotificationManager;

public class NotificationListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        System.err.println("Token refresh");

        final InstanceID instanceID = InstanceID.getInstance(getApplicationContext());

        // getToken blocks on the network, so it runs on a separate thread; errors are only
        // printed, leaving the stored IDs unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = instanceID.getToken(getApplicationContext().getString(R.string.gcm_id), "GCM", null);
                    if (token != null && token.length() > 0) {
                        NotificationManager.changeToken(getApplicationContext(), token);
                        APIManager.updateNotifications(getApplicationContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
}
