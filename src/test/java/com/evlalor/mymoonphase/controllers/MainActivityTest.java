/*
 * Drives MainActivity under Robolectric to check the main moon screen: launched values, the 56-day
 * strip, the date picker, the menus, first-run onboarding and restoring wiped preferences from a
 * backup. Each test either saves a custom location through TestSupport or leaves it out, then
 * calls launch. launch builds, lays out and idles the activity so that view holders and fragments
 * exist before assertions read them. Expected values are recomputed through MoonManager for the
 * same date instead of being written out, except where a test types a fixed date into the picker.
 * The results of menu actions are read back through the application shadow, which hands out
 * started activities one at a time in order.
 */
package com.evlalor.mymoonphase.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import org.robolectric.RuntimeEnvironment;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.TestSupport;
import com.evlalor.mymoonphase.managers.MoonManager;
import com.evlalor.mymoonphase.models.MoonEvent;
import com.evlalor.mymoonphase.models.MoonPhase;
import com.evlalor.mymoonphase.views.LineGraph;
import com.evlalor.mymoonphase.views.MoonCalendarDecorator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.core.LocationCache;
import app.core.Onboarding;
import app.core.WeatherIcons;
import app.core.WeatherCache;
import app.settings.MoonPhaseFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one starts from TestSupport's process setup with onboarding
     * marked done. Without skipOnboarding, the first launch would start the consent screen, as
     * firstRunOpensTheConsentScreenOnceUnlessLocationWasGranted shows.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startProcess();
        TestSupport.skipOnboarding(app);
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, but Robolectric
        // does not lay views out by itself. The decor view is therefore measured and laid out by
        // hand at 1080 by 2200 pixels; otherwise the RecyclerViews bind no children and
        // findViewHolderForAdapterPosition or getChildAt return null.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        // Runs work posted to the main looper during setup and layout, so the returned activity
        // shows settled values.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Reads a view's current text. It throws ClassCastException if the id belongs to a view that
     * is not a TextView, and NullPointerException if the id is not in the current layout.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTodaysMoonForTheCustomLocation() {
        TestSupport.saveCustomLocation(app, "Sydney, Australia", -33.8688, 151.2093, "Australia/Sydney");
        MainActivity activity = launch();

        // Computed for the current instant just after launch, so the test relies on the phase, age
        // and rounded illumination not changing between the activity's computation and this one.
        MoonPhase expected = MoonManager.getMoonPhaseWithDate(app, new Date());
        // The moon image is identified by its view tag, which must equal the temperature icon
        // chosen for the moon's age.
        assertEquals(WeatherIcons.getTemperatureIcon(app, expected.getAge()), ((View) activity.findViewById(R.id.moon_image)).getTag());
        String phase = text(activity, R.id.phase_text);
        // Builds the string resource suffix: a super moon gives super_moon when the phase is FULL
        // and super_new otherwise. Any other phase uses its enum name in lower case, so FULL gives
        // moon_phase_full.
        String name = expected.isSuperMoon()
                ? (expected.getPhase() == MoonEvent.MoonPhaseLabel.FULL ? "super_moon" : "super_new")
                : expected.getPhase().name().toLowerCase(Locale.ROOT);
        // Illumination of 0.995 or more is shown as 100 outright. Below that it rounds to the
        // nearest percent, e.g. 0.734 gives Math.round(73.4) = 73, and the line reads "<phase>
        // (73%)".
        long lit = expected.getIllumination() >= 0.995 ? 100 : Math.round(expected.getIllumination() * 100);
        assertEquals(app.getString(app.getResources().getIdentifier("moon_phase_" + name, "string", app.getPackageName()))
                + " (" + lit + "%)", phase);
        // Only formats are checked because distance and sky position change by the second:
        // comma-grouped digits in km, an azimuth in degrees followed by one of eight compass
        // points, and an altitude that may be negative when the moon is below the horizon.
        assertTrue(text(activity, R.id.distance_text).matches("[0-9,]+ km"));
        assertTrue(text(activity, R.id.az_text).matches("[0-9.]+° (N|NE|E|SE|S|SW|W|NW)"));
        assertTrue(text(activity, R.id.alt_text).matches("-?[0-9.]+°"));
        // With a location set, rise/set and twilight each span two lines; without one, rise/set is
        // empty (see the next test).
        assertTrue(text(activity, R.id.rise_set_text).contains("\n"));
        assertTrue(text(activity, R.id.twilight_text).contains("\n"));

        // The 56-day strip is centred on today in the location's zone.
        RecyclerView days = activity.findViewById(R.id.day_list);
        assertEquals(56, days.getAdapter().getItemCount());
        SimpleDateFormat day = new SimpleDateFormat("MMM d", Locale.ENGLISH);
        // Formatting both dates in the location's zone compares calendar days in Sydney, so the
        // check holds even when the JVM's default zone is on a different day.
        day.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
        MoonPhaseFragment fragment = (MoonPhaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        assertEquals(day.format(new Date()), day.format(fragment.selectedDate));
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.event_list)).getAdapter().getItemCount());
    }

    @Test
    public void withoutAPlaceTheValuesThatNeedOneFallBack() {
        // No custom location is saved here, so values that need a place show "-" or nothing. The
        // phase line needs only the date and still ends with its percentage.
        MainActivity activity = launch();
        assertEquals("-", text(activity, R.id.distance_text));
        assertEquals("-", text(activity, R.id.zodiac_text));
        assertEquals("", text(activity, R.id.rise_set_text));
        assertTrue(text(activity, R.id.phase_text).endsWith("%)"));
    }

    @Test
    public void tappingADayShowsThatDay() {
        TestSupport.saveCustomLocation(app, "London", 51.5074, -0.1278, "Europe/London");
        MainActivity activity = launch();
        RecyclerView days = activity.findViewById(R.id.day_list);
        // Scrolling makes position 40 bound, and idling lets the scroll's layout run, so
        // findViewHolderForAdapterPosition returns a holder instead of null.
        days.scrollToPosition(40);
        ShadowLooper.idleMainLooper();
        days.findViewHolderForAdapterPosition(40).itemView.performClick();

        // Picking a day other than today switches the header to "Date" over "Custom Date".
        assertEquals("Date", text(activity, R.id.main_frag_title));
        assertEquals("Custom Date", text(activity, R.id.main_frag_sub_title));
        MoonPhaseFragment fragment = (MoonPhaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        MoonPhase expected = MoonManager.getMoonPhaseWithDate(app, fragment.selectedDate);
        // The age is shown with one decimal in the default locale, e.g. an age of 12.345 reads
        // "12.3 days old".
        assertEquals(String.format(Locale.getDefault(), "%.1f days old", expected.getAge()), text(activity, R.id.illumination_text));
    }

    @Test
    public void graphLabelsShowAgainWhenPhasesFollowAnEmptyGraph() {
        TestSupport.saveCustomLocation(app, "London", 51.5074, -0.1278, "Europe/London");
        MainActivity activity = launch();
        LineGraph graph = activity.findViewById(R.id.moon_graph);
        // A graph holding only one series with no points hides its axis labels. This empty state
        // is what the click below must recover from.
        ArrayList<LineGraph.Series> empty = new ArrayList<>();
        empty.add(new LineGraph.Series(-1, new ArrayList<>(), false));
        graph.setData("%", empty);
        assertEquals(View.GONE, graph.findViewById(R.id.firstLabel).getVisibility());

        ((RecyclerView) activity.findViewById(R.id.day_list)).getChildAt(1).performClick();
        // The click on the strip's second bound child selects another day, which must refill the
        // graph and show all four labels again.
        for (int id : new int[] {R.id.firstLabel, R.id.secondLabel, R.id.thirdLabel, R.id.fourthLabel}) {
            assertEquals(View.VISIBLE, graph.findViewById(id).getVisibility());
        }
    }

    @Test
    public void datePickerOpensOnTheShownDayAndMovesTheScreenToThePick() {
        // Far east of UTC, the location's day and the UTC day differ for part of every day.
        TestSupport.saveCustomLocation(app, "Kiritimati", 1.87, -157.4, "Pacific/Kiritimati");
        MainActivity activity = launch();
        // The menu handler is called directly with a RoboMenuItem, so no toolbar menu has to be
        // inflated or tapped.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pick_date));
        ShadowLooper.idleMainLooper();
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) activity.getSupportFragmentManager().findFragmentByTag("DatePicker");
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat zoneDay = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        zoneDay.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
        // MaterialDatePicker selections are UTC-midnight milliseconds, so formatting the selection
        // in UTC yields the picker's day. That day must equal today in Kiritimati (UTC+14): at
        // 12:00 UTC on one day, Kiritimati is already on the next.
        assertEquals(zoneDay.format(new Date()), utcDay.format(new Date((Long) picker.getSelection())));

        // Typed as a user would in the picker's text input, then confirmed.
        View dialog = picker.getDialog().getWindow().getDecorView();
        // The header toggle switches the picker from calendar to text input, which creates the
        // EditText that findEditText looks up next.
        dialog.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        ShadowLooper.idleMainLooper();
        EditText input = findEditText(dialog);
        input.setText("12/24/2026");
        // Idling after typing lets the picker parse the text into its selection before confirm is
        // clicked.
        ShadowLooper.idleMainLooper();
        dialog.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();

        MoonPhaseFragment fragment = (MoonPhaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        zoneDay.applyPattern("yyyy-MM-dd HH:mm");
        // The picked day becomes todayDate at midnight in the location's zone, not in UTC.
        // Formatting with hours and minutes in that zone shows the time part is 00:00.
        assertEquals("2026-12-24 00:00", zoneDay.format(fragment.todayDate));
        assertEquals("Date", text(activity, R.id.main_frag_title));
        // The full moon of 24 December 2026 is the year's closest.
        assertTrue(text(activity, R.id.phase_text).startsWith("Super Full Moon ("));
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree holds
     * none. The picker's text field is found by type this way, not by id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void phaseDaysCarryTheirIconInThePicker() {
        // Counts the days of February 2027 that get a top drawable. phaseDay ends as the last day
        // that got one and is reused below with the fourth argument set to false.
        MoonCalendarDecorator decorator = new MoonCalendarDecorator();
        int withIcon = 0;
        int phaseDay = 0;
        for (int day = 1; day <= 28; day++) {
            if (decorator.getCompoundDrawableTop(app, 2027, java.util.Calendar.FEBRUARY, day, true, false) != null) {
                withIcon++;
                phaseDay = day;
            }
        }
        // February 2027 holds all four principal phases; a day outside the picker's range gets none.
        assertEquals(4, withIcon);
        assertNull(decorator.getCompoundDrawableTop(app, 2027, java.util.Calendar.FEBRUARY, phaseDay, false, false));
    }

    @Test
    public void locationMenuResetsOrOpensManualLocation() {
        TestSupport.saveCustomLocation(app, "London", 51.5074, -0.1278, "Europe/London");
        MainActivity activity = launch();
        // The positive button resets to no custom location: the stored place and cached weather
        // are cleared, and the screen falls back to "-".
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_location));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(LocationCache.getCustomLocation(app));
        assertNull(WeatherCache.getWeatherEntries());
        assertEquals("-", text(activity, R.id.distance_text));

        // Opened a second time, the dialog's negative button starts ChangeLocationActivity
        // instead. Its intent is kept so that a result can later be delivered back to the
        // activity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_location));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent manual = shadowOf(app).getNextStartedActivity();
        assertEquals(ChangeLocationActivity.class.getName(), manual.getComponent().getClassName());
        // Coming back resets the screen to now.
        RecyclerView days = activity.findViewById(R.id.day_list);
        // Position 29 is clicked to leave the current view, so that the later return to "Current"
        // can be seen. It relies on that holder being bound after launch's layout.
        days.findViewHolderForAdapterPosition(29).itemView.performClick();
        assertEquals("Date", text(activity, R.id.main_frag_title));
        // Even a cancelled result from the manual screen resets the header to "Current".
        shadowOf(activity).receiveResult(manual, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("Current", text(activity, R.id.main_frag_title));
    }

    @Test
    public void shareSendsTheTextAndTheMoonImage() throws Exception {
        MainActivity activity = launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected day uses the default zone and locale with a zero-padded day, e.g. "Mar 05".
        String expectedDay = new SimpleDateFormat("MMM dd", Locale.getDefault()).format(new Date());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("The moon on " + expectedDay + ": "));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.lunarapp.fileprovider", image.getAuthority());
        // The shared PNG must already exist with content under cacheDir/images by the time the
        // chooser is started.
        assertTrue(new File(activity.getCacheDir(), "images/image.png").length() > 0);
    }

    @Test
    public void settingsMenuOpensSettings() {
        MainActivity activity = launch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunOpensTheConsentScreenOnceUnlessLocationWasGranted() throws Exception {
        // Clearing the OnboardingKey file undoes setUp's skip, so this launch counts as a first
        // run.
        app.getSharedPreferences("OnboardingKey", 0).edit().clear().commit();
        launch();
        assertEquals(PermissionConsentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second launch in the same process must not start the consent screen again.
        launch();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A fresh process with cleared prefs repeats the first run, this time with coarse location
        // already granted. Onboarding then becomes complete without the consent screen; any other
        // started activity is tolerated.
        TestSupport.startProcess();
        app.getSharedPreferences("OnboardingKey", 0).edit().clear().commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        assertTrue(Onboarding.isComplete(app));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next == null || !PermissionConsentActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void wipedPreferencesComeBackFromTheBackup() throws Exception {
        TestSupport.saveCustomLocation(app, "London", 51.5074, -0.1278, "Europe/London");
        launch();
        // onResume writes the backup on a thread of its own.
        File backup = new File(app.getCacheDir(), LocationCache.prefsName + ".file");
        // Polls up to 100 times at 50 ms, about 5 seconds, until the backup file has content. The
        // extra 100 ms lets a write still under way finish before the wipe.
        for (int i = 0; i < 100 && backup.length() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        // Clearing these four preference files, the location file included, leaves the second
        // launch only the backup file from which to get London back.
        for (String name : new String[]{"apprater", LocationCache.prefsName, "MainActivity", "LastSent"}) {
            app.getSharedPreferences(name, 0).edit().clear().commit();
        }
        launch();
        assertEquals("London", LocationCache.getCustomLocation(app).getName());
    }
}
