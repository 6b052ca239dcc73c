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
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.managers.LocationManager;
import com.evlalor.mymoonphase.managers.NotificationManager;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // This walks three parents up from the list to reach a LinearLayout. If the framework
            // layout differs, the cast or a getParent call fails, the exception is caught, and
            // settings show without the toolbar.
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.activity_settings, root, false);
            // Index 0 puts the toolbar above the list.
            root.addView(bar, 0); // insert at top
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // setStatusBarColor exists only from Lollipop onward.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.LTGRAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Guarded separately so the white background is still applied when toolbar insertion
        // fails.
        try {
            getListView().setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupPreferences();
    }

    @SuppressWarnings("ConstantConditions")
    private void setupPreferences() {
        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.
        if (!isSinglePane(this)) {
            return;
        }

        addPreferencesFromResource(R.xml.pref_top);

        // Each category is added before its resource so that it appears as the heading of the
        // preferences loaded next. Reordering these calls changes the layout.
        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(getResources().getString(R.string.general));
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_general);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(getResources().getString(R.string.notifications));
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_notifications);

        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(getResources().getString(R.string.other));
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_other);

        final Activity activity = SettingsActivity.this;
        // Sends a debug report by e-mail
        findPreference("report_send").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                sendDebugReport(activity);
                return true;
            }
        });

        // Opens the notifications help page
        findPreference("report_notifications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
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

    /**
     * {@inheritDoc}
     */
    @Override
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
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Leaving target empty in single pane makes the activity show the flat list built in
        // setupPreferences.
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Only allows this activity's own preference fragments, to stop
     * fragment injection.
     */
    @Override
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
    private static void sendDebugReport(Activity a) {

        String body = "If you have any comments, write them here: " + "\n\n";

        // The user writes above this marker. The text between the markers is meant to reach
        // support unchanged.
        body += "<-- Do not change the information below -->\n\n";

        body += "Android Version: " + Build.VERSION.SDK_INT + "\n";
        body += "App Version: 59\n";
        body += "Token: " + NotificationManager.getRegistrationId(a) + "\n";

        if (LocationManager.lastLocation() != null) {
            body += "Last Lat: " + LocationManager.lastLocation().getLatitude() + "\n";
            body += "Last Lng: " + LocationManager.lastLocation().getLongitude() + "\n";
        } else {
            body += "Last Location Unknown" + "\n";
        }

        if (LocationManager.lastCachedLocation(a) != null) {
            body += "Last C. Lat: " + LocationManager.lastCachedLocation(a).getLatitude() + "\n";
            body += "Last C. Lng: " + LocationManager.lastCachedLocation(a).getLongitude() + "\n";
        } else {
            body += "Last C. Location Unknown" + "\n";
        }

        if (LocationManager.lastSentLocation(a) != null) {
            body += "Sent Lat: " + LocationManager.lastSentLocation(a).getLatitude() + "\n";
            body += "Sent Lng: " + LocationManager.lastSentLocation(a).getLongitude() + "\n";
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
        a.startActivity(Intent.createChooser(emailIntent, "Select email application"));
    }
}
