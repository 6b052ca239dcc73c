/*
 * Fetches weather for the custom or last known location, and registers push-notification
 * preferences, against a primary host with a backup host as fallback. A weather fetch that fails
 * on both hosts restarts from the primary host after 10 seconds. A successful fetch syncs server
 * time, may post a one-time required-update dialog, and stores the parsed days in WeatherCache.
 * Notification updates are serialized by a one-permit semaphore. scheduleNotificationUpdate
 * acquires the permit on a worker thread and runs updateNotifications on the main thread, and
 * every finishing path there releases it.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.models.CustomLocation;
import com.evlalor.mymoonphase.models.WeatherDay;

public class MoonWeatherUpdater {

    /**
     * Created lazily in scheduleNotificationUpdate with one permit. Each release elsewhere is
     * wrapped in its own try, so a release on a semaphore not yet created only prints a stack
     * trace.
     */
    static Semaphore updateSemaphore;

    /**
     * Holds only the most recently scheduled retry. Each retry cancels the previous timer and
     * replaces the reference.
     */
    private static Timer retryTimer;

    /**
     * Static, so the required-update dialog is posted at most once per process, however many
     * responses report a higher minimum.
     */
    private static boolean minVersionDialogShown = false;
    /**
     * Only ever set to true here. Once any response shows a recommended version above the
     * installed one, it stays true for the process.
     */
    private static boolean updateRecommended = false;

    /**
     * Records the host of the most recent weather attempt. Notification requests do not change it.
     */
    private static boolean useAltHost = false;

    /**
     * Read by the settings screen's support report; nothing sets it yet.
     */
    private static boolean accessDenied = false;

    public MoonWeatherUpdater() {}

    public static boolean isUpdateRecommended() {
        return updateRecommended;
    }

    /**
     * Posts the location as form fields to the weather endpoint and handles the answer in an
     * OkHttp callback off the UI thread. A custom location wins over the last known fix. With
     * neither, the form is sent with no fields.
     */
    private static void fetchWeather(final Context context, final boolean altHost) {
        String urlStr = "https://www.moonphase-api.example/app-apis/moon/weather.php";
        if (altHost) {
            urlStr = "https://www.moonphase-api-backup.example/app-apis/moon/weather.php";
        }
        // Set before the request is sent, so it names the host being tried, not necessarily one
        // that answered.
        useAltHost = altHost;
        CustomLocation customLocation = LocationCache.getCustomLocation(context);
        FormBody.Builder builder = new FormBody.Builder();
        if (customLocation != null) {
            Location location = new Location("");
            location.setLatitude(customLocation.getLatitude());
            location.setLongitude(customLocation.getLongitude());
            // FormBody.Builder.add rejects a null value, so a missing timezone becomes an empty
            // string. This changes the object returned by LocationCache.
            if (customLocation.getTimezone() == null) {
                customLocation.setTimezone("");
            }
            System.err.println(location.getLatitude() + ", " + location.getLongitude());
            // Five decimals with Locale.ENGLISH keep a dot as the decimal separator whatever the
            // device locale. For example, 48.8566 is sent as 48.85660.
            builder = builder.add("latitude", String.format(Locale.ENGLISH, "%.5f", location.getLatitude()))
                    .add("longitude", String.format(Locale.ENGLISH, "%.5f", location.getLongitude()))
                    .add("timezone", customLocation.getTimezone());
        } else {
            Location location = LocationCache.getLastLocation();
            if (location != null) {
                builder = builder.add("latitude", String.format(Locale.ENGLISH, "%.5f", location.getLatitude()))
                        .add("longitude", String.format(Locale.ENGLISH, "%.5f", location.getLongitude()))
                        .add("timezone", TimeZone.getDefault().getID());
            }
        }
        OkHttpClient client = new OkHttpClient();
        // App-Request-Time carries the current Unix time in whole seconds.
        Request request = (new Request.Builder()).url(urlStr).post(builder.build())
                .header("User-Agent", "My Moon Phase Android")
                .header("App-User-ID", UserIdentity.getAppUserId(context))
                .header("App-Request-Time", String.valueOf(System.currentTimeMillis() / 1000)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Retry once on the alternate host, then retry from the start after 10 seconds.
                if (!altHost) {
                    // The second attempt goes to the backup host. altHost being true there stops
                    // any further immediate retry.
                    fetchWeather(context, true);
                } else {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final android.os.Handler handler = new android.os.Handler();
                            // Cancelling the previous timer keeps at most one delayed retry
                            // pending, even when failures repeat.
                            if (retryTimer != null) {
                                retryTimer.cancel();
                            }
                            retryTimer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    // Timer runs the task on its own thread, and posting through
                                    // the handler moves the new fetch back to the main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Restarting through fetchWeatherForLocation tries
                                                // the primary host first again, and skips the fetch
                                                // if no location is available by then.
                                                fetchWeatherForLocation(context);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            };
                            retryTimer.schedule(task, 10000);
                        }
                    });
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A positive Server-Timestamp feeds ServerTimeSync. A malformed value only
                    // prints a stack trace, and the body is still read.
                    String timestampStr = response.header("Server-Timestamp", "");
                    if (timestampStr != null && timestampStr.length() > 0) {
                        long timestamp = Long.parseLong(timestampStr);
                        if (timestamp > 0) {
                            ServerTimeSync.syncServerTime(timestamp);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The body is read in full before the response is closed. A body cut off
                // mid-transfer counts as one without markers.
                String fetched = "";
                try {
                    fetched = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    response.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // The JSON payload is wrapped between content markers.
                if (fetched.contains("<--STARTOFCONTENT-->") && fetched.contains("<--ENDOFCONTENT-->")) {
                    // The start marker is exactly 20 characters, so adding 20 skips it. For
                    // x<--STARTOFCONTENT-->{...}<--ENDOFCONTENT--> this keeps
                    // {...}<--ENDOFCONTENT-->, and the next line cuts at the end marker.
                    fetched = fetched.substring(fetched.indexOf("<--STARTOFCONTENT-->") + 20);
                    String jsonStr = fetched.substring(0, fetched.indexOf("<--ENDOFCONTENT-->"));
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        // The version checks have their own try, so a malformed version block
                        // skips the dialog but the weather list below is still parsed.
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            int versionCode = packageInfo.versionCode;
                            int version = 0;
                            final int minVersion;
                            int recVersion = 0;
                            // Without minimumVersions, minVersion and recVersion stay 0, so no
                            // dialog or recommendation follows for any positive version code.
                            JSONObject minVersions = json.optJSONObject("minimumVersions");
                            int currentApiLevel = android.os.Build.VERSION.SDK_INT;
                            if (minVersions != null) {
                                final JSONObject minimumVer = minVersions.optJSONObject("minimumVersion");
                                JSONObject recommendedVer = minVersions.optJSONObject("recommendedVersion");
                                // Keys are API levels, values are the required app version codes.
                                if (minimumVer != null && minimumVer.optJSONObject("android") != null) {
                                    // Takes the highest version among keys at or below the device
                                    // API level, whatever the key order. Example: on API 24 with
                                    // {"21":"50","26":"60"}, only 21 qualifies, so version becomes
                                    // 50. A non-numeric key or value throws, and the catch further
                                    // down handles it.
                                    JSONArray names = minimumVer.optJSONObject("android").names();
                                    for (int i = 0; i < names.length(); i++) {
                                        int apiLevelInt = Integer.parseInt(names.getString(i));
                                        String stringVersion = minimumVer.optJSONObject("android").getString(names.getString(i));
                                        int versionInt = Integer.parseInt(stringVersion);
                                        if (currentApiLevel >= apiLevelInt && versionInt > version) {
                                            version = versionInt;
                                        }
                                    }
                                }
                                if (recommendedVer != null && recommendedVer.optJSONObject("android") != null) {
                                    JSONArray names = recommendedVer.optJSONObject("android").names();
                                    // Same selection rule as the minimum loop, tracked in
                                    // recVersion.
                                    for (int i = 0; i < names.length(); i++) {
                                        int apiLevelInt = Integer.parseInt(names.getString(i));
                                        String stringVersion = recommendedVer.optJSONObject("android").getString(names.getString(i));
                                        int versionInt = Integer.parseInt(stringVersion);
                                        if (currentApiLevel >= apiLevelInt && versionInt > recVersion) {
                                            recVersion = versionInt;
                                        }
                                    }
                                    // Compared only when a recommended block exists, so a response
                                    // with only a minimum never sets updateRecommended.
                                    if (versionCode < recVersion) {
                                        updateRecommended = true;
                                    }
                                }
                                minVersion = version;
                            } else {
                                minVersion = version;
                            }
                            System.err.println("MIN VERSION: " + minVersion);
                            System.err.println("REC VERSION: " + recVersion);
                            // The dialog is needed only when the server minimum is strictly above
                            // the installed version code and none was posted earlier in this
                            // process.
                            if (minVersion > versionCode && !minVersionDialogShown) {
                                // This callback runs off the UI thread, so the dialog is built on
                                // the main looper.
                                android.os.Handler handler = new android.os.Handler(context.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With setCancelable(false), the button is the only way to
                                        // close the dialog. Any failure while building or showing
                                        // it only prints a stack trace.
                                        try {
                                            (new AlertDialog.Builder(context)).setTitle(R.string.update_required).setCancelable(false)
                                                    .setMessage(R.string.update_required_message)
                                                    .setPositiveButton(R.string.update_required_button, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            String packageName = "";
                                                            try {
                                                                packageName = context.getPackageName();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                // Tries the store app's market scheme first. If no
                                                                // activity handles it, it opens the store web page
                                                                // instead. If the package name could not be read,
                                                                // the id is left empty.
                                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                                try {
                                                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }).show();
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                });
                                // Set right after posting, before the dialog is actually shown, so
                                // a response arriving in between cannot queue a second dialog.
                                minVersionDialogShown = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // getJSONArray throws when weather is missing or not an array. The
                            // catch below then leaves the cache unchanged.
                            JSONArray weather = json.getJSONArray("weather");
                            ArrayList<WeatherDay> entries = new ArrayList<WeatherDay>();
                            if (weather != null) {
                                for (int i = 0; i < weather.length(); i++) {
                                    // A non-object element makes this cast throw, which abandons
                                    // the whole list, not just that day.
                                    JSONObject dayJson = (JSONObject) weather.get(i);
                                    if (dayJson != null) {
                                        WeatherDay entry = new WeatherDay(dayJson);
                                        entries.add(entry);
                                    }
                                }
                            }
                            // An empty list keeps the previously cached entries and sends no
                            // update event.
                            if (entries.size() > 0) {
                                WeatherCache.setWeatherEntries(entries);
                                LifecycleNotifier.dispatchWeatherUpdated();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!altHost) {
                    fetchWeather(context, true);
                } else {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final android.os.Handler handler = new android.os.Handler();
                            if (retryTimer != null) {
                                retryTimer.cancel();
                            }
                            retryTimer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                fetchWeatherForLocation(context);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            };
                            retryTimer.schedule(task, 10000);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts a weather fetch on the primary host only when a custom location or a last known fix
     * exists. With neither it does nothing and leaves any pending retry timer as it is.
     */
    public static void fetchWeatherForLocation(final Context context) {
        Location location = LocationCache.getLastLocation();
        CustomLocation customLocation = LocationCache.getCustomLocation(context);
        if (location != null || customLocation != null) {
            fetchWeather(context, false);
        }
    }

    /**
     * Queues a notification-preference update behind any that is already running. On the main
     * thread it creates the semaphore if needed. A fresh worker thread then blocks on acquire, so
     * the main thread never waits. Once the worker holds the permit, it posts updateNotifications
     * back to the main thread, where the request is built and sent.
     */
    public static void scheduleNotificationUpdate(final Context context, final boolean altHost) {
        try {
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (updateSemaphore == null) {
                            updateSemaphore = new Semaphore(1);
                        }
                        // Updates are serialized: the permit is released when the request finishes.
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Blocks until the previous update releases its permit. An
                                    // interrupt lands in the outer catch without the permit ever
                                    // being held, so nothing is released there.
                                    updateSemaphore.acquire();
                                    try {
                                        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // If updateNotifications throws synchronously, the
                                                    // permit is released here so later updates are not
                                                    // blocked.
                                                    updateNotifications(context, altHost);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    try {
                                                        updateSemaphore.release();
                                                    } catch (Exception e2) {
                                                        e2.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Reached if posting to the main thread fails. The permit
                                        // is released so queued updates can proceed.
                                        e.printStackTrace();
                                        try {
                                            updateSemaphore.release();
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the push ID, preferences and location to the notifications endpoint, but only when the
     * location moved or settings changed since the last accepted send. It expects the caller to
     * hold the update permit. Each path that finishes releases the permit, while a retry on the
     * backup host keeps it for the retried call.
     */
    public static void updateNotifications(final Context context, boolean altHost) {
        String regId = PushRegistration.getRegistrationId(context);
        // Without a push registration ID nothing is sent, and the permit is released at once.
        if (regId.length() == 0) {
            try {
                updateSemaphore.release();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return;
        }
        System.err.println("UPDATE NOTIFICATIONS");
        String urlStr = "https://www.moonphase-api.example/app-apis/moon/notifications.php";
        if (altHost) {
            urlStr = "https://www.moonphase-api-backup.example/app-apis/moon/notifications.php";
        }
        Location location = LocationCache.getSavedLocation(context);
        Location lastLocation = LocationCache.getLastSentLocation(context);
        boolean updateLoc = false;
        CustomLocation customLocation = LocationCache.getCustomLocation(context);
        // A custom location replaces the saved one, both for the movement test and for the fields
        // sent.
        if (customLocation != null) {
            location = new Location("");
            location.setLatitude(customLocation.getLatitude());
            location.setLongitude(customLocation.getLongitude());
        }
        if (location != null && lastLocation != null) {
            double latDiff = Math.abs(location.getLatitude() - lastLocation.getLatitude());
            double lonDiff = Math.abs(location.getLongitude() - lastLocation.getLongitude());
            // Both differences must be under 0.04 degrees to count as unmoved, and a NaN
            // difference counts as moved. Example: saved latitude 40.00 against last sent 40.03
            // differs by 0.03. If longitude is also within 0.04, this is no location change.
            if (!(latDiff < 0.04) || !(lonDiff < 0.04)) {
                updateLoc = true;
            }
        } else if (location != null) {
            updateLoc = true;
        }
        String timezone = TimeZone.getDefault().getID();
        // With no move and no settings change since the last send (judged with the current
        // timezone), the call ends without a request.
        if (!updateLoc && !MoonSettings.hasSettingsChanged(context, timezone)) {
            System.err.println("Already up-to-date.");
            try {
                updateSemaphore.release();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return;
        }
        String oldRegId = PushRegistration.getOldRegistrationId(context);
        FormBody.Builder builder = new FormBody.Builder();
        // Each boolean preference is sent as "1" or "0".
        String fullMoon = MoonSettings.isFullMoon(context) ? "1" : "0";
        String newMoon = MoonSettings.isNewMoon(context) ? "1" : "0";
        String firstQuarter = MoonSettings.isFirstQuarter(context) ? "1" : "0";
        String lastQuarter = MoonSettings.isLastQuarter(context) ? "1" : "0";
        String supermoon = MoonSettings.isSupermoon(context) ? "1" : "0";
        String solstice = MoonSettings.isSolstice(context) ? "1" : "0";
        String equinox = MoonSettings.isEquinox(context) ? "1" : "0";
        String clock12 = MoonSettings.is12HourClock(context) ? "1" : "0";
        String moonRise = MoonSettings.isMoonriseNotified(context) ? "1" : "0";
        String moonSet = MoonSettings.isMoonsetNotified(context) ? "1" : "0";
        String sunRise = MoonSettings.isSunriseNotified(context) ? "1" : "0";
        String sunSet = MoonSettings.isSunsetNotified(context) ? "1" : "0";
        String lang = null;
        try {
            lang = context.getString(R.string.lang);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to "en" when the language string resource cannot be read.
        if (lang == null) {
            lang = "en";
        }
        builder = builder.add("pushID", regId).add("type", "pro").add("os", "android").add("timezone", timezone).add("fullMoon", fullMoon).add("newMoon", newMoon).add("first", firstQuarter).add("last", lastQuarter).add("supermoon", supermoon).add("sol", solstice).add("eq", equinox).add("is12HrClock", clock12).add("moonRise", moonRise).add("moonSet", moonSet).add("sunRise", sunRise).add("sunSet", sunSet).add("lang", lang).add("notificationVersion", "2");
        if (location != null) {
            // Unlike the weather request, these coordinates use String.valueOf, so full double
            // precision is sent.
            builder = builder.add("lat", String.valueOf(location.getLatitude())).add("long", String.valueOf(location.getLongitude()));
        }
        // oldID is added only when a previous registration ID is stored.
        if (oldRegId.length() > 0) {
            builder = builder.add("oldID", oldRegId);
        }
        // The settings and location are captured before sending. What is saved on success then
        // matches what was sent, even if settings change during the request.
        final Map settings = MoonSettings.buildSettingsMap(context, timezone);
        final Location sentLocation = location;
        new OkHttpClient()
                .newCall(new Request.Builder().url(urlStr)
                        .header("App-User-ID", UserIdentity.getAppUserId(context))
                        .header("App-Request-Time", String.valueOf(System.currentTimeMillis() / 1000))
                        .post(builder.build()).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e2) {
                        // A network failure on the primary host retries on the backup host with
                        // the permit still held. A failure there gives up and releases it.
                        if (!altHost) {
                            updateNotifications(context, true);
                        } else {
                            try {
                                updateSemaphore.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A body cut off mid-transfer counts as a failed answer.
                        String data = null;
                        try {
                            data = response.body().string();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        try {
                            response.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        if (data == null) {
                            data = "";
                        }
                        // Only a body of exactly "1" counts as accepted. The sent location and
                        // settings then become the baseline for the next change check.
                        if (data.equals("1")) {
                            LocationCache.saveLastSentLocation(context, sentLocation);
                            MoonSettings.saveLastSentSettings(context, settings);
                            System.err.println("Notifications updated.");
                            try {
                                updateSemaphore.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (!altHost) {
                            updateNotifications(context, true);
                        } else {
                            try {
                                updateSemaphore.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    public static boolean isAccessDenied() {
        return accessDenied;
    }

    /**
     * True when the latest weather attempt went to the backup host.
     */
    public static boolean isUsingAltHost() {
        return useAltHost;
    }
}
