/*
 * Drives MainActivity and the push service end to end against ApiStandIn. ApiStandIn serves the
 * weather and registration endpoints on a main and a backup host, and records each request as
 * host, a space, then path. Every test begins with start, which resets the process through
 * TestSupport. Asynchronous work is awaited with waitFor, which idles the main looper between
 * checks. After each test, settle waits until MoonWeatherUpdater's updateSemaphore has its single
 * permit back, so a registration still in flight cannot leak into the next test. Day-dependent
 * expectations use fixed-offset zones chosen so that the clock reads a known hour.
 */
package com.evlalor.mymoonphase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.mymoonphase.controllers.MainActivity;
import com.evlalor.mymoonphase.models.NotificationIntentService;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import app.core.LocationCache;
import app.core.MoonWeatherUpdater;
import app.core.PushRegistration;
import app.core.WeatherCache;
import standin.api.ApiStandIn;
import standin.api.ApiStandIn.Sample;

/** Issue 6 (viewing hint, backup host, minimum version) and issue 7 (push, location fix). */
@RunWith(RobolectricTestRunner.class)
public class WeatherAndPushTest {
    /**
     * The Paris coordinates are used both to seed weather and to save the custom location, so the
     * fetch asks for exactly the point that was seeded.
     */
    private static final double LAT = 48.8566, LON = 2.3522;
    private static final String WEATHER = "/app-apis/moon/weather.php", PUSH = "/app-apis/moon/notifications.php";
    /**
     * The notification channel id that the app must create and post messages to.
     */
    private static final String ALERTS = "com.example.mymoonphase.alerts";

    private final Application app = RuntimeEnvironment.getApplication();

    // --- issue 6: weather ---

    @Test
    public void viewingHintReadsTheDaysLowestAndAverageCloudCover() throws Exception {
        start(true);
        // At noon local time, the samples at 20:00, 22:00 and 23:00 all fall later on the same
        // local day.
        ZoneId zone = zoneAtHour(12);
        LocalDate today = LocalDate.now(zone);
        long clearest = epoch(today, 22, zone);
        // Cover values of 40, 0 and 20 give a lowest of 0 at 22:00 and an average of 20. The
        // expected text is the time2 variant carrying that hour, with "Paris, France" shortened to
        // "Paris".
        ApiStandIn.putWeather(LAT, LON, today.toString(),
                new Sample(epoch(today, 20, zone), 40), new Sample(clearest, 0), new Sample(epoch(today, 23, zone), 20));
        TestSupport.saveCustomLocation(app, "Paris, France", LAT, LON, zone.getId());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String expected = app.getString(R.string.moon_viewing_hint_time2, "Paris", time(clearest, zone));
        // The current hint is passed as the failure message, so a timeout shows what the screen
        // displayed instead.
        assertTrue(hint(activity), waitFor(() -> expected.equals(hint(activity))));
        assertTrue(ApiStandIn.requests().contains(ApiStandIn.MAIN + " " + WEATHER));
        // The cache's first entry must be dated today in the place's zone, not the device's.
        assertEquals(today.toString(), WeatherCache.getWeatherEntries().get(0).getDate());
    }

    @Test
    public void viewingHintTakesTheDayBeforeUntil2amAndTellsWhenThereIsNoForecast() throws Exception {
        start(true);
        ZoneId zone = zoneAtHour(1);
        LocalDate yesterday = LocalDate.now(zone).minusDays(1);
        long leastCloud = epoch(yesterday, 21, zone);
        // Only yesterday has data: cover 95 at 21:00 and 100 at 23:00. The least cloudy hour is
        // therefore 21:00, and the expected text is the hintx1 variant.
        ApiStandIn.putWeather(LAT, LON, yesterday.toString(),
                new Sample(leastCloud, 95), new Sample(epoch(yesterday, 23, zone), 100));
        TestSupport.saveCustomLocation(app, "Paris, France", LAT, LON, zone.getId());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // At 1 AM tonight is still yesterday's night.
        String overcast = app.getString(R.string.moon_viewing_hintx1, "Paris", time(leastCloud, zone));
        assertTrue(hint(activity), waitFor(() -> overcast.equals(hint(activity))));
        // Tomorrow has no forecast yet; two days ago is past.
        pickDay(activity, LocalDate.now(zone).plusDays(1), zone);
        assertEquals(app.getString(R.string.moon_phase_may_not_be_visible), hint(activity));
        pickDay(activity, LocalDate.now(zone).minusDays(2), zone);
        assertEquals(app.getString(R.string.moon_phase_not_available_past), hint(activity));
    }

    @Test
    public void backupHostAnswersWhenTheMainIsDownAndARetryWaitsWhenBothAre() throws Exception {
        start(true);
        ZoneId zone = zoneAtHour(12);
        LocalDate today = LocalDate.now(zone);
        ApiStandIn.putWeather(LAT, LON, today.toString(), new Sample(epoch(today, 22, zone), 0));
        TestSupport.saveCustomLocation(app, "Paris, France", LAT, LON, zone.getId());
        // With MAIN down, the first weather fetch must succeed on BACKUP and leave
        // MoonWeatherUpdater set to use the alternate host.
        ApiStandIn.setHostDown(ApiStandIn.MAIN, true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A single sample with cover 0 gives the time0 variant, which takes only the place name.
        String clear = app.getString(R.string.moon_viewing_hint_time0, "Paris");
        assertTrue(waitFor(() -> clear.equals(hint(controller.get()))));
        assertTrue(ApiStandIn.requests().contains(ApiStandIn.BACKUP + " " + WEATHER));
        assertTrue(MoonWeatherUpdater.isUsingAltHost());

        ApiStandIn.setHostDown(ApiStandIn.BACKUP, true);
        // Pause then resume starts another fetch; with both hosts down, the updater is expected to
        // set retryTimer.
        controller.pause().resume(); // the next fetch
        try {
            assertTrue(waitFor(() -> retryTimer() != null));
        } finally {
            // Cancelled even when the assertion fails, so the retry cannot fire during later
            // tests.
            if (retryTimer() != null) retryTimer().cancel();
        }
    }

    @Test
    public void minimumVersionAboveTheAppShowsTheUpdateDialogOnce() throws Exception {
        start(true);
        // One above the build's version code makes the running app older than the required
        // minimum.
        ApiStandIn.setMinimumVersion(BuildConfig.VERSION_CODE + 1);
        ApiStandIn.putWeather(LAT, LON, LocalDate.now().toString(), new Sample(System.currentTimeMillis() / 1000, 50));
        TestSupport.saveCustomLocation(app, "Paris, France", LAT, LON, "Europe/Paris");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.update_required), text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertEquals(app.getString(R.string.update_required_message), text(dialog.findViewById(android.R.id.message)));
        assertEquals(app.getString(R.string.update_required_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // A later answer asking the same shows no second dialog.
        Object firstWeather = WeatherCache.getWeatherEntries();
        controller.pause().resume();
        assertTrue(waitFor(() -> WeatherCache.getWeatherEntries() != firstWeather));
        ShadowLooper.idleMainLooper();
        // getShownDialogs counts every dialog shown in this test, so a count of 1 proves the
        // second answer opened none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The positive button must open the store listing for this app's package.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    // --- issue 7: push and location fix ---

    @Test
    public void startRegistersThePushTokenAndSendsSettingsZoneAndPlace() throws Exception {
        start(true);
        TestSupport.saveCustomLocation(app, "Paris, France", LAT, LON, "Europe/Paris");

        Robolectric.buildActivity(MainActivity.class).setup();

        // The alerts channel must exist once the activity has started.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(ALERTS));
        String token = PushRegistration.getRegistrationId(app);
        assertFalse(token.isEmpty());
        // Waiting for the permit as well ensures the registration call has fully finished before
        // its fields are read.
        assertTrue(waitFor(() -> ApiStandIn.registration(token) != null && permitFree()));
        Map<String, String> sent = ApiStandIn.registration(token);
        assertEquals(TimeZone.getDefault().getID(), sent.get("timezone"));
        // The defaults as sent are English, full-moon alerts on and new-moon alerts off.
        assertEquals("en", sent.get("lang"));
        assertEquals("1", sent.get("fullMoon"));
        assertEquals("0", sent.get("newMoon"));
        assertEquals(LAT, Double.parseDouble(sent.get("lat")), 1e-4);
        assertEquals(LON, Double.parseDouble(sent.get("long")), 1e-4);
        // The saved place is sent as lat and long and is also recorded as the last sent location.
        assertEquals(LAT, LocationCache.getLastSentLocation(app).getLatitude(), 1e-4);
    }

    @Test
    public void answersCutOffMidBodyFallBackToTheBackupHostAndFreeThePermit() throws Exception {
        start(true);
        TestSupport.saveCustomLocation(app, "Paris, France", LAT, LON, "Europe/Paris");
        // MAIN now cuts its answers off partway. Both the push registration and the weather fetch
        // must then be served by BACKUP, and the permit must come back despite the failed first
        // attempt.
        ApiStandIn.setHostCutsBodies(ApiStandIn.MAIN, true);

        Robolectric.buildActivity(MainActivity.class).setup();

        String token = PushRegistration.getRegistrationId(app);
        assertTrue(waitFor(() -> ApiStandIn.registration(token) != null && permitFree()));
        assertTrue(ApiStandIn.requests().contains(ApiStandIn.BACKUP + " " + PUSH));
        assertTrue(waitFor(() -> ApiStandIn.requests().contains(ApiStandIn.BACKUP + " " + WEATHER)));
    }

    @Test
    public void nextStartResendsOnlyWhenASettingTheZoneTheTokenOrThePlaceChanged() throws Exception {
        start(true);
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            TestSupport.saveCustomLocation(app, "Paris, France", LAT, LON, "Europe/Paris");
            // startAgain returns the cumulative count of PUSH requests, so the first start
            // contributes one.
            assertEquals(1, startAgain());
            assertEquals("nothing changed", 1, startAgain());

            // Turning on new-moon alerts is a changed setting: it adds one registration, which
            // carries newMoon 1.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_moon", true).commit();
            assertEquals("a setting", 2, startAgain());
            assertEquals("1", ApiStandIn.registration(PushRegistration.getRegistrationId(app)).get("newMoon"));

            TestSupport.saveCustomLocation(app, "Paris, France", LAT + 0.03, LON, "Europe/Paris");
            // Each move is measured from the last sent point: +0.03 latitude leaves the count at
            // 2, and +0.05 raises it to 3.
            assertEquals("place moved under 0.04", 2, startAgain());
            TestSupport.saveCustomLocation(app, "Paris, France", LAT + 0.05, LON, "Europe/Paris");
            assertEquals("place moved over 0.04", 3, startAgain());

            // The default zone is process-wide, which is why the finally block restores it.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals("zone", 4, startAgain());
            assertEquals("Asia/Tokyo", ApiStandIn.registration(PushRegistration.getRegistrationId(app)).get("timezone"));

            String oldToken = PushRegistration.getRegistrationId(app);
            // Clearing the messaging library's preferences makes the next start obtain a new
            // token. The resend must name the old token in oldID and replace, not add, the
            // registration, so only one remains.
            app.getSharedPreferences("com.google.firebase.messaging", 0).edit().clear().commit(); // token store cleared
            assertEquals("token", 5, startAgain());
            String newToken = PushRegistration.getRegistrationId(app);
            assertEquals(oldToken, ApiStandIn.registration(newToken).get("oldID"));
            assertEquals(1, ApiStandIn.registrations().size());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void pushMessageIsShownOnTheAlertsChannelAndOpensTheApp() throws Exception {
        // No activity is started here; only the push service is exercised.
        start(false);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "server").putExtra("message", "Full moon tonight"));

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(ALERTS, shown.getChannelId());
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Full moon tonight", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // send fires the notification's tap PendingIntent, so the next started activity must be
        // MainActivity.
        shown.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With notifications disabled, a second message must post nothing, leaving the count at 1.
        shadowOf(manager).setNotificationsEnabled(false);
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", "New moon tonight"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void refreshedTokenIsStoredAndSentInPlaceOfTheOldOne() throws Exception {
        start(false);
        // Each new token must replace the previous one: token-2's entry carries oldID token-1, and
        // token-1's entry is removed.
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        assertTrue(waitFor(() -> ApiStandIn.registration("token-1") != null && permitFree()));
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        assertTrue(waitFor(() -> ApiStandIn.registration("token-2") != null && permitFree()));

        assertEquals("token-2", PushRegistration.getRegistrationId(app));
        assertEquals("token-1", ApiStandIn.registration("token-2").get("oldID"));
        assertNull(ApiStandIn.registration("token-1"));
    }

    @Test
    public void startTakesOneFixSavesItAndFetchesItsWeather() throws Exception {
        start(true);
        // Granting location and notification permissions and providing a last known GPS fix let
        // the app locate without prompting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.3498);
        fix.setLongitude(-6.2603);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ZoneId zone = ZoneId.systemDefault();
        // Weather is seeded for both today and yesterday in the device zone, because which day is
        // read depends on the current hour.
        for (LocalDate day : Arrays.asList(LocalDate.now(zone), LocalDate.now(zone).minusDays(1))) {
            ApiStandIn.putWeather(53.3498, -6.2603, day.toString(), new Sample(epoch(day, 22, zone), 0));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With no custom place, the hint uses the generic variant, which names no city.
        String clear = app.getString(R.string.moon_viewing_hint_generic_time0);
        assertTrue(hint(activity), waitFor(() -> clear.equals(hint(activity))));
        Location saved = LocationCache.getSavedLocation(app);
        assertEquals(53.3498, saved.getLatitude(), 1e-4);
        assertEquals(-6.2603, saved.getLongitude(), 1e-4);
        // Exactly one weather request shows that the fix led to a single fetch.
        assertEquals(1, ApiStandIn.requests().stream().filter(r -> r.endsWith(WEATHER)).count());
    }

    @Test
    public void withoutTheGrantDexterAsksAndWithACustomLocationNothingIsAsked() throws Exception {
        start(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without a grant or a custom place, the app starts Dexter's activity; building it shows
        // which permissions were requested.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), asked.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, asked).setup().get();
        List<String> requested = Arrays.asList(shadowOf(dexter).getLastRequestedPermission().requestedPermissions);
        assertTrue(requested.toString(), requested.contains(Manifest.permission.ACCESS_COARSE_LOCATION));

        while (shadowOf(app).getNextStartedActivity() != null) ; // the system's permission screen
        // A second start with a custom place saved must start no activity at all.
        start(true);
        TestSupport.saveCustomLocation(app, "Paris, France", LAT, LON, "Europe/Paris");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** No notification update of this test may end in the next one. */
    @After
    public void settle() throws Exception {
        // Runs at least five rounds so late work can begin, then stops once the updater has no
        // semaphore or its permit is back. After at most 200 rounds of 50 ms, about 10 s, it
        // returns without failing.
        for (int i = 0; i < 200 && !(i >= 5 && (semaphore() == null || permitFree())); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    // --- helpers ---

    private void start(boolean onboarded) throws Exception {
        TestSupport.startProcess();
        // Onboarded tests mark onboarding complete before any activity is built.
        if (onboarded) TestSupport.skipOnboarding(app);
    }

    /** Up to 10 s, running the main looper, until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before each check so posted callbacks run, while background threads
        // progress during the sleep. On timeout it returns false rather than throwing, so callers
        // wrap it in assertTrue.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts the app again and waits for its notification update to end; the registrations sent so far. */
    private int startAgain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Counts every PUSH request since the last reset, so the result accumulates across calls
        // within one test.
        return (int) ApiStandIn.requests().stream().filter(r -> r.endsWith(PUSH)).count();
    }

    private static boolean permitFree() {
        // Free means exactly one available permit. A null semaphore counts as not free, so waits
        // keep polling until the updater has created one.
        return semaphore() != null && semaphore().availablePermits() == 1;
    }

    private static Semaphore semaphore() {
        return (Semaphore) TestSupport.get(MoonWeatherUpdater.class, "updateSemaphore");
    }

    private static Timer retryTimer() {
        return (Timer) TestSupport.get(MoonWeatherUpdater.class, "retryTimer");
    }

    /** Hands the intent to the push service as the system does. */
    private static void push(Intent intent) {
        // Each intent gets a newly created service that receives one start command, with flags 0
        // and start id 1.
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    /** Taps the day in the main screen's strip. */
    private static void pickDay(MainActivity activity, LocalDate day, ZoneId zone) {
        SimpleDateFormat label = new SimpleDateFormat("MMM d", Locale.getDefault());
        label.setTimeZone(TimeZone.getTimeZone(zone));
        // The label is formatted at noon in the place's zone so the date shown is the given day
        // there, in the device locale's month-day form.
        String wanted = label.format(Date.from(day.atTime(12, 0).atZone(zone).toInstant()));
        RecyclerView strip = activity.findViewById(R.id.day_list);
        // Only children currently laid out by the RecyclerView are searched, so a day scrolled off
        // the strip ends in the AssertionError below.
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (wanted.equals(text(strip.getChildAt(i).findViewById(R.id.dateValue)))) {
                strip.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + wanted + " in the day strip");
    }

    private static String hint(MainActivity activity) {
        return text(activity.findViewById(R.id.hint_text));
    }

    private static String text(Object view) {
        // A missing view makes getText throw a NullPointerException.
        return ((TextView) view).getText().toString();
    }

    /** A fixed-offset zone whose clock now shows the given hour. */
    private static ZoneId zoneAtHour(int hour) {
        // The offset, in the range −12 to 11, is the hour wanted minus the current UTC hour,
        // wrapped. Example: wanted 12 at 20:00 UTC gives floorMod(12 − 20 + 12, 24) − 12 = 4 − 12
        // = −8, that is UTC−8, where the clock reads 12:00.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // Etc zone names invert the sign, so an offset of −8 hours becomes Etc/GMT+8; an offset of
        // zero is written without a sign.
        return ZoneId.of(offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
    }

    private static long epoch(LocalDate day, int hour, ZoneId zone) {
        // Returns epoch seconds for that local hour in the zone, the unit Sample is given.
        return day.atTime(hour, 0).atZone(zone).toEpochSecond();
    }

    /** The time as the main screen writes it. */
    private static String time(long epochSeconds, ZoneId zone) {
        // Uses SHORT style in the default locale, rendered in the given zone; epoch seconds are
        // scaled to milliseconds for Date.
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(epochSeconds * 1000));
    }
}
