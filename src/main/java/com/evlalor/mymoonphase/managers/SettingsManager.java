/*
 * Reads the user's notification toggles and distance unit from the default shared preferences,
 * each with its own fallback: full moon and supermoon default to true, the other toggles to false,
 * and the unit to "km". A separate "LastSent" file holds a snapshot of those toggles plus a
 * timezone ID. getHasChangedSinceLastUpdate compares the live settings against that snapshot, and
 * setLastSentValues overwrites it with the current values. Once a snapshot is written, the
 * comparison returns false until a toggle or the timezone differs.
 */
package com.evlalor.mymoonphase.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {
    public static final String NOTIFY_EQ = "eq";
    public static final String NOTIFY_NEW_MOON = "new_moon";
    public static final String NOTIFY_FIRST = "first_quarter";
    public static final String NOTIFY_FULL_MOON = "full_moon";
    public static final String NOTIFY_LAST = "last_quarter";
    public static final String NOTIFY_SOL = "sol";
    public static final String NOTIFY_SUPERMOON = "supermoon";
    public static final String UNIT_OF_MEASURE = "unit_of_measure";
    public static final String LAST_TIMEZONE = "last_timezone";

    public static boolean getFullMoon(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFY_FULL_MOON, true);
    }

    public static boolean getNewMoon(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFY_NEW_MOON, false);
    }

    public static boolean getFirstQuarter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFY_FIRST, false);
    }

    public static boolean getLastQuarter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFY_LAST, false);
    }

    public static boolean getSupermoon(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFY_SUPERMOON, true);
    }

    public static boolean getSol(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFY_SOL, false);
    }

    public static boolean getEq(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFY_EQ, false);
    }

    public static String getUnitOfMeasure(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(UNIT_OF_MEASURE, "km");
    }

    public static boolean getHasChangedSinceLastUpdate(Context context, String timezone) {
        // The snapshot lives in its own file, apart from the default preferences that hold the
        // live settings.
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);

        boolean lastFullMoon = prefs.getBoolean(NOTIFY_FULL_MOON, true);
        boolean lastNewMoon = prefs.getBoolean(NOTIFY_NEW_MOON, false);
        boolean lastFirstQuarter = prefs.getBoolean(NOTIFY_FIRST, false);
        boolean lastLastQuarter = prefs.getBoolean(NOTIFY_LAST, false);
        // This fallback is false while getSupermoon defaults to true, so with an empty LastSent
        // file and untouched settings the method returns true, since false != true.
        boolean lastSupermoon = prefs.getBoolean(NOTIFY_SUPERMOON, false);
        boolean lastSol = prefs.getBoolean(NOTIFY_SOL, false);
        boolean lastEq = prefs.getBoolean(NOTIFY_EQ, false);
        // The empty fallback also makes a first call return true for any non-empty timezone;
        // timezone must not be null, since equals is called on it.
        String lastTimezone = prefs.getString(LAST_TIMEZONE, "");

        return lastFullMoon != getFullMoon(context) || lastNewMoon != getNewMoon(context) || lastFirstQuarter != getFirstQuarter(context)
                || lastLastQuarter != getLastQuarter(context) || lastSupermoon != getSupermoon(context) || lastSol != getSol(context)
                || lastEq != getEq(context) || !timezone.equals(lastTimezone);
    }

    public static void setLastSentValues(Context context, String timezoneID) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE).edit();

        prefsEditor.putBoolean(NOTIFY_FULL_MOON, getFullMoon(context));
        prefsEditor.putBoolean(NOTIFY_NEW_MOON, getNewMoon(context));
        prefsEditor.putBoolean(NOTIFY_FIRST, getFirstQuarter(context));
        prefsEditor.putBoolean(NOTIFY_LAST, getLastQuarter(context));
        prefsEditor.putBoolean(NOTIFY_SUPERMOON, getSupermoon(context));
        prefsEditor.putBoolean(NOTIFY_SOL, getSol(context));
        prefsEditor.putBoolean(NOTIFY_EQ, getEq(context));
        prefsEditor.putString(LAST_TIMEZONE, timezoneID);

        // apply writes to disk in the background but updates the in-memory copy at once, so an
        // immediate getHasChangedSinceLastUpdate already sees the new snapshot.
        prefsEditor.apply();
    }
}
