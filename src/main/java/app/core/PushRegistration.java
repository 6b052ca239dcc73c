/*
 * Obtains the messaging token and stores it, with the app version code, in the MainActivity-named
 * preferences. register creates the alert channel and then fetches the token asynchronously. A
 * changed token goes through storeRegistration, which keeps the previous token and sets the
 * force-update flag so MoonSettings reports a settings change; an unchanged token only has the
 * token and version rewritten. Either way, register then schedules a notification update and,
 * below Android 13, shows the one-time notification dialog.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evlalor.mymoonphase.controllers.MainActivity;


// Handles storing the device push token
// and the app version it was registered with
public class PushRegistration {

  /**
   * Set by register and read by the token callback; a later register call replaces it for any
   * callback that has not run yet.
   */
  private static Context appContext = null;

  public static void storeRegistration(Context context, String registrationId) {
    final SharedPreferences prefs = getPreferences(context);
    int appVersion = getAppVersion(context);

    SharedPreferences.Editor editor = prefs.edit();

    // Read before the new id is put, so old_registration_id gets the id being replaced, or empty
    // text on the first registration.
    String oldRegId = getRegistrationId(context);
    editor.putString("old_registration_id", oldRegId);

    editor.putString("registration_id", registrationId);
    editor.putInt("appVersion", appVersion);
    editor.commit();

    // Runs after the commit, so MoonSettings sees the new token and the forced flag together.
    MoonSettings.markForceUpdate(context);
  }

  private static void createNotificationChannel(Context context) {

    try {
      // Notification channels exist from API 26, so older versions skip this step.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        String id = "com.example.mymoonphase.alerts";
        String name = "Moon Phase Alerts";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
              .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package becomes an unchecked exception, so storing the token fails rather than
      // saving it without a version.
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(MainActivity.class.getSimpleName(),
            Context.MODE_PRIVATE);
  }

  public static String getOldRegistrationId(Context context) {
    final SharedPreferences prefs = getPreferences(context);
    return prefs.getString("old_registration_id", "");
  }

  public static String getRegistrationId(Context context) {
    final SharedPreferences prefs = getPreferences(context);
    String registrationId = prefs.getString("registration_id", "");
    if (registrationId.isEmpty()) {
      return "";
    }
    return registrationId;
  }

  // Requests the push token asynchronously and registers the device
  public static void register(final Context context) {

    try {
      createNotificationChannel(context);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    PushRegistration.appContext = context;

    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {

          // A failed fetch ends silently; nothing is stored or scheduled.
          if (!task.isSuccessful()) {
            return;
          }

          String deviceToken = task.getResult();

          // if token is valid (and not empty)
          if (deviceToken != null && deviceToken.length() > 0) {

            String existingToken = PushRegistration.getRegistrationId(PushRegistration.appContext);

            // if new token, store it and keep the previous one
            if (!deviceToken.equals(existingToken)) {
              PushRegistration.storeRegistration(PushRegistration.appContext, deviceToken);
            } else {
              PushRegistration.storeRegistrationIdOnly(PushRegistration.appContext, deviceToken);
            }

            MoonWeatherUpdater.scheduleNotificationUpdate(PushRegistration.appContext, false);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
              // Uses the context passed to this call rather than appContext.
              AppRater.showNotificationDialog(context);
            }

          }
        }
      });
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Unlike storeRegistration, leaves old_registration_id and the force flag unchanged.
   */
  public static void storeRegistrationIdOnly(Context context, String registrationId) {
    final SharedPreferences prefs = getPreferences(context);
    int appVersion = getAppVersion(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", registrationId);
    editor.putInt("appVersion", appVersion);
    editor.commit();
  }

}
