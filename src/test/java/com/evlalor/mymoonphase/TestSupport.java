/*
 * Resets shared state that can outlive a single test, because class statics persist between tests.
 * startProcess first cancels timers still held by the previous test's screens and updater. It then
 * overwrites a fixed list of private statics by reflection, starts and empties ApiStandIn, and
 * finally runs the androidx start-up provider as the host would at launch. Tests call it before
 * building any activity. The other helpers read or write private fields and seed saved state.
 */
package com.evlalor.mymoonphase;

import android.content.Context;

import androidx.startup.InitializationProvider;

import com.evlalor.mymoonphase.controllers.MainActivity;
import com.evlalor.mymoonphase.models.CustomLocation;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;

import app.core.LifecycleNotifier;
import app.core.LocationCache;
import app.core.MoonWeatherUpdater;
import app.core.Onboarding;
import standin.api.ApiStandIn;

/**
 * What each test needs of the host and a fresh process: the start-up provider run, the app's
 * static state as at process start, and the API stand-in up and empty.
 */
public final class TestSupport {

    public static void startProcess() throws Exception {
        // The timers of the previous test's screens would end with its process: stop them.
        List<?> screens = (List<?>) get(LifecycleNotifier.class, "listeners");
        // A null list, as on the first start, iterates nothing.
        for (Object screen : screens == null ? List.of() : screens) {
            if (screen instanceof MainActivity) {
                Object fragment = ((MainActivity) screen).getSupportFragmentManager().findFragmentById(R.id.contentFrame);
                // A missing fragment or a timer never started is tolerated; get throws only when
                // the field itself does not exist.
                Timer timer = fragment == null ? null : (Timer) get(fragment, "refreshTimer");
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
        // Read before the statics table sets retryTimer to null; after that, a running timer could
        // no longer be reached to cancel it.
        Timer retry = (Timer) get(MoonWeatherUpdater.class, "retryTimer");
        if (retry != null) {
            retry.cancel();
        }
        // Each row gives a class name, a field name and the value that field should hold at
        // process start. Primitive fields take boxed values such as false, 0 and 0L, which
        // Field.set unwraps and widens as needed. A renamed or removed field makes Class.forName
        // or getDeclaredField throw, failing every test that calls this method.
        Object[][] statics = {
                {"app.core.AdManager", "instance", null},
                {"app.core.AppRater", "reviewFlowStarted", false},
                {"app.core.BillingManager", "instance", null},
                {"app.core.LifecycleNotifier", "listeners", null},
                {"app.core.LocationCache", "lastLocation", null},
                {"app.core.LocationCache", "activity", null},
                {"app.core.LocationCache", "fixCount", 0},
                {"app.core.LocationCache", "adLocationSet", false},
                {"app.core.LocationCache", "hasFix", false},
                {"app.core.LocationCache", "isAppVisible", false},
                {"app.core.MoonWeatherUpdater", "updateSemaphore", null},
                {"app.core.MoonWeatherUpdater", "minVersionDialogShown", false},
                {"app.core.MoonWeatherUpdater", "updateRecommended", false},
                {"app.core.MoonWeatherUpdater", "useAltHost", false},
                {"app.core.MoonWeatherUpdater", "accessDenied", false},
                {"app.core.Onboarding", "completedThisRun", false},
                {"app.core.PushRegistration", "appContext", null},
                {"app.core.ServerTimeSync", "serverTimestamp", 0L},
                {"app.core.ServerTimeSync", "clockOffset", 0L},
                {"app.core.WeatherCache", "weatherEntries", null},
                {"app.settings.MoonPhaseFragment", "consentShown", false},
                {"com.evlalor.mymoonphase.controllers.PermissionConsentActivity", "pendingNextStep", null},
                {"com.evlalor.mymoonphase.controllers.PermissionConsentActivity", "currentStep", null},
                {"app.core.MoonWeatherUpdater", "retryTimer", null},
                // Libraries' statics: Dexter's request state, the start-up library and WorkManager.
                {"com.karumi.dexter.Dexter", "instance", null},
                {"androidx.startup.AppInitializer", "sInstance", null},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null},
        };
        for (Object[] s : statics) {
            Field field = Class.forName((String) s[0]).getDeclaredField((String) s[1]);
            // setAccessible allows private fields to be written; static fields take a null
            // receiver.
            field.setAccessible(true);
            field.set(null, s[2]);
        }
        // ApiStandIn is started, then reset, so each test finds it running with none of the
        // previous test's data or recorded requests.
        ApiStandIn.start();
        ApiStandIn.reset();
        // What the host does at process start: run the manifest's start-up provider (WorkManager).
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evlalor.mymoonphase.androidx-startup");
    }

    /** Reads a private field of an app object, or a static one when the owner is a class. */
    public static Object get(Object owner, String name) {
        // A Class owner selects a static field of that class; any other object selects an instance
        // field of its runtime class. getDeclaredField searches only that exact class, so fields
        // declared in a superclass are not found.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown as AssertionError, so callers, including lambdas
            // passed to waitFor, need no checked exception handling.
            throw new AssertionError(e);
        }
    }

    /** Sets a private static field of an app class, for states no public call reaches. */
    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // Unlike get, this lets reflective exceptions propagate. Naming an instance field makes
        // set throw, because the receiver is null.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void skipOnboarding(Context context) {
        // Persists the onboarding mark through Onboarding. Tests call it after startProcess and
        // before building MainActivity.
        Onboarding.markComplete(context);
    }

    public static CustomLocation saveCustomLocation(Context context, String name, double lat, double lon, String zone) {
        // Builds the location from the given fields and saves it through
        // LocationCache.saveCustomLocation; the same object is returned for later comparisons.
        CustomLocation location = new CustomLocation();
        location.setName(name);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTimezone(zone);
        LocationCache.saveCustomLocation(context, location);
        return location;
    }
}
