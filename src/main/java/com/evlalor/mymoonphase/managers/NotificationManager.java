/*
 * Keeps the GCM registration token in a private preference file, under a current key and a
 * previous-token key. registerInBackground fetches a token from InstanceID off the main thread. It
 * then either stores the token as a first registration or rotates it through changeToken, and in
 * both cases calls APIManager.updateNotifications. Back on the main thread, it shows the
 * RateManager notification dialog only if a registration ID is now stored. Each write also records
 * the app's version code under "appVersion".
 */
package com.evlalor.mymoonphase.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;
import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.controllers.MainActivity;

public class NotificationManager {
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String OLD_PROPERTY_REG_ID = "old_registration_id";
    /**
     * Set by registerInBackground just before the task starts and read by its background step, so
     * a later call replaces it for any task still running.
     */
    private static Context appContext;

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getPreferences(Context context) {
        // All reads and writes here share this one file, and its name comes from MainActivity's
        // simple name, so renaming that class points them at a different, empty file.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        return registrationId;
    }

    /**
     * Returns the token that changeToken displaced, or an empty string if the ID has never been
     * rotated.
     */
    public static String getOldID(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getString(OLD_PROPERTY_REG_ID, "");
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and App Version in the application's
     * shared preferences.
     *
     * @param context Application's context
     */
    public static void registerInBackground(Context context) {
        appContext = context;
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String msg = "";
                try {
                    System.err.println("1");
                    // Read before the new token is fetched so the branch below can tell a first
                    // registration from a refresh.
                    String regid = getRegistrationId(appContext);

                    // getToken blocks on the network, which is why this runs in doInBackground;
                    // any exception skips both the store and the server update.
                    InstanceID instanceID = InstanceID.getInstance(appContext);
                    String token = instanceID.getToken(appContext.getString(R.string.gcm_id),
                            "GCM", null);

                    System.err.println("Token: " + token);

                    // An empty stored ID means first registration, so the old-ID slot is left
                    // untouched.
                    if (regid == null || regid.length() <= 0) {
                        storeRegistrationId(appContext, token);
                        APIManager.updateNotifications(appContext);
                    } else {
                        changeToken(appContext,  token);
                        APIManager.updateNotifications(appContext);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    msg = "Error :" + e.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
                try {
                    // Because the store above commits synchronously, a successful fetch is already
                    // visible to this read.
                    String regId = getRegistrationId(context);
                    if (regId != null && regId.length() > 0) {
                        RateManager.showNotificationDialog(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(null, null, null);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and App Version in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously on the calling thread, so the ID is on disk before
        // updateNotifications runs.
        editor.commit();
    }

    public static void changeToken(Context context, String newToken) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        // getRegistrationId reads the saved file, not this editor, so it still returns the
        // previous ID here; calling it after commit would copy the new token into both keys.
        editor.putString(OLD_PROPERTY_REG_ID, getRegistrationId(context));
        editor.putString(PROPERTY_REG_ID, newToken);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }
}
