/*
 * Robolectric tests render the app's three home-screen widget providers through
 * ShadowAppWidgetManager. They read text, image, background and visibility from the rendered view
 * and compare them with values MoonManager computes for the same moment. Whether a custom location
 * is saved decides the rise/set line: with none it shows the moon's age, and with Sydney saved it
 * shows a moonrise or moonset time in Sydney time. The tests switch between these states through
 * locate() and saveCustomLocation(null), then check how the line starts. layoutOf finds which
 * layout rendered a view by inflating each candidate fresh, and name and percent rebuild the
 * expected info label from a MoonPhase.
 */
package com.evlalor.mymoonphase.controllers.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.TestSupport;
import com.evlalor.mymoonphase.controllers.MainActivity;
import com.evlalor.mymoonphase.managers.MoonManager;
import com.evlalor.mymoonphase.models.MoonEvent.MoonPhaseLabel;
import com.evlalor.mymoonphase.models.MoonPhase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import app.core.LocationCache;
import app.core.WeatherIcons;

/** The three home screen widgets: what they show, resizing, and when they refresh. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Maps each phase label to the string resource that name() expects the widget to show for an
     * ordinary moon.
     */
    private static final Map<MoonPhaseLabel, Integer> PHASE_NAMES = Map.of(
            MoonPhaseLabel.NEW, R.string.moon_new, MoonPhaseLabel.WAXING_CRESCENT, R.string.moon_waxing_crescent,
            MoonPhaseLabel.FIRST_QUARTER, R.string.moon_first_quarter, MoonPhaseLabel.WAXING_GIBBOUS, R.string.moon_waxing_gibbous,
            MoonPhaseLabel.FULL, R.string.moon_full, MoonPhaseLabel.WANING_GIBBOUS, R.string.moon_waning_gibbous,
            MoonPhaseLabel.LAST_QUARTER, R.string.moon_last_quarter, MoonPhaseLabel.WANING_CRESCENT, R.string.moon_waning_crescent);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initialisers run once per test instance, so each test gets its own shadow widget
     * manager over the current application.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void eachProviderShowsTheMoonInItsLayoutAndATapOpensTheApp() throws Exception {
        TestSupport.startProcess();

        // No place yet: the moon's age stands in for rise and set.
        int main = widgets.createWidget(MainWidget.class, R.layout.widget_3);
        // The expected moon is computed just after the widget renders; the checks assume the shown
        // values do not change between the two moments.
        MoonPhase moon = MoonManager.getMoonPhaseWithDate(app, new Date());
        View view = widgets.getViewFor(main);
        assertEquals(R.layout.widget_3, layoutOf(view));
        // The info line is the phase name followed by the lit percentage in parentheses.
        assertEquals(name(moon) + " (" + percent(moon) + "%)", text(view, R.id.widget_info));
        assertEquals(String.format(Locale.getDefault(), app.getString(R.string.moon_age), moon.getAge()), text(view, R.id.widget_moonriseset));
        // The widget's image id must be the one WeatherIcons picks for the moon's age.
        assertEquals(WeatherIcons.getTemperatureBgIcon(app, moon.getAge()), imageOf(view));
        assertEquals(View.VISIBLE, view.findViewById(R.id.moon_phase).getVisibility());
        view.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // In Sydney (the device is on another zone) the next moonrise or moonset, in Sydney time.
        locate();
        // Created after locate(), so this provider renders with the Sydney location from its first
        // update.
        int transparent = widgets.createWidget(TransparentMainWidget.class, R.layout.widget_3);
        view = widgets.getViewFor(transparent);
        moon = MoonManager.getMoonPhaseWithDate(app, new Date());
        // The next event can be today's or tomorrow's rise or set depending on the time of day.
        // All four candidates are collected, and the widget must match one of them.
        MoonPhase tomorrow = MoonManager.getMoonPhaseWithDate(app, new Date(System.currentTimeMillis() + 86400000L));
        DateFormat sydney = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Setting the formatter to Sydney's zone makes the expected times use the location's zone
        // rather than the device's.
        sydney.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
        Set<String> next = new HashSet<>();
        for (MoonPhase day : Arrays.asList(moon, tomorrow)) {
            next.add(String.format(app.getString(R.string.moon_rise_with_time), sydney.format(day.getMoonTimes().getRise())));
            next.add(String.format(app.getString(R.string.moon_set_with_time), sydney.format(day.getMoonTimes().getSet())));
        }
        assertTrue(text(view, R.id.widget_moonriseset), next.contains(text(view, R.id.widget_moonriseset)));
        assertEquals(R.layout.widget_3, layoutOf(view));
        // The transparent provider has a ColorDrawable root background of Color.TRANSPARENT, and
        // it hides the phase image as INVISIBLE, which keeps its space in the layout.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.moon_phase).getVisibility());
        assertEquals(name(moon) + " (" + percent(moon) + "%)", text(view, R.id.widget_info));
        view.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The moon-only widget: just the image.
        int onlyMoon = widgets.createWidget(OnlyMoonWidget.class, R.layout.widget_only_moon);
        view = widgets.getViewFor(onlyMoon);
        assertEquals(R.layout.widget_only_moon, layoutOf(view));
        assertEquals(WeatherIcons.getTemperatureBgIcon(app, moon.getAge()), imageOf(view));
        // GONE takes the info text out of the layout entirely, leaving only the moon image.
        assertEquals(View.GONE, view.findViewById(R.id.widget_info).getVisibility());
        view.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resizingSavesTheSizeAndRendersTheLayoutForIt() throws Exception {
        TestSupport.startProcess();
        int id = widgets.createWidget(MainWidget.class, R.layout.widget_3);
        MoonPhase moon = MoonManager.getMoonPhaseWithDate(app, new Date());
        // Each pair is a minimum width in dp and the expected layout. 250 still gives widget_3
        // while 251 gives widget_4, so the boundary between them lies at that step.
        int[][] widthToLayout = {{110, R.layout.widget_1}, {180, R.layout.widget_2}, {250, R.layout.widget_3}, {251, R.layout.widget_4}};
        for (int[] size : widthToLayout) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, size[0]);
            // The height stays at 60 in every round, so only the width chooses the layout.
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60);
            // The host stores the options and tells the provider.
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
            // The render reads the size back from where it was saved.
            View view = widgets.getViewFor(id);
            assertEquals("width " + size[0], size[1], layoutOf(view));
            // The name alone in widget_2; with the lit percentage in the others.
            String info = size[1] == R.layout.widget_2 ? name(moon) : name(moon) + " (" + percent(moon) + "%)";
            assertEquals(info, text(view, R.id.widget_info));
        }
    }

    @Test
    public void widgetsRefreshPeriodicallyOnOpenResumeResetAndClockBroadcasts() throws Exception {
        TestSupport.startProcess();
        List<Integer> ids = Arrays.asList(widgets.createWidget(MainWidget.class, R.layout.widget_3),
                widgets.createWidget(OnlyMoonWidget.class, R.layout.widget_only_moon),
                widgets.createWidget(TransparentMainWidget.class, R.layout.widget_3));
        // All three are created before any location is saved, so each shows the moon's age.
        assertAllShow(ids, "Age");

        // Created, MainActivity schedules the periodic update; its first run refreshes them.
        locate();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // get() blocks until the query returns. One entry with a repeat interval of 30 × 60 × 1000
        // = 1,800,000 ms is expected.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("widget_update").get();
        assertEquals(1, work.size());
        assertEquals(30 * 60 * 1000L, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        // Polls up to 200 times at 50 ms for the first periodic run to redraw every widget. The
        // assertAllShow that follows names the widget that failed.
        for (int i = 0; i < 200 && !showAll(ids, "Moon"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertAllShow(ids, "Moon");

        // Opening and resuming the main screen.
        LocationCache.saveCustomLocation(app, null);
        // The location is cleared first, so switching back to "Age" shows that opening the screen
        // redraws the widgets.
        controller.start().resume().visible();
        assertAllShow(ids, "Age");
        locate();
        // pause().resume() alone, without a new start, must also refresh the widgets after
        // locate().
        controller.pause().resume();
        assertAllShow(ids, "Moon");

        // Resetting the location from the menu.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_set_location);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the reset removes the location, so every widget goes back to showing the age.
        ShadowLooper.idleMainLooper();
        assertAllShow(ids, "Age");

        // The clock and zone broadcasts the manifest hands to the receiver.
        locate();
        // The broadcast reaches the manifest receiver only once the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        assertAllShow(ids, "Moon");
        LocationCache.saveCustomLocation(app, null);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertAllShow(ids, "Age");
    }

    private void locate() {
        // Saves Sydney with its coordinates and zone, so every widget switches to the rise/set
        // line.
        TestSupport.saveCustomLocation(app, "Sydney", -33.87, 151.21, "Australia/Sydney");
    }

    /** Whether every widget's rise/set line starts so: "Age" with no place, "Moon" with one. */
    private boolean showAll(List<Integer> ids, String start) {
        for (int id : ids) {
            // Returns false at the first widget that does not match, so it can be polled without
            // failing the test.
            if (!text(widgets.getViewFor(id), R.id.widget_moonriseset).startsWith(start)) {
                return false;
            }
        }
        return true;
    }

    private void assertAllShow(List<Integer> ids, String start) {
        for (int id : ids) {
            String shown = text(widgets.getViewFor(id), R.id.widget_moonriseset);
            // The failure message names the widget id and its text, which shows which provider did
            // not refresh.
            assertTrue("widget " + id + ": " + shown, shown.startsWith(start));
        }
    }

    private String name(MoonPhase moon) {
        // Special moons replace the phase name: a special full moon gets special_moon, and any
        // other special moon gets special_moon_new.
        if (moon.isSpecialMoon()) {
            return app.getString(moon.getPhase() == MoonPhaseLabel.FULL ? R.string.special_moon : R.string.special_moon_new);
        }
        return app.getString(PHASE_NAMES.get(moon.getPhase()));
    }

    private static long percent(MoonPhase moon) {
        // Values of 0.995 or more show 100 even if the product lands just under 99.5 in floating
        // point. Below that, rounding applies: 0.9949 gives Math.round(99.49) = 99, and 0.5 gives
        // 50.
        return moon.getIllumination() >= 0.995 ? 100 : Math.round(moon.getIllumination() * 100);
    }

    private static String text(View widget, int id) {
        // The id must be a TextView in the rendered layout, or the cast fails.
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The drawable the moon image was made from; -9999, the app's "no image", when none. */
    private static int imageOf(View widget) {
        Drawable image = ((ImageView) widget.findViewById(R.id.widgetPhase)).getDrawable();
        // getCreatedFromResId reports which resource the shadow drawable was loaded from.
        return image == null ? -9999 : shadowOf(image).getCreatedFromResId();
    }

    /** Which widget layout a rendered view came from: its root type and moon image size tell. */
    private int layoutOf(View widget) {
        int[] layouts = {R.layout.widget_1, R.layout.widget_2, R.layout.widget_3, R.layout.widget_4, R.layout.widget_only_moon};
        for (int layout : layouts) {
            // Each candidate is inflated fresh and matched by root class and by the width of its
            // widgetPhase image. If two layouts share both, the first in this list wins.
            View plain = LayoutInflater.from(app).inflate(layout, null);
            if (plain.getClass() == widget.getClass() && plain.findViewById(R.id.widgetPhase).getLayoutParams().width
                    == widget.findViewById(R.id.widgetPhase).getLayoutParams().width) {
                return layout;
            }
        }
        // Returns 0 when nothing matches; generated resource ids are never 0, so any assertEquals
        // against a layout then fails.
        return 0;
    }
}
