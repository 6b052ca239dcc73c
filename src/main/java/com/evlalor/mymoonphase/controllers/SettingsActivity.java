package com.evlalor.mymoonphase.controllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import app.core.LocationCache;
import app.core.PushRegistration;
import app.settings.SettingsFragment;

import com.evlalor.mymoonphase.R;

/**
 * Presents the application settings: hosts {@link SettingsFragment} below the action bar.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The settings screen is SettingsFragment, which casts its host to this activity.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean onIsMultiPane() {
        // This amounts to an extra-large screen on API 11 or later.
        return isXLargeScreen(this) && !isSinglePane(this);
    }

    /**
     * Whether the device has an extra-large screen.
     */
    private static boolean isXLargeScreen(Context context) {
        // The size constants rise from small to xlarge, so >= also accepts any larger size class.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Whether the single-pane settings UI should be shown: the device lacks
     * {@link PreferenceFragment} or doesn't have an extra-large screen.
     */
    private static boolean isSinglePane(Context context) {
        // PreferenceFragment, which the two-pane headers need, exists only from Honeycomb (API
        // 11).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeScreen(context);
    }

    /**
     * Only allows this activity's own preference fragments, to stop
     * fragment injection.
     */
    protected boolean isValidFragment(String fragmentName) {
        // A new preference fragment class must be listed here, or it is refused when a header
        // tries to open it.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || OtherPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        // A value not found in the list gives index -1, which leaves the summary null.
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
        }
    }

    /**
     * This fragment shows notification preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notifications);
        }
    }

    /**
     * This fragment shows the other preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class OtherPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_other);

            Preference pref = findPreference("report_send");

            // The activity is captured once, at creation, for the click listeners below.
            final Activity activity = getActivity();

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    sendDebugReport(activity);

                    return true;
                }
            });

            pref = findPreference("report_notifications");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://exampleapps.example/faqs/android-notifications/index.php"));
                        activity.startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Builds an e-mail carrying the SDK level, the notification token and three kinds of location.
     * A location that is absent becomes an "Unknown" line rather than being dropped.
     */
    private static void sendDebugReport(Activity activity) {

        String body = "If you have any comments, write them here: " + "\n\n";

        // The user writes above this marker. The text between the markers is meant to reach
        // support unchanged.
        body += "<-- Do not change the information below -->\n\n";

        body += "Android Version: " + Build.VERSION.SDK_INT + "\n";
        body += "App Version: 59\n";
        body += "Token: " + PushRegistration.getRegistrationId(activity) + "\n";

        if (LocationCache.getLastLocation() != null) {
            body += "Last Lat: " + LocationCache.getLastLocation().getLatitude() + "\n";
            body += "Last Lng: " + LocationCache.getLastLocation().getLongitude() + "\n";
        } else {
            body += "Last Location Unknown" + "\n";
        }

        if (LocationCache.getSavedLocation(activity) != null) {
            body += "Last C. Lat: " + LocationCache.getSavedLocation(activity).getLatitude() + "\n";
            body += "Last C. Lng: " + LocationCache.getSavedLocation(activity).getLongitude() + "\n";
        } else {
            body += "Last C. Location Unknown" + "\n";
        }

        if (LocationCache.getLastSentLocation(activity) != null) {
            body += "Sent Lat: " + LocationCache.getLastSentLocation(activity).getLatitude() + "\n";
            body += "Sent Lng: " + LocationCache.getLastSentLocation(activity).getLongitude() + "\n";
        } else {
            body += "Last Sent Location Unknown" + "\n";
        }

        body += "\n<-- Do not change the information above -->";

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that handle e-mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@exampleapps.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Moon Phase Debug Report");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(emailIntent, "Select email application"));
    }
}
