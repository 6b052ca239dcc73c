/*
 * Robolectric tests drive the settings screen from start to finish. Each test builds MainActivity
 * or SettingsActivity, finds the SettingsFragment hosted at android.R.id.content, clicks its
 * preference rows, and checks the stored settings, the started intents, the dialogs shown or the
 * billing callbacks. Before each test, setUp starts the process through TestSupport, skips
 * onboarding and saves London as the custom location, so screens and payloads see a known place.
 * Started activities are read one at a time from the application's shadow queue through next(),
 * and a null from it means nothing was started. waitFor polls for results that finish off the main
 * looper, such as the registration ApiStandIn records.
 */
package com.evlalor.mymoonphase.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.TwoStatePreference;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.TestSupport;
import com.evlalor.mymoonphase.models.WeatherDay;
import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import app.core.BillingManager;
import app.core.MoonSettings;
import app.core.MoonWeatherUpdater;
import app.core.PushRegistration;
import app.core.WeatherCache;
import app.settings.SettingsFragment;
import standin.api.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The application from RuntimeEnvironment, set again before every test; next() and
     * openFromMenu read its queue of started activities.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startProcess();
        app = RuntimeEnvironment.getApplication();
        TestSupport.skipOnboarding(app);
        // This fixed place is what the support payload later reports as customLocationName, and it
        // gives the distance text a location to measure from.
        TestSupport.saveCustomLocation(app, "London", 51.5074, -0.1278, "Europe/London");
    }

    @Test
    public void togglesAndUnitAreStoredShownOnMainScreenAndSentWithNextUpdate() throws Exception {
        // setup() runs create, start and resume, so the main screen's update, distance text and
        // menu are live before settings is opened.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // hasSettingsChanged compares against this zone, and the same value is passed at every
        // check below.
        String zone = TimeZone.getDefault().getID();
        // The app's own notification update stores what it sent as the last-sent state.
        waitFor(() -> ApiStandIn.registrations().size() == 1 && !MoonSettings.hasSettingsChanged(app, zone));
        // Kilometres is the default unit. The same TextView reference is read again after
        // restart(), so the view must survive the restart.
        TextView distance = main.get().findViewById(R.id.distance_text);
        assertTrue(distance.getText().toString(), distance.getText().toString().endsWith(" km"));

        SettingsActivity settings = openFromMenu(main);
        SettingsFragment fragment = fragment(settings);
        String[] on = {"full_moon", "supermoon"};
        String[] off = {"new_moon", "first_quarter", "last_quarter", "sol", "eq",
                "notification_moonrise", "notification_moonset", "notification_sunrise", "notification_sunset"};
        // These are the defaults as the fragment shows them: only full moon and supermoon start
        // checked.
        for (String key : on) assertTrue(key, ((TwoStatePreference) fragment.findPreference(key)).isChecked());
        for (String key : off) assertFalse(key, ((TwoStatePreference) fragment.findPreference(key)).isChecked());

        // performClick on a TwoStatePreference flips and stores it at once. MoonSettings then
        // reads new moon on and full moon off, and the state now differs from the last-sent one.
        fragment.findPreference("new_moon").performClick();
        fragment.findPreference("full_moon").performClick();
        assertTrue(MoonSettings.isNewMoon(app));
        assertFalse(MoonSettings.isFullMoon(app));
        assertTrue(MoonSettings.hasSettingsChanged(app, zone));

        // The unit row opens its list dialog; the user picks "Miles".
        ListPreference unit = fragment.findPreference("unit_of_measure");
        unit.performClick();
        // The list dialog is posted, so the looper must idle before ShadowDialog can return it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("Miles", list.getAdapter().getItem(1).toString());
        // Index 1 is both the adapter position and the id. The stored value becomes lower-case
        // "miles" while the summary shows the entry label "Miles".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("miles", MoonSettings.getUnitOfMeasure(app));
        assertEquals("Miles", unit.getSummary().toString());

        shadowOf(settings).clickMenuItem(android.R.id.home);
        // restart().resume() brings the main screen back as if returning from settings. The checks
        // below expect this to redraw in miles and to send a new update with the changed toggles.
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        // The pattern accepts digits, grouping separators, decimal points and no-break spaces
        // before " mi", so locale formatting such as "1,234.5 mi" still matches.
        assertTrue(distance.getText().toString(), distance.getText().toString().matches("[\\d,.\u00a0]+ mi"));
        String pushId = PushRegistration.getRegistrationId(app);
        // Registration values are the strings "1" and "0". waitFor is needed because the update
        // completes off the main thread.
        waitFor(() -> "1".equals(ApiStandIn.registration(pushId).get("newMoon")));
        Map<String, String> sent = ApiStandIn.registration(pushId);
        assertEquals("0", sent.get("fullMoon"));
        // Once the update is sent, the last-sent state matches the stored settings again, so
        // hasSettingsChanged returns false.
        waitFor(() -> !MoonSettings.hasSettingsChanged(app, zone));
    }

    @Test
    public void supportReportOpensWebPageOrEmailOrAccessDeniedDialog() throws Exception {
        // Built without MainActivity, so the report row runs with only the state from setUp.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = fragment(settings);

        fragment.findPreference("report_send").performClick();
        // In the default case the report opens a web page. Its p parameter holds Base64 of a UTF-8
        // JSON object describing the current settings.
        Uri page = next().getData();
        assertTrue(page.toString(), page.toString().startsWith("https://www.appmaker.example/faqs/support/session.php?p="));
        JSONObject payload = new JSONObject(new String(Base64.decode(page.getQueryParameter("p"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("11", payload.getString("appID"));
        assertEquals("London", payload.getString("customLocationName"));
        assertEquals("km", payload.getString("unitOfMeasure"));
        assertTrue(payload.getBoolean("fullMoon"));
        // This matches useAltHost still being false at this point.
        assertFalse(payload.getBoolean("usingBackupServer"));

        // The static flag stays set for the rest of this test, so the three report cases must run
        // in this order.
        TestSupport.setStatic(MoonWeatherUpdater.class, "useAltHost", true);
        fragment.findPreference("report_send").performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent sits inside a chooser as EXTRA_INTENT. The mailto: selector narrows the
        // choice to mail handlers, while ACTION_SEND carries the text.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@appmaker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Main: Disconnected"));
        assertEquals("mailto:", mail.getSelector().getDataString());

        // With accessDenied also set, no activity starts. A dialog that cannot be cancelled is
        // shown instead, and its positive button opens this package's store page.
        TestSupport.setStatic(MoonWeatherUpdater.class, "accessDenied", true);
        fragment.findPreference("report_send").performClick();
        assertNull(next());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(settings.getString(R.string.cannot_access_mp_email_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + settings.getPackageName(), next().getDataString());
    }

    @Test
    public void linkRowsStartTheirIntentsAndRateShowsOnlyWhenNotDeferred() throws Exception {
        // This activity is built before any rating data is stored, so the fragment leaves out the
        // rate row.
        SettingsActivity deferred = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(fragment(deferred).findPreference("rate_app"));

        // Five launches, the first five days ago, and weather data: the rate row is offered.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 5)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 5 * 86400000L).commit();
        ArrayList<WeatherDay> days = new ArrayList<>();
        days.add(new WeatherDay(new JSONObject("{\"date\":\"2024-06-13\",\"times\":[]}")));
        WeatherCache.setWeatherEntries(days);
        // A new activity is needed because the launch count, first-launch date and weather entries
        // must be in place when the fragment is created.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = fragment(settings);

        fragment.findPreference("rate_app").performClick();
        // Rate points at the pro package id, not at settings.getPackageName() as the access-denied
        // dialog does.
        assertEquals("market://details?id=com.appmaker.mymoonphasepro", next().getDataString());

        fragment.findPreference("share_app").performClick();
        // Share also goes through a chooser, and the real send intent is its EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://share.appmaker.example"));

        fragment.findPreference("privacy_policy").performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), next().getComponent().getClassName());

        fragment.findPreference("view_faq").performClick();
        assertEquals("https://www.appmaker.example/faqs/apps/overview.php?app=11", next().getDataString());

        fragment.findPreference("more_apps").performClick();
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", next().getDataString());

        fragment.findPreference("report_notifications").performClick();
        Intent help = next();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Only the prefix is checked because the manufacturer value depends on the device.
        assertTrue(help.getDataString().startsWith("https://appmaker.example/faqs/android-notifications/index.php?app=11&v=p&type=n&manufacturer="));
    }

    @Test
    public void notificationRowOpensTheAlertsChannelThatTheAppCreated() throws Exception {
        // Built through MainActivity so the notification channel the settings row links to has
        // already been created by the app.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = openFromMenu(main);

        fragment(settings).findPreference("notification_redirect").performClick();
        Intent intent = next();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(settings.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        String channelId = intent.getStringExtra(Settings.EXTRA_CHANNEL_ID);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for an unknown id, so this ties the settings link to
        // a channel that was actually registered.
        assertNotNull("no channel " + channelId, manager.getNotificationChannel(channelId));
    }

    @Test
    public void tipOpensDialogAndPurchaseIsGrantedOnlyWhenTheStoreReportsItOwned() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = fragment(settings);
        // One-element arrays let the anonymous listener count callbacks, because inner classes can
        // only capture effectively final locals.
        int[] owned = new int[1];
        int[] errors = new int[1];

        // The first tip runs before any listener is set, so whatever it reports is not counted.
        tip(settings, fragment);
        BillingManager.getInstance(settings, "mmp_donation_main").setListener(new BillingManager.BillingListener() {
            @Override public void onSkuOwned() { owned[0]++; }
            @Override public void onBillingError() { errors[0]++; }
        });

        // With nothing owned, the store's answer reaches the listener as one error and no grant.
        tip(settings, fragment);
        assertEquals(0, owned[0]);
        assertEquals(1, errors[0]);

        // After this, BillingClient reports the product as owned, so the third tip grants it and
        // adds no error.
        BillingClient.setOwnedForTest("mmp_donation_main");
        tip(settings, fragment);
        assertEquals(1, owned[0]);
        assertEquals(1, errors[0]);
    }

    @Test
    public void proRowsStayRemovedAndUpClosesTheScreen() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = fragment(settings);
        // The coffee2 and *_free rows are removed, while the rows they pair with stay.
        for (String key : new String[]{"buy_us_a_coffee2", "notification_moon_riseset_free", "notification_sun_riseset_free"}) {
            assertNull(key, fragment.findPreference(key));
        }
        assertNotNull(fragment.findPreference("notification_moonrise"));
        assertNotNull(fragment.findPreference("buy_us_a_coffee"));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Up finishes the activity directly, and isFinishing is true without driving the lifecycle
        // any further.
        assertTrue(settings.isFinishing());
    }

    /** Taps the tip row, checks its dialog and taps Tip, then lets the store's answers arrive. */
    private static void tip(SettingsActivity settings, SettingsFragment fragment) {
        fragment.findPreference("buy_us_a_coffee").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.optional_tip_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only the presence of the cancel button is checked; it is never pressed.
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the store answers posted to the main looper before the caller checks its
        // counters.
        ShadowLooper.idleMainLooper();
    }

    /** The user taps Settings in the main menu; the started screen is brought up in its place. */
    private SettingsActivity openFromMenu(ActivityController<MainActivity> main) {
        // Clearing first makes next() return the intent from this click, not one left over from
        // earlier starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = next();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pause, build, then stop follows the order in which one activity starts over another, so
        // MainActivity's callbacks run in that sequence. Passing the captured intent keeps
        // whatever MainActivity put on it.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        main.stop();
        return settings;
    }

    private static SettingsFragment fragment(SettingsActivity settings) {
        // The fragment is the one attached at the content view's id, so the cast fails if
        // something else is placed there.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Intent next() {
        // Takes the oldest started intent off the queue; returns null when none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs up to 200 rounds 50 ms apart, about 10 seconds, before failing. Each round idles the
     * main looper so posted callbacks run, then checks the condition before sleeping.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
