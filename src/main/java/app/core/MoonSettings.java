/*
 * Reads the user's moon and sun notification toggles from the default preferences and keeps, in
 * the "LastSent" preferences, the snapshot of those values last stored by saveLastSentSettings.
 * buildSettingsMap gathers the current values together with the time zone name, language, push
 * token and force flag, and saveLastSentSettings stores such a map as the new snapshot.
 * hasSettingsChanged compares the current values against that snapshot. markForceUpdate sets a
 * flag in the snapshot file that makes every change check return true until a saved map clears it.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import androidx.preference.PreferenceManager;

import com.evlalor.mymoonphase.R;

import java.util.HashMap;
import java.util.Map;

// Handles storing and retrieving notification settings
public class MoonSettings {

    /**
     * The force flag lives in "LastSent", not in the default preferences; markForceUpdate sets it
     * and saveLastSentSettings clears it.
     */
    public static boolean isForceUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
        return prefs.getBoolean("force_update", false);
    }

    // Equinox
    public static boolean isEquinox(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("eq", false);
    }

    // First quarter
    public static boolean isFirstQuarter(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("first_quarter", false);
    }

    // Full moon
    public static boolean isFullMoon(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true, as does the snapshot's full_moon default, so on a fresh install this
        // key reads as unchanged.
        return sharedPrefs.getBoolean("full_moon", true);
    }

    /**
     * Returns true when any of the twelve boolean settings, the given time zone name, the resource
     * language or the push token differs from the snapshot, or when the force flag is set.
     * timeZoneName must not be null because equals is called on it. Example: with an empty
     * snapshot and untouched settings, supermoon reads true against a stored default of false, so
     * the result is true.
     */
    public static boolean hasSettingsChanged(Context context, String timeZoneName) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);

        // Missing keys fall back to these defaults; where a default differs from the matching
        // getter's default, that key reads as changed until saveLastSentSettings stores it.
        boolean full_moon = prefs.getBoolean("full_moon", true);
        boolean new_moon = prefs.getBoolean("new_moon", false);
        boolean first_quarter = prefs.getBoolean("first_quarter", false);
        boolean last_quarter = prefs.getBoolean("last_quarter", false);
        boolean supermoon = prefs.getBoolean("supermoon", false);
        boolean solstice = prefs.getBoolean("sol", false);
        boolean equinox = prefs.getBoolean("eq", false);
        boolean bool_12hr = prefs.getBoolean("is_12_hr_clock", false);
        boolean moonrise = prefs.getBoolean("notification_moonrise", false);
        boolean moonset = prefs.getBoolean("notification_moonset", false);
        boolean sunrise = prefs.getBoolean("notification_sunrise", false);
        boolean sunset = prefs.getBoolean("notification_sunset", false);
        String last_timezone_name = prefs.getString("last_timezone", "");
        // A fresh token from PushRegistration differs from the stored push_id, so a token change
        // on its own counts as a settings change.
        String device_token = PushRegistration.getRegistrationId(context);

        String last_lang = prefs.getString("lang", "");
        String lang;
        try {
            // The language code comes from a string resource, so it follows the resource set
            // chosen for the device locale.
            lang = context.getString(R.string.lang);
        } catch (Exception ex) {
            ex.printStackTrace();
            lang = null;
        }
        // Uses the same "en" fallback as buildSettingsMap, so a failed lookup still compares equal
        // to what was stored from the map.
        if (lang == null) {
            lang = "en";
        }

        // Read straight from the snapshot file; while it is true, the other comparisons do not
        // matter.
        boolean forceUpdate = prefs.getBoolean("force_update", false);

        if (full_moon != isFullMoon(context)
                || new_moon != isNewMoon(context)
                || first_quarter != isFirstQuarter(context)
                || last_quarter != isLastQuarter(context)
                || supermoon != isSupermoon(context)
                || solstice != isSolstice(context)
                || equinox != isEquinox(context)
                || bool_12hr != is12HourClock(context)
                || moonrise != isMoonriseNotified(context)
                || moonset != isMoonsetNotified(context)
                || sunrise != isSunriseNotified(context)
                || sunset != isSunsetNotified(context)
                || !timeZoneName.equals(last_timezone_name)
                || !lang.equals(last_lang)
                || !device_token.equals(prefs.getString("push_id", ""))
                || forceUpdate
        ) {
            return true;
        }
        return false;
    }


    public static boolean is12HourClock(Context context) {

        // Comes from the system 24-hour clock setting, not from app preferences, so switching the
        // device clock format counts as a change.
        return !DateFormat.is24HourFormat(context);
    }

    // Last quarter
    public static boolean isLastQuarter(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean("last_quarter", false);
    }

    // Moonrise notification
    public static boolean isMoonriseNotified(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean("notification_moonrise", false);
    }

    // Moonset notification
    public static boolean isMoonsetNotified(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean("notification_moonset", false);
    }

    // New moon
    public static boolean isNewMoon(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("new_moon", false);
    }

    public static boolean isSolstice(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean("sol", false);
    }

    // Sunrise notification
    public static boolean isSunriseNotified(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean("notification_sunrise", false);
    }

    // Sunset notification
    public static boolean isSunsetNotified(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean("notification_sunset", false);
    }

    // Supermoon
    public static boolean isSupermoon(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true, like full moon and unlike the other event toggles.
        return sharedPrefs.getBoolean("supermoon", true);
    }

    /**
     * Builds a string map of every field hasSettingsChanged compares, using the keys
     * saveLastSentSettings reads; if a put throws, the entries added so far are kept.
     */
    public static Map<String, String> buildSettingsMap(Context context, String timeZoneName) {

        // Every value is a string: booleans become "true" or "false" through String.valueOf, and
        // saveLastSentSettings turns them back with Boolean.valueOf.
        Map<String, String> settings = new HashMap<String, String>();

        String lang;
        try {
            lang = context.getString(R.string.lang);
        } catch (Exception ex) {
            ex.printStackTrace();
            lang = null;
        }
        if (lang == null) {
            lang = "en";
        }

        try {
            settings.put("new_moon", String.valueOf(MoonSettings.isNewMoon(context)));
            settings.put("full_moon", String.valueOf(MoonSettings.isFullMoon(context)));
            settings.put("first_quarter", String.valueOf(MoonSettings.isFirstQuarter(context)));
            settings.put("last_quarter", String.valueOf(MoonSettings.isLastQuarter(context)));
            settings.put("supermoon", String.valueOf(MoonSettings.isSupermoon(context)));
            settings.put("sol", String.valueOf(MoonSettings.isSolstice(context)));
            settings.put("eq", String.valueOf(MoonSettings.isEquinox(context)));
            settings.put("is_12_hr_clock", String.valueOf(MoonSettings.is12HourClock(context)));
            settings.put("notification_moonrise", String.valueOf(MoonSettings.isMoonriseNotified(context)));
            settings.put("notification_moonset", String.valueOf(MoonSettings.isMoonsetNotified(context)));
            settings.put("notification_sunrise", String.valueOf(MoonSettings.isSunriseNotified(context)));
            settings.put("notification_sunset", String.valueOf(MoonSettings.isSunsetNotified(context)));
            // Stored exactly as passed, so it must equal the name later given to
            // hasSettingsChanged for the zone to read as unchanged.
            settings.put("last_timezone", timeZoneName);
            settings.put("lang", lang);
            // Carries the pending force flag so saveLastSentSettings clears it only when this map says
            // it was set.
            settings.put("force_update", String.valueOf(isForceUpdate(context)));
            // An empty token is saved as empty text, which compares equal to an unset push_id in
            // hasSettingsChanged.
            settings.put("push_id", PushRegistration.getRegistrationId(context));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return settings;
    }

    public static String getUnitOfMeasure(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Not part of the snapshot, so changing the unit never makes hasSettingsChanged return
        // true.
        return sharedPrefs.getString("unit_of_measure", "km"); //default km

    }

    /**
     * Uses commit, so the flag is on disk before returning and a hasSettingsChanged call made
     * right after sees it.
     */
    public static void markForceUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("force_update", true);
        editor.commit();
    }

    // Set status of user asked for location permissions flag
    public static void markLocationPermissionAsked(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept in the default preferences and written asynchronously with apply.
        prefs.edit().putBoolean("has_asked_location_permission", true).apply();
    }

    /**
     * Overwrites the snapshot with the map's values. A boolean entry that is missing, or holds any
     * text other than "true" ignoring case, is stored as false, because Boolean.valueOf gives
     * false for null and other text. If buildSettingsMap stopped early, the toggles it never added
     * are therefore saved as false.
     */
    public static void saveLastSentSettings(Context context, Map<String, String> settings) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("LastSent", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("full_moon", Boolean.valueOf(settings.get("full_moon")));
            editor.putBoolean("new_moon", Boolean.valueOf(settings.get("new_moon")));
            editor.putBoolean("first_quarter", Boolean.valueOf(settings.get("first_quarter")));
            editor.putBoolean("last_quarter", Boolean.valueOf(settings.get("last_quarter")));
            editor.putBoolean("supermoon", Boolean.valueOf(settings.get("supermoon")));
            editor.putBoolean("sol", Boolean.valueOf(settings.get("sol")));
            editor.putBoolean("eq", Boolean.valueOf(settings.get("eq")));
            editor.putBoolean("is_12_hr_clock", Boolean.valueOf(settings.get("is_12_hr_clock")));
            editor.putBoolean("notification_moonrise", Boolean.valueOf(settings.get("notification_moonrise")));
            editor.putBoolean("notification_moonset", Boolean.valueOf(settings.get("notification_moonset")));
            editor.putBoolean("notification_sunrise", Boolean.valueOf(settings.get("notification_sunrise")));
            editor.putBoolean("notification_sunset", Boolean.valueOf(settings.get("notification_sunset")));
            editor.putString("last_timezone", settings.get("last_timezone"));
            editor.putString("push_id", settings.get("push_id"));
            editor.putString("lang", settings.get("lang"));

            Boolean forceUpdate = Boolean.valueOf(settings.get("force_update"));
            // Clears the flag only when the map recorded it as set; if markForceUpdate ran after
            // buildSettingsMap read false, the flag stays and forces the next check.
            if (forceUpdate) {
                editor.putBoolean("force_update", false);
            }

            // apply updates memory at once and writes to disk in the background; an exception
            // thrown before this line leaves the snapshot untouched.
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
