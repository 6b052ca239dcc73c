/*
 * Builds the settings screen from a preference resource and attaches click handlers to its
 * entries. The handlers open support, FAQ, store, share, privacy, notification-channel, tip and
 * upgrade destinations. The static sendDebugReport gathers device, app, location-permission and
 * moon-setting state. While the main host is in use, it sends that state to a web page as a Base64
 * JSON query parameter. Otherwise, or if building or launching that URL throws, it opens a
 * plain-text email chooser instead. onCreatePreferences inflates the resource before any lookup by
 * key, attaches listeners, then removes some entries from their categories; onViewCreated pads the
 * list above the system bars.
 */
package app.settings;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.controllers.PrivacyPolicyActivity;
import com.evlalor.mymoonphase.controllers.ProUpgradeActivity;
import com.evlalor.mymoonphase.controllers.SettingsActivity;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Sets only the bottom padding to the system-bar inset and zeroes left, top and right; for
     * example, a 48px navigation bar gives padding (0, 0, 0, 48). The insets are returned
     * unconsumed, so other listeners in the hierarchy still receive them.
     */
    private static WindowInsetsCompat applyBottomPadding(View view, WindowInsetsCompat insets) {
        var pad = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(0, 0, 0, pad.bottom);

        return insets;
    }

    public static void sendDebugReport(Activity activity) {
        // A false result takes the web-report path below, and a true result skips straight to the
        // email fallback. The web path also falls through to the email path when anything inside
        // the outer try throws.
        if (!app.core.MoonWeatherUpdater.isUsingAltHost()) {
            try {
                // Most values are strings, and "-" marks a value that is unknown or not available.
                var payload = new JSONObject();

                payload.put("appID", "11");
                payload.put("appUserID", app.core.UserIdentity.getAppUserId(activity));
                payload.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
                // getPackageInfo throws NameNotFoundException if the package is not found; that
                // lands in the outer catch and the email path runs instead.
                payload.put("appVersion", String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName));
                payload.put("appVersionCode", String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode));
                payload.put("lang", Locale.getDefault().getLanguage());
                payload.put("model", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));

                // The token is sent only when it is non-empty and notifications are enabled for
                // the app; in every other case pushID is "-".
                if (app.core.PushRegistration.getRegistrationId(activity).length() > 0) {
                    if (NotificationManagerCompat.from(activity).areNotificationsEnabled())
                        payload.put("pushID", app.core.PushRegistration.getRegistrationId(activity));
                    else
                        payload.put("pushID", "-");
                } else {
                    payload.put("pushID", "-");
                }

                if (app.core.LocationCache.getLastLocation() != null) {
                    // Locale.US keeps the decimal separator a dot whatever the device language,
                    // with five decimals; for example, 51.5073509 becomes "51.50735".
                    payload.put("lastLat", String.format(Locale.US, "%.5f", app.core.LocationCache.getLastLocation().getLatitude()));
                    payload.put("lastLng", String.format(Locale.US, "%.5f", app.core.LocationCache.getLastLocation().getLongitude()));
                } else {
                    payload.put("lastLat", "-");
                    payload.put("lastLng", "-");
                }

                if (app.core.LocationCache.getLastSentLocation(activity) != null) {
                    payload.put("sentLat", String.format(Locale.US, "%.5f", app.core.LocationCache.getLastSentLocation(activity).getLatitude()));
                    payload.put("sentLng", String.format(Locale.US, "%.5f", app.core.LocationCache.getLastSentLocation(activity).getLongitude()));
                } else {
                    payload.put("sentLat", "-");
                    payload.put("sentLng", "-");
                }

                // Both values are the most permissive answer and stay that way unless a check
                // below downgrades them.
                var locPermission = "always";
                var preciseLoc = true;

                // Below S, only fine location is checked. From Q up to R, background location is
                // also checked. Below Q, a granted fine permission counts as "always".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED)
                        {
                            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                                    PackageManager.PERMISSION_GRANTED)
                            {
                                locPermission = "whenInUse";
                            }
                        } else {
                            locPermission = "never";
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED)
                        {
                            // We have permission...
                        } else {
                            locPermission = "never";
                        }
                    }
                } else {
                    // From S on, the coarse grant decides between the outcomes, since a user can
                    // grant only approximate location. Coarse plus background gives "always",
                    // coarse alone gives "whenInUse", and no coarse gives "never".
                    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED)
                    {
                        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED)
                        {
                            locPermission = "whenInUse";
                        }
                    } else {
                        locPermission = "never";
                    }

                    // preciseLoc becomes false only when coarse is granted without fine. If
                    // neither is granted it stays true next to "never". For example, coarse yes,
                    // fine no and background no gives "whenInUse" with precise false.
                    if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                                    PackageManager.PERMISSION_GRANTED)
                    {
                        preciseLoc = false;
                    }
                }

                payload.put("locPermission", locPermission);
                payload.put("preciseLocPermission", preciseLoc);
                // The flag is read again here; on this path it was false when checked at the top.
                payload.put("usingBackupServer", app.core.MoonWeatherUpdater.isUsingAltHost());

                // Latitude and longitude go in as numbers, not formatted strings. With no custom
                // location, only the single "customLocation" key is written, as "-".
                if (app.core.LocationCache.getCustomLocation(activity) != null) {
                    payload.put("customLocationLatitude", app.core.LocationCache.getCustomLocation(activity).getLatitude());
                    payload.put("customLocationLongitude", app.core.LocationCache.getCustomLocation(activity).getLongitude());

                    if (app.core.LocationCache.getCustomLocation(activity).getName() != null) {
                        payload.put("customLocationName", app.core.LocationCache.getCustomLocation(activity).getName());
                    } else {
                        payload.put("customLocationName", "-");
                    }
                } else {
                    payload.put("customLocation", "-");
                }

                payload.put("versionType", "pro");
                payload.put("fullMoon", app.core.MoonSettings.isFullMoon(activity));
                payload.put("newMoon", app.core.MoonSettings.isNewMoon(activity));
                payload.put("firstQuarter", app.core.MoonSettings.isFirstQuarter(activity));
                payload.put("lastQuarter", app.core.MoonSettings.isLastQuarter(activity));
                payload.put("supermoon", app.core.MoonSettings.isSupermoon(activity));
                payload.put("sol", app.core.MoonSettings.isSolstice(activity));
                payload.put("eq", app.core.MoonSettings.isEquinox(activity));
                payload.put("is12HrClock", app.core.MoonSettings.is12HourClock(activity));
                payload.put("unitOfMeasure", app.core.MoonSettings.getUnitOfMeasure(activity));
                payload.put("notifyMoonRises", app.core.MoonSettings.isMoonriseNotified(activity));
                payload.put("notifyMoonSets", app.core.MoonSettings.isMoonsetNotified(activity));
                payload.put("notifySunRises", app.core.MoonSettings.isSunriseNotified(activity));
                payload.put("notifySunSets", app.core.MoonSettings.isSunsetNotified(activity));

                // Flag if the device clock looks incorrect
                if (!app.core.ServerTimeSync.isClockOffsetFresh()) {
                    payload.put("incorrectTime", true);
                }

                // This stays empty if encoding throws, so the URL is still opened with an empty p
                // parameter.
                var b64Payload = "";

                try {
                    // Base64.DEFAULT inserts line breaks; Uri.encode escapes those newlines along
                    // with '+', '/' and '=' so the value survives as a single query parameter.
                    b64Payload = Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.DEFAULT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                var url = String.format("https://www.appmaker.example/faqs/support/session.php?p=%s", Uri.encode(b64Payload));

                // If no app handles the VIEW intent, the exception is caught by the outer catch
                // and the email path runs instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));

                // Returning here stops the email path from also running after the browser was
                // launched.
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The email body is reached when the alternate host is in use, or when the web path threw
        // anywhere before its return.
        var body = "If you have any comments, write them here: " + "\n\n";

        body += "<-- Do not change the information below -->\n\n";

        body += "Android Version: " + Build.VERSION.SDK_INT + "\n";
        body += "App Version: 245\n";
        // Unlike the web path, the raw token is written even when it is empty or notifications are
        // disabled.
        body += "Token: " + app.core.PushRegistration.getRegistrationId(activity) + "\n";

        if (app.core.LocationCache.getLastLocation() != null) {
            body += "Last Lat: " + app.core.LocationCache.getLastLocation().getLatitude() + "\n";
            body += "Last Lng: " + app.core.LocationCache.getLastLocation().getLongitude() + "\n";
        } else {
            body += "Last Location Unknown\n";
        }

        // The "C." lines come from getSavedLocation, not from the sent or custom location used in
        // the JSON payload.
        if (app.core.LocationCache.getSavedLocation(activity) != null) {
            body += "Last C. Lat: " + app.core.LocationCache.getSavedLocation(activity).getLatitude() + "\n";
            body += "Last C. Lng: " + app.core.LocationCache.getSavedLocation(activity).getLongitude() + "\n";
        } else {
            body += "Last C. Location Unknown\n";
        }

        // This line appears only when the alternate host is in use; the email carries no status
        // line otherwise.
        if (app.core.MoonWeatherUpdater.isUsingAltHost())
            body += "Main: Disconnected\n";

        body += "\n<-- Do not change the information above -->";

        // As the selector, the SENDTO intent with a bare mailto: URI limits the chooser to email
        // apps. The SEND intent still supplies the recipient, subject and body extras.
        var emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        var intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "My Moon Phase Debug Report");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setSelector(emailIntent);

        activity.startActivity(Intent.createChooser(intent, "Send support email..."));
    }

    /**
     * Any failure, such as no app able to open the URL, is printed and swallowed, so the caller
     * gets no signal.
     */
    public static void openFaqPage(Activity activity) {
        try {
            var url = "https://www.appmaker.example/faqs/apps/overview.php?app=11";

            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must run before every findPreference call below. Each key except
        // notification_redirect is used without a null check, so each must exist in the resource.
        setPreferencesFromResource(R.xml.settings, rootKey);

        // Hook send support email button
        var sendSupport = findPreference("report_send");

        // The cast throws if the fragment is hosted by another activity type. The listeners below
        // all capture this one reference.
        var activity = (SettingsActivity)getActivity();

        sendSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // When access is denied, a non-cancelable dialog offers only the store; otherwise
                // the debug report is sent directly.
                if (app.core.MoonWeatherUpdater.isAccessDenied()) {
                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.access_denied)
                        .setCancelable(false)
                        .setMessage(R.string.cannot_access_mp_email_msg)
                        .setPositiveButton(R.string.goto_play_store, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // If getPackageName throws, the empty default makes the store URL
                                // end in "id=".
                                String appPackageName = "";

                                try {
                                    appPackageName = activity.getPackageName();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    // The market: scheme is tried first; when no app handles it,
                                    // the https store page is opened instead, and failures there
                                    // are printed.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException e) {
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        })
                        .show();
                } else {
                    sendDebugReport(activity);
                }

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        // Rate app
        var rateApp = findPreference("rate_app");
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // This uses a fixed package id rather than the running activity's package
                    // name.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.appmaker.mymoonphasepro")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });

        try {
            // The listener is attached before the removal check, so it only matters while the
            // entry stays shown. A missing or non-category "other" entry throws, and that is
            // printed and ignored.
            if (app.core.AppRater.isRatingDeferred(activity)) {
                var otherCategory = (PreferenceCategory)findPreference("other");
                otherCategory.removePreference(rateApp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Share app
        var shareApp = findPreference("share_app");
        shareApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                var send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, SettingsFragment.this.getString(R.string.like_new_app_msg) + " https://share.appmaker.example");
                // This starts through the fragment rather than the captured activity; both show
                // the system chooser titled with the share string.
                startActivity(Intent.createChooser(send, SettingsFragment.this.getString(R.string.settings_share_this_app)));

                return true;
            }
        });

        // Privacy page
        var showPrivacyPage = findPreference("privacy_policy");
        showPrivacyPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    var intent = new Intent(activity, PrivacyPolicyActivity.class);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });

        // View FAQ page
        var prefViewFaq = findPreference("view_faq");
        prefViewFaq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openFaqPage(activity);

                return true;
            }
        });

        // More apps
        var prefMoreApps = findPreference("more_apps");
        prefMoreApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });

        // Report notification problems
        var prefReportNotifProblems = findPreference("report_notifications");
        prefReportNotifProblems.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                var manufacturer = "";
                var model = "";

                try {
                    // URL-encoding turns spaces into '+', so "Pixel 7" becomes "Pixel+7". If
                    // encoding throws, any value not yet encoded stays empty in the URL.
                    manufacturer = URLEncoder.encode(Build.MANUFACTURER, "utf-8");
                    model = URLEncoder.encode(Build.MODEL, "utf-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // The Android level is appended as the plain SDK integer, such as 33.
                    var url = "https://appmaker.example/faqs/android-notifications/index.php?app=11&v=p&type=n&manufacturer=" + manufacturer + "&model=" + model + "&android=" + Build.VERSION.SDK_INT;
                    var viewIntent =
                            new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(url));

                    activity.startActivity(viewIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });

        var notifPage = findPreference("notification_redirect");

        // Only this entry is null-checked, so its absence from the resource is tolerated.
        if (notifPage != null) {
            notifPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // Navigate to device channel
                        var intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "com.example.mymoonphase.alerts");
                        SettingsFragment.this.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });
        }

        // Pro upgrade and tip buttons
        var proUpgradePref = findPreference("buy_us_a_coffee2");

        // The listener is attached, but the entry is removed from "other" unconditionally further
        // down.
        proUpgradePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    var intent = new Intent(activity, ProUpgradeActivity.class);
                    intent.putExtra("userInitiated", true);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });

        var coffeeButton = findPreference("buy_us_a_coffee");

        coffeeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // This dialog can be dismissed by back or an outside touch, unlike the
                    // access-denied dialog.
                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.thanks_for_choosing_pro)
                        .setCancelable(true)
                        .setMessage(R.string.optional_tip_msg)
                            .setPositiveButton(R.string.Tip, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Both calls look up the instance with the same product
                                        // key, and the activity is set on it before the purchase
                                        // is launched.
                                        app.core.BillingManager.getInstance(activity, "mmp_donation_main").setActivity(activity);
                                        app.core.BillingManager.getInstance(activity, "mmp_donation_main").launchPurchase();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.theUsualThanks, new android.content.DialogInterface.OnClickListener() {
                                // The empty handler works because AlertDialog dismisses itself
                                // after any button click.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });

        try {
            var otherCategory = (PreferenceCategory)findPreference("other");
            otherCategory.removePreference(proUpgradePref);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        var prefMoonriseSetFree = findPreference("notification_moon_riseset_free");
        var prefMoonrisePro = findPreference("notification_moonrise");
        var prefMoonsetPro = findPreference("notification_moonset");

        // As with the upgrade entry, this listener is attached before the entry is removed from
        // "notifications" at the end.
        prefMoonriseSetFree.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    var intent = new Intent(activity, ProUpgradeActivity.class);
                    intent.putExtra("userInitiated", true);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });

        var prefSunriseSetFree = findPreference("notification_sun_riseset_free");
        var prefSunrisePro = findPreference("notification_sunrise");
        var prefSunsetPro = findPreference("notification_sunset");

        prefSunriseSetFree.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    var intent = new Intent(activity, ProUpgradeActivity.class);
                    intent.putExtra("userInitiated", true);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }
        });

        // If the "notifications" lookup fails, neither free entry is removed; the exception is
        // only printed.
        try {
            var notifPreferences = (PreferenceCategory)findPreference("notifications");
            notifPreferences.removePreference(prefMoonriseSetFree);
            notifPreferences.removePreference(prefSunriseSetFree);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call comes first so that the list view exists before getListView is used.
        super.onViewCreated(view, savedInstanceState);

        // Get root insets and setup inset relative items
        try {
            // Turning off clip-to-padding lets rows scroll into the bottom padding area instead of
            // being cut off at its edge.
            getListView().setClipToPadding(false);
            // The listener runs each time insets are dispatched, such as after rotation, so the
            // padding follows the current system-bar size.
            ViewCompat.setOnApplyWindowInsetsListener(getListView(), (listView, insets) ->
                    applyBottomPadding(listView, insets));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
