/*
 * Stores the device's last fix and a user-chosen custom location in one private SharedPreferences
 * file and in static fields, and drives location permission prompts and one-shot fixes.
 * requestLocation either takes a fix at once, when onboarding finished in this run and a location
 * permission is already held, or asks for permissions through Dexter and takes a fix once fine or
 * coarse is granted. Each fix updates lastLocation, the saved coordinates and AdManager, then
 * notifies listeners on the UI thread. The readers return null when stored coordinates are absent
 * or out of range. saveLocation relies on the activity stored by requestLocation, so
 * requestLocation must run first.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import com.evlalor.mymoonphase.models.CustomLocation;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class LocationCache {
    /**
     * Public so other code can open the same preferences file.
     */
    public static String prefsName = "locationCache";
    /**
     * Memory only: null until a fix arrives in this process; getSavedLocation returns the
     * persisted copy.
     */
    private static Location lastLocation = null;
    private static Activity activity;
    /**
     * Reset to 0 on every fix; nothing in this class increments it.
     */
    public static int fixCount = 0;
    /**
     * Makes AdManager.setLocation run once per process, while updateLocation runs on every fix.
     */
    private static boolean adLocationSet = false;
    private static boolean hasFix = false;
    public static boolean locationEnabled = true;
    public static boolean isAppVisible = false;

    /**
     * Returns the custom location from preferences, or null when none is stored. On the first call
     * it also tries once to move an older serialized CustomLocation file into preferences.
     */
    public static CustomLocation getCustomLocation(Context c) {
        SharedPreferences sp = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // migrate from old file format if necessary
        try {
            if (!sp.getBoolean("hasMigratedCustom", false)) {
                // The flag is committed before the old file is read, so a missing or unreadable
                // file is tried only once; the empty catch below absorbs that failure.
                sp.edit().putBoolean("hasMigratedCustom", true).commit();
                CustomLocation cl;
                try (FileInputStream fis = c.openFileInput("CustomLocation");
                     ObjectInputStream ois = new ObjectInputStream(fis)) {
                    cl = (CustomLocation) ois.readObject();
                }
                // A zero in either coordinate counts as no location, matching the zeros
                // saveCustomLocation writes when clearing; e.g. latitude 51.5 with longitude 0.0
                // is rejected.
                if (cl.getLatitude() >= -90 && cl.getLatitude() <= 90 && cl.getLongitude() >= -180 && cl.getLongitude() <= 180 && cl.getLatitude() != 0 && cl.getLongitude() != 0) {
                    // latitude/longitude valid
                    try {
                        saveCustomLocation(c, cl);
                        System.err.println("Migrated custom location.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }

        // The -999 default lies outside both ranges, so a missing key makes the check below fail
        // and the method return null.
        float lat = sp.getFloat("customLatitude", -999);
        float lon = sp.getFloat("customLongitude", -999);
        String name = sp.getString("customName", "");
        String timezone = sp.getString("timezone", "");

        if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180 && lat != 0 && lon != 0) {
            // latitude/longitude valid
            CustomLocation cl = new CustomLocation();
            cl.setName(name);
            cl.setLatitude(lat);
            cl.setLongitude(lon);
            cl.setTimezone(timezone);

            return cl;
        }

        return null;
    }

    /**
     * Unlike the custom location, zero coordinates pass here; only the -999 default for a missing
     * key is rejected, e.g. a fix stored at 0.0, 0.0 is returned.
     */
    public static Location getSavedLocation(Context c) {
        SharedPreferences sp = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        float lat = sp.getFloat("locationLatitude", -999);
        float lon = sp.getFloat("locationLongitude", -999);
        if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
            // latitude/longitude valid
            Location l = new Location("");
            l.setLatitude(lat);
            l.setLongitude(lon);
            return l;
        }
        return null;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Reads the pair written only by saveLastSentLocation, with the same -999 default and range
     * check.
     */
    public static Location getLastSentLocation(Context c) {
        SharedPreferences sp = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        float lat = sp.getFloat("locationLastSentLatitude", -999);
        float lon = sp.getFloat("locationLastSentLongitude", -999);
        if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
            // latitude/longitude valid
            Location l = new Location("");
            l.setLatitude(lat);
            l.setLongitude(lon);
            return l;
        }
        return null;
    }

    /**
     * Stores the activity before any early return, so saveLocation and the fix callbacks below can
     * use it.
     */
    public static void requestLocation(Activity a) {
        activity = a;

        if (!Onboarding.isComplete(a)) {
            // onboarding not complete > don't request any permission
            return;
        }

        // When onboarding finished during this run, no prompt is shown; a fix is taken only if
        // fine or coarse permission is already granted, and nothing happens otherwise.
        if (Onboarding.isCompletedThisRun()) {
            boolean isGrantedFine = ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED;
            boolean isGrantedCoarse = ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED;

            if (isGrantedFine || isGrantedCoarse) {
                // permission(s) granted > request one time fix
                try {
                    // One fix with LAZY settings through Google Play Services with fallback; the
                    // callback stores, saves and shares the location, then stops updates.
                    SmartLocation.with(a).location(new LocationGooglePlayServicesWithFallbackProvider(a)).oneFix().config(LocationParams.LAZY).start((Location location) -> {
                        lastLocation = location;

                        saveLocation(location);

                        if (!hasFix) {
                            hasFix = true;

                        }
                        // Uses the static activity, which a later requestLocation call may have
                        // replaced.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LifecycleNotifier.dispatchLocationUpdated();
                            }
                        });

                        if (!adLocationSet) {
                            AdManager.getInstance(a).setLocation(a, location);
                            adLocationSet = true;
                        }

                        AdManager.getInstance(a).updateLocation(a, location);
                        fixCount = 0;
                        SmartLocation.with(a).location().stop();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // On Android 12+ coarse is always requested, and fine only when coarse is denied or
            // fine is already granted; e.g. coarse granted with fine denied asks for coarse alone.
            // Below 12, fine is requested, with coarse added on Android 11.
            ArrayList<String> list = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // android 12 and up
                list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED || (ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // coarse permission DENIED or fine permission ALREADY GRANTED > request fine location
                    list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            } else {
                // < android 12
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
            try {
                // With both location permissions denied and a custom location saved, the method
                // returns before asking anything, notification permission included.
                if (ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    // permission DENIED
                    CustomLocation cl = getCustomLocation(a);
                    if (cl != null) {
                        // custom location exists > don't request any permission
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On Android 13+ notification permission joins the same request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                list.add(Manifest.permission.POST_NOTIFICATIONS);
            }

            try {
                Dexter.withContext(a).withPermissions(list).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        try {
                            // Recorded as asked whatever the user answered.
                            MoonSettings.markLocationPermissionAsked(a);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        boolean isGranted = false;
                        // Only a fine or coarse grant counts; a notification grant alone takes no
                        // fix.
                        if (report.getGrantedPermissionResponses().size() > 0) {
                            for (PermissionGrantedResponse r : report.getGrantedPermissionResponses()) {
                                if (r.getPermissionName().equals(Manifest.permission.ACCESS_FINE_LOCATION) || r.getPermissionName().equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                    isGranted = true;
                                }
                            }
                        }
                        if (isGranted) {
                            try {
                                SmartLocation.with(a).location(new LocationGooglePlayServicesWithFallbackProvider(a)).oneFix().config(LocationParams.LAZY).start((Location location) -> {
                                    lastLocation = location;

                                    saveLocation(location);

                                    if (!hasFix) {
                                        hasFix = true;

                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LifecycleNotifier.dispatchLocationUpdated();
                                        }
                                    });

                                    if (!adLocationSet) {
                                        AdManager.getInstance(a).setLocation(a, location);
                                        adLocationSet = true;
                                    }

                                    AdManager.getInstance(a).updateLocation(a, location);
                                    fixCount = 0;
                                    SmartLocation.with(a).location().stop();
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request without showing any rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null location clears the entry by writing zero coordinates and empty strings, which
     * getCustomLocation then reads as no location. A null name or timezone is replaced with an
     * empty string on the passed object itself before saving. Coordinates are stored as float,
     * keeping about seven significant digits.
     */
    public static void saveCustomLocation(Context c, CustomLocation l) {
        SharedPreferences sp = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        if (l != null) {
            e.putFloat("customLatitude", (float) l.getLatitude());
            e.putFloat("customLongitude", (float) l.getLongitude());
            if (l.getName() == null) {
                l.setName("");
            }
            if (l.getTimezone() == null) {
                l.setTimezone("");
            }
            e.putString("customName", l.getName());
            e.putString("timezone", l.getTimezone());
        } else {
            e.putFloat("customLatitude", 0);
            e.putFloat("customLongitude", 0);
            e.putString("customName", "");
            e.putString("timezone", "");
        }
        // commit writes synchronously, so the values are readable as soon as this returns, which
        // the migration step in getCustomLocation depends on.
        e.commit();
    }

    /**
     * A null location is ignored and leaves the stored pair unchanged.
     */
    public static void saveLastSentLocation(Context c, Location l) {
        if (l == null) {
            return;
        }
        SharedPreferences sp = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putFloat("locationLastSentLatitude", (float) l.getLatitude());
        e.putFloat("locationLastSentLongitude", (float) l.getLongitude());
        e.commit();
    }

    /**
     * Reads preferences through the static activity, so requestLocation must have run. After
     * saving, a weather fetch starts only when no custom location is set.
     */
    public static void saveLocation(Location l) {
        if (l == null) {
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences(LocationCache.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putFloat("locationLatitude", (float) l.getLatitude());
        e.putFloat("locationLongitude", (float) l.getLongitude());
        e.commit();

        CustomLocation cl = getCustomLocation(activity);
        if (cl == null) {
            MoonWeatherUpdater.fetchWeatherForLocation(activity);
        }
    }
}
