/*
 * Shows the moon for one chosen day: phase name and percentage, icon, sun and moon rise and set
 * lists, golden and blue hour times, distance, altitude, azimuth, zodiac sign, a phase graph and a
 * viewing hint drawn from cached cloud cover. onViewCreated builds the formatters and a calendar
 * in the custom location's time zone or the device zone, fills a 56-day strip and selects its
 * middle day through a simulated click. onResume refreshes the zone and starts a timer that reruns
 * updateViews every two seconds, and onPause stops it. selectDate sets selectedDate and
 * followsNow, which updateViews and updateViewingHint read, while applyTimeZone keeps the calendar
 * and all three formatters on the same zone.
 */
package app.settings;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.core.LocationCache;
import app.core.WeatherCache;
import app.core.WeatherIcons;
import app.core.MoonSettings;
import app.core.Onboarding;

import com.evlalor.mymoonphase.managers.MoonManager;
import com.evlalor.mymoonphase.models.DateAdapter;
import com.evlalor.mymoonphase.models.MoonEvent;
import com.evlalor.mymoonphase.models.MoonPhase;
import com.evlalor.mymoonphase.models.SunMoonAdapter;
import com.evlalor.mymoonphase.models.WeatherDay;
import com.evlalor.mymoonphase.models.WeatherForecast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.controllers.MainActivity;
import com.evlalor.mymoonphase.controllers.PermissionConsentActivity;
import com.evlalor.mymoonphase.views.LineGraph;
import com.evlalor.mymoonphase.views.StarView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MoonPhaseFragment extends Fragment {
    /**
     * Start of the strip's "today", reset from the calendar in onViewCreated, in onResume (when
     * following now or the offset changed) and when updateViews sees the date roll over.
     */
    public Date todayDate;
    /**
     * Day the user picked. Away from the calendar's day it is cut to local midnight;
     * updateViewingHint resets it to the calendar's instant while following now.
     */
    public Date selectedDate;
    /**
     * Created in onResume and cancelled in onPause, so at most one refresh timer exists at a time.
     */
    private Timer refreshTimer;
    /**
     * Holds the applied time zone and the instant it was last created with Calendar.getInstance().
     * It is cloned for all date arithmetic, and isSameDay compares against this stored instant,
     * not the live clock, so it marks which day counts as today.
     */
    private Calendar calendar;
    /**
     * Zone offset in milliseconds at the last check; onResume rebuilds the strip when the current
     * offset differs from it.
     */
    private long lastOffset;
    /**
     * Host activity, set in onAttach or, failing that, in onViewCreated from getActivity().
     */
    private MainActivity activity;
    /**
     * Last MoonPhase computed by updateViews; updateGraph reads its phase events.
     */
    public MoonPhase currentMoon;
    /**
     * True while the screen tracks the present moment. updateViews then uses the live time, and
     * applyTimeZone only rebuilds the strip in this mode.
     */
    private boolean followsNow = true;
    /**
     * yyyy-MM-dd key of the last follow-mode refresh. Empty until the first one, so that refresh
     * only stores the key and does not count as a day change.
     */
    private String lastDateKey = "";
    /**
     * Static, so it lasts for the whole process and the consent screen is launched at most once
     * per process, even when the fragment is recreated.
     */
    private static boolean consentShown = false;

    /**
     * All three formatters get their zone from applyTimeZone, so printed times and day keys follow
     * the calendar's zone.
     */
    private DateFormat timeFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat isoDateFormat; 

    /**
     * Fifty-six dates from anchor minus 28 days to anchor plus 27, so index dayWindow (28) is the
     * anchor day itself.
     */
    private ArrayList<Date> dayDates;
    private DateAdapter dayAdapter;
    private SunMoonAdapter eventAdapter;
    /**
     * Half-width of the strip and the index of its centre item; the strip holds dayWindow * 2
     * entries.
     */
    private static int dayWindow = 28;

    /**
     * View references bound in onCreateView and set to null in onDestroyView, so code that runs
     * after the view is gone must check for null or catch the exception.
     */
    private View rootView;
    private RecyclerView dayList;
    private RecyclerView eventList;
    public ImageView moonImage;
    private LineGraph moonGraph;
    public StarView starView;
    private TextView phaseText;
    private TextView hintText;
    private TextView riseSetText;
    private TextView twilightText;
    private TextView ageText;
    private TextView distanceText;
    private TextView azimuthText;
    private TextView altitudeText;
    private TextView zodiacText;
    private TextView dateTitle;
    private TextView dateSubtitle;

    /**
     * Draws one white series from currentMoon's phase events, mapping new moon to 0, both quarters
     * to 50 and full to 100 on a percent axis; other event types add no point. currentMoon must
     * already be set, which updateViews does just before calling this.
     */
    private void updateGraph() {
        ArrayList<LineGraph.Series.DataPoint> points = new ArrayList<LineGraph.Series.DataPoint>();
        for (MoonEvent event : currentMoon.getPhaseEvents()) {
            switch (event.getType()) {
                case NEW:
                    // Each label has three lines: the phase name, the "MMM d" day and the short
                    // time, both in the applied zone.
                    points.add(new LineGraph.Series.DataPoint(0, getString(R.string.graph_new_moon) + "\n" + dayFormat.format(event.getDate()) + "\n" + timeFormat.format(event.getDate())));
                    break;
                case LAST_QUARTER:
                    points.add(new LineGraph.Series.DataPoint(50, getString(R.string.graph_last_quarter) + "\n" + dayFormat.format(event.getDate()) + "\n" + timeFormat.format(event.getDate())));
                    break;
                case FIRST_QUARTER:
                    points.add(new LineGraph.Series.DataPoint(50, getString(R.string.graph_first_quarter) + "\n" + dayFormat.format(event.getDate()) + "\n" + timeFormat.format(event.getDate())));
                    break;
                case FULL:
                    points.add(new LineGraph.Series.DataPoint(100, getString(R.string.graph_full_moon) + "\n" + dayFormat.format(event.getDate()) + "\n" + timeFormat.format(event.getDate())));
                    break;
            }
        }
        LineGraph.Series series = new LineGraph.Series(Color.WHITE, points, false);
        ArrayList<LineGraph.Series> seriesList = new ArrayList<LineGraph.Series>();
        seriesList.add(series);
        moonGraph.setData("%", seriesList);
        moonGraph.setVisibility(View.VISIBLE);
    }

    /**
     * Works on a clone of the calendar so midnight is taken in the applied zone, not the device
     * zone. For example, 15:40 on a given day becomes 00:00:00.000 that same day.
     */
    private Date startOfDay(Date date) {
        Calendar hold = (Calendar)calendar.clone();
        hold.setTime(date);
        hold.set(Calendar.HOUR_OF_DAY, 0);
        hold.set(Calendar.MINUTE, 0);
        hold.set(Calendar.SECOND, 0);
        hold.set(Calendar.MILLISECOND, 0);
        return hold.getTime();
    }

    /**
     * Labels not listed here give an empty string; updateViews treats an empty result as no sign
     * and skips the end-of-day comparison.
     */
    private static String zodiacName(MoonEvent.MoonZodiacLabel zs, Context c) {
        String zodiac = "";
        switch (zs) {
            case CANCER: zodiac = c.getString(R.string.zodiac_cancer); break;
            case GEMINI: zodiac = c.getString(R.string.zodiac_gemini); break;
            case TAURUS: zodiac = c.getString(R.string.zodiac_taurus); break;
            case ARIES: zodiac = c.getString(R.string.zodiac_aries); break;
            case AQUARIUS: zodiac = c.getString(R.string.zodiac_aquarius); break;
            case PISCES: zodiac = c.getString(R.string.zodiac_pisces); break;
            case CAPRICORN: zodiac = c.getString(R.string.zodiac_capricorn); break;
            case SAGITTARIUS: zodiac = c.getString(R.string.zodiac_sagittarius); break;
            case SCORPIO: zodiac = c.getString(R.string.zodiac_scorpio); break;
            case LIBRA: zodiac = c.getString(R.string.zodiac_libra); break;
            case VIRGO: zodiac = c.getString(R.string.zodiac_virgo); break;
            case LEO: zodiac = c.getString(R.string.zodiac_leo); break;
        }
        return zodiac;
    }

    // Eight compass sectors of 45 degrees; the last entry wraps back to the first
    private String compassPoint(double deg) {
        int[] points = {
                R.string.compass_up,
                R.string.compass_right_up,
                R.string.compass_right,
                R.string.compass_right_down,
                R.string.compass_down,
                R.string.compass_left_down,
                R.string.compass_left,
                R.string.compass_left_up,
                R.string.compass_up
        };
        // Rounds to the nearest sector: 200 degrees gives 4.44, so index 4 (down), and 350 gives
        // 7.78, so index 8, which is the wrapped "up". A negative angle such as -30 rounds to -1
        // and becomes index 7 (left up).
        int index = (int)Math.round(deg / 45.0);
        if (index < 0) {
            index += 8;
        }
        // Index 9 or more, that is 382.5 degrees and above, has no entry and yields an empty
        // string.
        if (index < 9) {
            return getString(points[index]);
        }
        return "";
    }

    /**
     * Scales by the display density; for example, 45 dp at density 3.0 is 135 px.
     */
    public static double dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Width in pixels of the default display; it needs an attached activity, since getActivity()
     * is dereferenced.
     */
    private int screenWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    /**
     * True when d falls on the same year, month and date as the calendar's stored instant, both
     * read in the calendar's zone. For example, with the calendar at 23:00 on the 5th, any instant
     * on the 5th in that zone matches and 00:30 on the 6th does not.
     */
    private boolean isSameDay(long d) {
        Calendar cal1 = (Calendar)calendar.clone();
        Calendar cal2 = (Calendar)calendar.clone();
        cal2.setTimeInMillis(d);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE);
    }

    /**
     * Window insets listener for the activity's main view: the bottom padding is the system bar
     * inset plus 24 raw pixels (48 gives 72), and the insets are returned so they still reach
     * other views.
     */
    private static WindowInsetsCompat applyBottomPadding(View view, WindowInsetsCompat insets) {
        view.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom + 24);
        return insets;
    }

    /**
     * Posts to the UI thread. It first shows the location description, then replaces it with the
     * uses-location text when neither location permission is granted and no saved or custom
     * location exists. Each step has its own try so a failure in one still lets the next run.
     */
    public void showLocationHint() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        hintText.setText(activity.getString(R.string.moon_phase_location_desc));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean hasPermission = false;
                    try {
                        if (ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            hasPermission = true;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (hintText != null) {
                            if (!hasPermission &&
                                    LocationCache.getSavedLocation(activity) == null &&
                                    LocationCache.getCustomLocation(activity) == null) {
                                hintText.setText(R.string.uses_location);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Main refresh, called by selectDate, by onResume and every two seconds by the timer. It picks
     * the instant to show, recomputes the MoonPhase and fills every text, the icon, the event list
     * and the graph, then refreshes the viewing hint.
     */
    public void updateViews() {
        Date hold = (Date)selectedDate.clone();
        Date date;

        // The live time is used when the selected day is the calendar's day or while following
        // now; any other day is shown from its local midnight.
        if (isSameDay(hold.getTime()) || followsNow) {
            date = Calendar.getInstance().getTime();

            try {
                // The key is made in the applied zone, so the day changes at local midnight of the
                // custom location when one is set.
                String newDateKey = isoDateFormat.format(date);
                // The day has changed since the last refresh: rebuild the date strip around the new day
                if (lastDateKey.length() > 0 && !newDateKey.equals(lastDateKey)) {

                    // The key is stored before setDateRange runs because setDateRange calls
                    // selectDate, which calls updateViews again. That nested call then sees the
                    // same key and does not rebuild the strip a second time.
                    lastDateKey = newDateKey;
                    // A fresh calendar moves "today" to the new day; its zone must be set again
                    // because getInstance uses the device zone.
                    calendar = Calendar.getInstance();
                    try {
                        if (LocationCache.getCustomLocation(activity) != null) {
                            TimeZone timeZone = TimeZone.getTimeZone(LocationCache.getCustomLocation(activity).getTimeZoneId());
                            applyTimeZone(timeZone);
                        }
                        else {
                            applyTimeZone(TimeZone.getDefault());
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Recording the offset here stops the next onResume from rebuilding the strip
                    // again when the zone has not moved.
                    long newOffset = calendar.getTimeZone().getOffset(System.currentTimeMillis());
                    todayDate = calendar.getTime();
                    // Selects the new day and rebuilds the 56-day strip around it.
                    setDateRange(calendar.getTime());
                    lastOffset = newOffset;
                }

                // Runs on every follow-mode pass, so the first pass with an empty key only stores
                // it.
                lastDateKey = newDateKey;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            date = startOfDay(hold);
        }

        // All values shown below come from this one MoonPhase computed for the chosen instant.
        MoonPhase moon = MoonManager.getMoonPhaseWithDate(activity, date);
        MoonEvent.MoonPhaseLabel type = moon.getPhaseType();

        String phaseName = "";

        switch (type) {
            case NEW: phaseName = getString(R.string.moon_phase_new); break;
            case FULL: phaseName = getString(R.string.moon_phase_full); break;
            case WANING_CRESCENT: phaseName = getString(R.string.moon_phase_waning_crescent); break;
            case WAXING_CRESCENT: phaseName = getString(R.string.moon_phase_waxing_crescent); break;
            case WANING_GIBBOUS: phaseName = getString(R.string.moon_phase_waning_gibbous); break;
            case WAXING_GIBBOUS: phaseName = getString(R.string.moon_phase_waxing_gibbous); break;
            case FIRST_QUARTER: phaseName = getString(R.string.moon_phase_first_quarter); break;
            case LAST_QUARTER: phaseName = getString(R.string.moon_phase_last_quarter); break;
        }

        // A super moon replaces the plain full or new name; the other phases have no super
        // variant.
        if (moon.getPhaseType() == MoonEvent.MoonPhaseLabel.FULL && moon.isSuperMoon()) {
            phaseName = getString(R.string.moon_phase_super_moon);
        }

        if (moon.getPhaseType() == MoonEvent.MoonPhaseLabel.NEW && moon.isSuperMoon()) {
            phaseName = getString(R.string.moon_phase_super_new);
        }

        try {
            // The icon is chosen from the moon's age. The view's tag holds the last resource id so
            // the image is only reset when it changes; -9999 stands for no tag yet and forces the
            // first set.
            int moonIcon = WeatherIcons.getTemperatureIcon(activity, moon.getAge());
            Integer oldIcon = -9999;
            try {
                if (moonImage.getTag() != null) {
                    oldIcon = (Integer) moonImage.getTag();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (oldIcon.intValue() != moonIcon) {
                moonImage.setImageResource(WeatherIcons.getTemperatureIcon(activity, moon.getAge()));
                moonImage.setTag(moonIcon);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Turns the fraction into a whole percent: 0.456 becomes 46 and anything at 0.995 or above
        // becomes 100.
        double illum = moon.getIllumination();
        if (illum >= 0.995) {
            illum = 100;
        }
        else {
            illum = Math.round(moon.getIllumination() * 100.0);
        }

        // For example, a phase name and 46 give "<name> (46%)", with no decimals.
        phaseText.setText(String.format(Locale.getDefault(), "%s (%.0f%%)", phaseName, illum));

        // Built on the first refresh and updated in place afterwards, always with the time
        // format's zone so event times match the other texts.
        if (eventAdapter == null) {
            eventAdapter = new SunMoonAdapter(moon.getSunRiseSet(), moon.getMoonRiseSet(), timeFormat.getTimeZone());
            eventList.setAdapter(eventAdapter);
        }
        else {
            eventAdapter.updateData(moon.getSunRiseSet(), moon.getMoonRiseSet(), timeFormat.getTimeZone());
        }

        // Shows sunrise to golden-hour start on the first line and golden-hour end to sunset on
        // the second; if the golden hour or either sun time is missing, the text is cleared.
        if (moon.getGoldenHour() != null && moon.getSunRiseSet() != null) {
            if (moon.getSunRiseSet().getStart() != null && moon.getSunRiseSet().getEnd() != null) {
                riseSetText.setText(String.format("%s - %s\n%s - %s",
                        timeFormat.format(moon.getSunRiseSet().getStart()),
                        timeFormat.format(moon.getGoldenHour().getStart()),
                        timeFormat.format(moon.getGoldenHour().getEnd()),
                        timeFormat.format(moon.getSunRiseSet().getEnd())));
            }
            else {
                riseSetText.setText("");
            }
        }
        else {
            riseSetText.setText("");
        }

        // Morning blue-hour range on the first line, evening range on the second; the text is
        // cleared when there is no blue hour.
        if (moon.getBlueHour() != null) {
            twilightText.setText(String.format("%s - %s\n%s - %s",
                    timeFormat.format(moon.getBlueHour().getMorningTimes().getStart()),
                    timeFormat.format(moon.getBlueHour().getMorningTimes().getEnd()),
                    timeFormat.format(moon.getBlueHour().getEveningTimes().getStart()),
                    timeFormat.format(moon.getBlueHour().getEveningTimes().getEnd())));
        }
        else {
            twilightText.setText("");
        }

        // Default locale and no decimals, so 384400 prints with the locale's grouping, such as
        // "384,400" in English.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);
        // A distance of zero or less counts as no position data, and distance, azimuth, altitude
        // and zodiac all show "-".
        if (moon.getDistance() > 0.0) {
            // Only the exact setting "miles" switches units; any other value shows kilometres
            // through the number_km string.
            if (MoonSettings.getUnitOfMeasure(activity).equals("miles")) {
                // Converts kilometres to miles; for example, 384400 km shows as about 238855 moon.
                distanceText.setText(String.format("%s mi", numberFormat.format(moon.getDistance() * 0.621371)));
            }
            else {
                distanceText.setText(String.format(getString(R.string.number_km), numberFormat.format(moon.getDistance())));
            }
            // Radians to degrees; the azimuth is shifted by 180 degrees before picking a compass point
            double az = moon.getAzimuth() * 57.2958 + 180.0;
            // For example, an altitude of 0.5 rad shows as 28.65°.
            altitudeText.setText(String.format(Locale.getDefault(), "%.2f\u00b0", moon.getAltitude() * 57.2958));
            // For example, an azimuth of 0 rad gives 180.00°, which falls in sector 4 and shows
            // "down".
            azimuthText.setText(String.format(Locale.getDefault(), "%.2f\u00b0 %s", az, compassPoint(az)));
            // For a day other than the calendar's day, the sign at the end of the day is appended
            // after a slash when it differs from the sign at the shown instant. Any exception
            // shows "-".
            try {
                String zodiac = "";
                if (moon.getZodiac() != null) {
                    zodiac = zodiacName(moon.getZodiac(), activity);
                    if (zodiac.length() > 0) {
                        if (moon.getZodiacAtEndOfDay() != null) {
                            if (selectedDate != null && !isSameDay(selectedDate.getTime())) {
                                String zodiac2 = zodiacName(moon.getZodiacAtEndOfDay(), activity);
                                if (!zodiac.equals(zodiac2)) {
                                    zodiac = String.format("%s/%s", zodiac, zodiac2);
                                }
                            }
                        }
                    }
                }
                else {
                    zodiac = "-";
                }
                zodiacText.setText(zodiac);
            }
            catch (Exception ex) {
                try {
                    zodiacText.setText("-");
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
                ex.printStackTrace();
            }
        }
        else {
            distanceText.setText("-");
            azimuthText.setText("-");
            altitudeText.setText("-");
            zodiacText.setText("-");
        }

        // Formats moon.getAge() with the moon_illuminated string into the view bound to
        // illumination_text.
        ageText.setText(String.format(Locale.getDefault(), getString(R.string.moon_illuminated), moon.getAge()));

        // currentMoon must be set before updateGraph, which reads the field rather than taking a
        // parameter.
        currentMoon = moon;
        updateGraph();

        updateViewingHint();
    }

    /**
     * Keeps the host as a MainActivity; the cast throws if the host is some other Activity type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity hostActivity = null;
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
        if (hostActivity != null) {
            activity = (MainActivity) hostActivity;
        }
    }

    /**
     * Only inflates and binds views without attaching them to the container; the data and the date
     * strip are filled in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.moon_phase_frag, container, false);
        dayList = rootView.findViewById(R.id.day_list);
        eventList = rootView.findViewById(R.id.event_list);
        moonImage = rootView.findViewById(R.id.moon_image);
        moonGraph  = rootView.findViewById(R.id.moon_graph);
        phaseText = rootView.findViewById(R.id.phase_text);
        hintText = rootView.findViewById(R.id.hint_text);
        riseSetText = rootView.findViewById(R.id.rise_set_text);
        twilightText = rootView.findViewById(R.id.twilight_text);
        ageText = rootView.findViewById(R.id.illumination_text);
        distanceText = rootView.findViewById(R.id.distance_text);
        azimuthText = rootView.findViewById(R.id.az_text);
        altitudeText = rootView.findViewById(R.id.alt_text);
        zodiacText = rootView.findViewById(R.id.zodiac_text);
        dateTitle = rootView.findViewById(R.id.main_frag_title);
        dateSubtitle = rootView.findViewById(R.id.main_frag_sub_title);
        starView = rootView.findViewById(R.id.star_view);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dropping every view reference lets the destroyed hierarchy be freed; the hint code and
        // the timer callbacks run into the null checks or the catch blocks afterwards.
        rootView = null;
        dayList = null;
        eventList = null;
        moonImage = null;
        moonGraph  = null;
        phaseText = null;
        hintText = null;
        riseSetText = null;
        twilightText = null;
        ageText = null;
        distanceText = null;
        azimuthText = null;
        altitudeText = null;
        zodiacText = null;
        dateTitle = null;
        dateSubtitle = null;
        starView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the timer ensures no updateViews runs while the fragment is paused; any
        // exception during cancel is ignored.
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new calendar makes "now" the anchor again, in the custom location's zone if one
        // exists, else the device zone.
        calendar = Calendar.getInstance();
        try {
            if (LocationCache.getCustomLocation(activity) != null) {
                TimeZone timeZone = TimeZone.getTimeZone(LocationCache.getCustomLocation(activity).getTimeZoneId());
                applyTimeZone(timeZone);
            }
            else {
                applyTimeZone(TimeZone.getDefault());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        long newOffset = calendar.getTimeZone().getOffset(System.currentTimeMillis());
        // The strip is rebuilt when following now or when the offset changed, for example from
        // 3600000 to 7200000 ms after a clock change or a new custom zone; a picked past or future
        // day is otherwise kept.
        if (followsNow || newOffset != lastOffset) {
            todayDate = calendar.getTime();
            setDateRange(calendar.getTime());
        }
        lastOffset = newOffset;

        // Refreshes immediately instead of waiting for the first timer tick.
        updateViews();

        try {
            // Any existing timer is cancelled first so two timers never run at once.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            // The task runs on the timer's background thread with no initial delay and then every
            // 2000 ms, and it posts updateViews to the UI thread because views may only be touched
            // there.
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    updateViews();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 2000);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The formatters must exist before applyTimeZone below sets their zones. isoDateFormat
        // uses a fixed locale so its yyyy-MM-dd keys do not change with the device language, since
        // they are matched against WeatherDay dates.
        dayFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH); 

        // Starts at the current instant; applyTimeZone below sets its zone, and onResume replaces
        // it again.
        calendar = Calendar.getInstance();

        try {
            // Fallback for when onAttach did not store the host; later calls need it for location
            // lookups and the UI thread.
            if (activity == null) {
                activity = (MainActivity) getActivity();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (LocationCache.getCustomLocation(activity) != null) {
                TimeZone timeZone = TimeZone.getTimeZone(LocationCache.getCustomLocation(activity).getTimeZoneId());
                applyTimeZone(timeZone);
            }
            else {
                applyTimeZone(TimeZone.getDefault());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Both dates start at the current instant and the screen follows now until the user picks
        // another day.
        todayDate = calendar.getTime();
        selectedDate = calendar.getTime();
        followsNow = true;

        boolean isLargeScreen = getResources().getBoolean(R.bool.large_screen);
        if (isLargeScreen) {
            starView.largeScreen = true;
        }

        // Same 56-day layout as setDateRange. For example, an anchor of 15 March in a non-leap
        // year gives entries from 15 February to 11 April, with 15 March at index 28. Each entry
        // keeps the anchor's time of day.
        dayDates = new ArrayList<Date>();
        Calendar cal = (Calendar)calendar.clone();
        cal.add(Calendar.DAY_OF_MONTH, (dayWindow * -1) - 1);
        for (int n=0;n<dayWindow*2;n++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            dayDates.add(cal.getTime());
        }

        // Maps the tapped item to its adapter position, highlights it and selects that day, going
        // through selectDate so titles, followsNow and all values update together.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = dayList.getChildAdapterPosition(v);
                dayAdapter.updateSelectedItem(pos);

                selectDate(dayDates.get(pos));
            }
        };

        dayAdapter = new DateAdapter(dayDates, dayList, click, calendar.getTimeZone());
        dayList.setAdapter(dayAdapter);

        // Left padding of half the screen width minus 45 dp; for example, 1080 px at density 3.0
        // gives 540 - 135 = 405 px.
        int left = (int)((screenWidth() / 2) - dpToPx(getContext(), 45) );
        dayList.setPadding(left, 0, 0, 0);
        try {
            // Brings the anchor item at index dayWindow into view.
            dayList.getLayoutManager().scrollToPosition(dayWindow);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Before each draw this tries to click the anchor item so the normal selection path
            // runs. If the item has no view holder yet, the exception is caught and the listener
            // stays to try again on the next draw; it removes itself only after a click succeeds.
            dayList.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            try {
                                dayList.findViewHolderForAdapterPosition(dayWindow).itemView.performClick();
                                dayList.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same check as showLocationHint: the uses-location text appears only without either
        // permission and without a saved or custom location.
        boolean hasPermission = false;
        try {
            if (ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (hintText != null) {
                if (!hasPermission &&
                        LocationCache.getSavedLocation(activity) == null &&
                        LocationCache.getCustomLocation(activity) == null) {
                    hintText.setText(R.string.uses_location);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Launched only while onboarding is incomplete, and at most once per process because of
        // the static flag.
        if (!Onboarding.isComplete(activity) && !consentShown) {
            consentShown = true;
            startActivity(new Intent(activity, PermissionConsentActivity.class));
        }

        // The bottom padding tracks the system bar inset on the activity's main view.
        View main = activity.findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(main, (view1, insets) -> applyBottomPadding(view1, insets));
    }

    /**
     * Copies the date so later changes to selectedDate do not touch the caller's object. A day
     * other than the calendar's day is cut to midnight, titled as a custom date and stops
     * following now; the calendar's day shows as current and follows now again.
     */
    public void selectDate(Date date) {
        selectedDate = (Date)date.clone();

        if (!isSameDay(date.getTime())) {
            selectedDate = startOfDay(selectedDate);
            dateTitle.setText(R.string.date);
            dateSubtitle.setText(R.string.custom_date);
            followsNow = false;
        }
        else {
            dateTitle.setText(R.string.current);
            dateSubtitle.setText(R.string.moon_phase);
            followsNow = true;
        }
        
        updateViews();
        updateViewingHint();
    }

    /**
     * Selects the date first, which already refreshes the values, then rebuilds the 56-day strip
     * around it with a new adapter, centres it and clicks the middle item again once it is drawn,
     * which calls selectDate with the same day.
     */
    public void setDateRange(Date date) {
        selectDate(date);

        dayDates = new ArrayList<Date>();
        Calendar cal = (Calendar)calendar.clone();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, (dayWindow * -1) - 1);
        for (int n=0;n<dayWindow*2;n++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            dayDates.add(cal.getTime());
        }

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = dayList.getChildAdapterPosition(v);
                dayAdapter.updateSelectedItem(pos);

                selectDate(dayDates.get(pos));
            }
        };

        dayAdapter = new DateAdapter(dayDates, dayList, click, calendar.getTimeZone());
        dayList.setAdapter(dayAdapter);

        int left = (int)((screenWidth() / 2) - dpToPx(getContext(), 45) );
        dayList.setPadding(left, 0, 0, 0);
        try {
            dayList.getLayoutManager().scrollToPosition(dayWindow);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            dayList.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            try {
                                // Exceptions are swallowed here without a trace; the listener
                                // stays registered and retries on the next draw until the click
                                // succeeds.
                                dayList.findViewHolderForAdapterPosition(dayWindow).itemView.performClick();
                                dayList.getViewTreeObserver().removeOnPreDrawListener(this);
                            } catch (Exception ex) {
                            }
                            return true;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the calendar and all three formatters on the same zone so printed times and yyyy-MM-dd
     * keys agree. While following now it also rebuilds the 56 dates around the calendar's instant
     * and hands them to the existing adapter; on the first call from onViewCreated there is no
     * adapter yet and the exception is ignored.
     */
    public void applyTimeZone(TimeZone tz) {
        dayFormat.setTimeZone(tz);
        timeFormat.setTimeZone(tz);
        isoDateFormat.setTimeZone(tz);
        calendar.setTimeZone(tz);

        if (followsNow) {
            dayDates = new ArrayList<Date>();
            Calendar cal = (Calendar)calendar.clone();
            cal.add(Calendar.DAY_OF_MONTH, (dayWindow * -1) - 1);
            for (int n=0;n<dayWindow*2;n++) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
                dayDates.add(cal.getTime());
            }
            try {
                dayAdapter.updateData(dayDates, calendar.getTimeZone());
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Posts to the UI thread, picks the day to describe, looks it up in the cached weather days by
     * its yyyy-MM-dd key and writes a text based on that day's cloud cover.
     */
    public void updateViewingHint() {
        try {
            if (activity == null) {
                activity = (MainActivity) getActivity();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String desc = "";

                        Date date = null;
                        // A picked day other than today is described from its midnight.
                        if (!isSameDay(selectedDate.getTime()) && !followsNow) {
                            selectedDate = startOfDay(selectedDate);
                            date = selectedDate;
                        } else {
                            // While following now, selectedDate goes back to the calendar's
                            // instant and the live time is read in the custom location's zone, or
                            // the device zone.
                            selectedDate = calendar.getTime();
                            Calendar cal = Calendar.getInstance();
                            try {
                                if (LocationCache.getCustomLocation(activity) != null) {
                                    TimeZone timeZone = TimeZone.getTimeZone(LocationCache.getCustomLocation(activity).getTimeZoneId());
                                    cal.setTimeZone(timeZone);
                                } else {
                                    cal.setTimeZone(TimeZone.getDefault());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            date = cal.getTime();
                            // Hour 2 covers up to 02:59, so at 02:30 the previous date's weather
                            // is used and at 03:00 the current date's.
                            int hour = cal.get(Calendar.HOUR_OF_DAY);

                            // Up to 2 AM the previous day's entry is used
                            if (hour <= 2) {
                                Calendar cal2 = (Calendar)cal.clone();
                                cal2.add(Calendar.DAY_OF_MONTH, -1);
                                date = cal2.getTime();
                            }
                        }

                        // With no cache at all the hint keeps its text; an empty list clears it,
                        // because desc stays empty.
                        ArrayList<WeatherDay> entries = WeatherCache.getWeatherEntries();
                        // The key comes from isoDateFormat in the applied zone, so it lines up
                        // with the WeatherDay date strings it is compared with.
                        String selectedDay = isoDateFormat.format(date);
                        if (entries != null) {
                            int size = entries.size();
                            if (size > 0) {
                                WeatherDay entry = null;
                                // The first day whose date string equals the key is used.
                                for (WeatherDay e : entries) {
                                    if (selectedDay.equals(e.getDate())) {
                                        entry = e;
                                        break;
                                    }
                                }
                                if (entry != null) {
                                    if (entry.getSamples().size() > 0) {
                                        int index = -1;
                                        // minCloudCover starts at 999 and maxCloudCover at -1, so
                                        // any sample below 999 sets index. Because the comparison
                                        // is strict, index keeps the first sample with the least
                                        // cloud cover.
                                        double minCloudCover = 999, maxCloudCover = -1;
                                        int n = 0;
                                        double total = 0;
                                        for (WeatherForecast sample : entry.getSamples()) {
                                            if (sample.getCloudCoverage() < minCloudCover) {
                                                minCloudCover = sample.getCloudCoverage();
                                                index = n;
                                            }

                                            if (sample.getCloudCoverage() > maxCloudCover) {
                                                maxCloudCover = sample.getCloudCoverage();
                                            }

                                            total += sample.getCloudCoverage();
                                            ++n;
                                        }

                                        // The list is known to be non-empty here, so there is no
                                        // division by zero. For example, samples 10, 20 and 30
                                        // give an average of 20, with minCloudCover 10 at index 0.
                                        double averageCloudCover = total / entry.getSamples().size();
                                        // index stays -1 only when every sample is 999 or more;
                                        // the time is then empty and the not-visible text is
                                        // shown.
                                        String clearestTime = index >= 0 ? timeFormat.format(entry.getSamples().get(index).getTime()) : "";
                                        if (clearestTime.length() > 0) {
                                            // With a custom location, the texts name the place;
                                            // otherwise the generic texts without a name are used.
                                            if (LocationCache.getCustomLocation(activity) != null) {
                                                String locationName = "";
                                                try {
                                                    // Only the part before the first comma is kept, so a
                                                    // name like "A, B" shows as "A".
                                                    locationName = LocationCache.getCustomLocation(activity).getName().split(",")[0];
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                                // The text is chosen first by the band of the lowest
                                                // sample (exactly 0, under 10, under 30, under 55,
                                                // under 90, then 90 and up) and then by the average.
                                                // clearestTime is the time of that lowest sample. The
                                                // strings ending in 0 take only the location name.
                                                if (minCloudCover == 0) {
                                                    if (averageCloudCover == 0) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_time0), locationName);
                                                    } else if (averageCloudCover < 10) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_time1), locationName, clearestTime);
                                                    } else if (averageCloudCover < 30) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_time2), locationName, clearestTime);
                                                    } else if (averageCloudCover < 55) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_time3), locationName, clearestTime);
                                                    } else if (averageCloudCover < 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_time6), locationName, clearestTime);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_timez), locationName, clearestTime);
                                                    }
                                                } else if (minCloudCover < 10) {
                                                    // For example, a lowest sample of 5 and an average
                                                    // of 25 fall into this band and the "< 30" branch,
                                                    // naming the place and the clearest time.
                                                    if (averageCloudCover <= 10) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_largen0), locationName);
                                                    } else if (averageCloudCover < 30) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_largen1), locationName, clearestTime);
                                                    } else if (averageCloudCover < 55) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_largen2), locationName, clearestTime);
                                                    } else if (averageCloudCover < 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_largen3), locationName, clearestTime);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_largenz), locationName, clearestTime);
                                                    }
                                                } else if (minCloudCover < 30) {
                                                    if (averageCloudCover <= 30) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_large0), locationName);
                                                    } else if (averageCloudCover < 55) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_large1), locationName, clearestTime);
                                                    } else if (averageCloudCover < 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_large2), locationName, clearestTime);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_largez), locationName, clearestTime);
                                                    }
                                                } else if (minCloudCover < 55) {
                                                    if (averageCloudCover <= 55) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint0), locationName);
                                                    } else if (averageCloudCover < 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint1), locationName, clearestTime);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint2), locationName, clearestTime);
                                                    }
                                                } else if (minCloudCover < 90) {
                                                    if (averageCloudCover <= 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hinty0), locationName);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hinty1), locationName, clearestTime);
                                                    }
                                                } else {
                                                    // The average equals the minimum only when every
                                                    // sample has the same value, so this branch tells a
                                                    // uniformly overcast day apart from one with a
                                                    // slightly clearer moment.
                                                    if (averageCloudCover == minCloudCover) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hintx0), locationName);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hintx1), locationName, clearestTime);
                                                    }
                                                }
                                            } else {
                                                // Same bands and thresholds as above, using the
                                                // generic strings that take no location name.
                                                if (minCloudCover == 0) {
                                                    if (averageCloudCover == 0) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_time0));
                                                    } else if (averageCloudCover < 10) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_time1), clearestTime);
                                                    } else if (averageCloudCover < 30) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_time2), clearestTime);
                                                    } else if (averageCloudCover < 55) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_time3), clearestTime);
                                                    } else if (averageCloudCover < 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_time6), clearestTime);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_timez), clearestTime);
                                                    }
                                                } else if (minCloudCover < 10) {
                                                    if (averageCloudCover <= 10) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_largen0));
                                                    } else if (averageCloudCover < 30) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_largen1), clearestTime);
                                                    } else if (averageCloudCover < 55) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_largen2), clearestTime);
                                                    } else if (averageCloudCover < 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_largen3), clearestTime);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_largenz), clearestTime);
                                                    }
                                                } else if (minCloudCover < 30) {
                                                    if (averageCloudCover <= 30) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_large0));
                                                    } else if (averageCloudCover < 55) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_large1), clearestTime);
                                                    } else if (averageCloudCover < 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_large2), clearestTime);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic_largez), clearestTime);
                                                    }
                                                } else if (minCloudCover < 55) {
                                                    if (averageCloudCover <= 55) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic0));
                                                    } else if (averageCloudCover < 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic1), clearestTime);
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_generic2), clearestTime);
                                                    }
                                                } else if (minCloudCover < 90) {
                                                    if (averageCloudCover <= 90) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_genericy0));
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_genericy1), clearestTime);
                                                    }
                                                } else {
                                                    if (averageCloudCover == minCloudCover) {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_genericx0));
                                                    } else {
                                                        desc = String.format(Locale.getDefault(), getString(R.string.moon_viewing_hint_genericx1), clearestTime);
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            desc = getString(R.string.moon_phase_not_visible);
                                        }
                                    }
                                    else {
                                        // A day entry with no samples gives the may-not-be-visible
                                        // text.
                                        desc = getString(R.string.moon_phase_may_not_be_visible);
                                    }
                                } else {
                                    // With no entry for the day, a day before the calendar's
                                    // instant gets the not-available-for-past text and any other
                                    // day the may-not-be-visible text; while following now,
                                    // selectedDate equals that instant, so it is not before it.
                                    if (selectedDate.before(calendar.getTime())) {
                                        desc = getString(R.string.moon_phase_not_available_past);
                                    } else {
                                        desc = getString(R.string.moon_phase_may_not_be_visible);
                                    }
                                }
                            }

                            // The view may already be destroyed when this posted task runs.
                            if (hintText != null) {
                                hintText.setText(desc);
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only delegates to super; the host is stored by the onAttach(Context) overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
