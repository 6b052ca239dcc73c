/*
 * Records whether onboarding is finished in the "OnboardingKey" preferences, where either a
 * completed flag or a skipped flag counts as finished. checkSkipConditions marks it skipped for
 * users who already granted location permission or whose first launch, taken from AppRater, comes
 * before a fixed cutoff. It also keeps two things in memory: a per-process completedThisRun flag
 * and a list of added messages.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Onboarding {


    private static ArrayList<String> messages = new ArrayList<>();
    /**
     * Static, so it resets when the process restarts, unlike the stored flags.
     */
    private static boolean completedThisRun = false;

    public static void addMessage(String message) {
        messages.add(message);
    }

    public static void markComplete(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("OnboardingKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("onboarding_complete", true);
        editor.apply();
    }

    public static boolean isComplete(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("OnboardingKey", Context.MODE_PRIVATE);
        boolean isCompleted = prefs.getBoolean("onboarding_complete", false);
        boolean isSkipped = prefs.getBoolean("onboarding_skipped", false);

        return isCompleted || isSkipped;

    }

    public static boolean isCompletedThisRun() {
        return completedThisRun;
    }

    public static void setCompletedThisRun() {
        completedThisRun = true;
    }

    private static void markSkipped(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("OnboardingKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("onboarding_skipped", true);
        editor.apply();
    }

    public static void checkSkipConditions(Context context) {


        // Once either flag is stored, the permission and launch checks are not repeated.
        if (isComplete(context)) {
            return;
        }

        boolean isFineLocationGranted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean isCoarseLocationGranted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        long firstLaunch = AppRater.getFirstLaunchSeconds(context);

        // firstLaunch is in seconds; 0 means AppRater has not stamped a first launch, so a
        // brand-new install never matches.
        boolean isEarlyFirstLaunch = firstLaunch > 0 && firstLaunch < 1687777501;


        if (isFineLocationGranted || isCoarseLocationGranted || isEarlyFirstLaunch) {
            markSkipped(context);
        }

    }

}
