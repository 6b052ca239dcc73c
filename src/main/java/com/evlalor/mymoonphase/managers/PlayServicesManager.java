package com.evlalor.mymoonphase.managers;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks that Google Play services is present and current before it is used.
 */
public class PlayServicesManager {
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.

     * @return whether play services is available and up to date
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        boolean canUsePlayServices = true;
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Returns false even after showing the dialog, so the caller has to check again once the
        // user has acted.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // 9000 is the request code the activity gets back in onActivityResult.
                Dialog dialog = apiAvailability.getErrorDialog(activity, resultCode,
                        9000);
                dialog.show();
            }
            // Errors the user cannot resolve give false with no dialog.
            canUsePlayServices = false;
        }
        return canUsePlayServices;
    }
}
