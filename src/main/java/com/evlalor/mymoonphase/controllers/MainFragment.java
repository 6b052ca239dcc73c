/*
 * Drives the main moon screen: it binds the layout's views, fills them with a moon phase, rise and
 * set times, golden and blue hours, distance, altitude, zodiac and a chart of coming phase events,
 * and writes a cloud-cover summary for the chosen day. A shared Calendar, cal, holds both the
 * display time zone and the current instant, and the day comparisons, midnight snaps and the
 * 28-day date strip are all computed in its zone. Picking a date in the strip goes through
 * changeDate, which normalizes selectedDate, redraws through updateMoon and rewrites the weather
 * label. onResume resets cal to now, applies the saved custom location's zone or the device zone,
 * and starts a timer that redraws the moon every three seconds until onPause cancels it. Views
 * exist only between onCreateView and onDestroyView, and onActivityCreated must run before the
 * date strip can be used.
 */
package com.evlalor.mymoonphase.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.managers.CacheManager;
import com.evlalor.mymoonphase.managers.DataManager;
import com.evlalor.mymoonphase.managers.MoonImageManager;
import com.evlalor.mymoonphase.managers.MoonManager;
import com.evlalor.mymoonphase.managers.SettingsManager;
import com.evlalor.mymoonphase.models.DateAdapter;
import com.evlalor.mymoonphase.models.MoonEvent;
import com.evlalor.mymoonphase.models.MoonPhase;
import com.evlalor.mymoonphase.models.SunMoonAdapter;
import com.evlalor.mymoonphase.models.WeatherDay;
import com.evlalor.mymoonphase.models.WeatherForecast;
import com.evlalor.mymoonphase.views.LineGraph;
import com.evlalor.mymoonphase.views.StarView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends Fragment {
    /**
     * Host cast to MainActivity; set by either onAttach overload and, if still null, taken from
     * getActivity() in onActivityCreated and changeWeatherLabel.
     */
    private MainActivity activity;
    /**
     * Short month-and-day pattern used in chart labels, giving for example "Mar 5" in an English
     * locale; its zone follows changeTimezones.
     */
    private SimpleDateFormat dayFormat;

    public MainFragment() {
    }

    private View rootView;

    public ImageView moonImage;
    private TextView moonTitleText;
    private TextView moonSubtitleText;
    private TextView goldenHourText;
    private TextView blueHourText;
    private TextView moonAgeText;
    private TextView moonDistanceText;
    private TextView moonAltitudeText;
    private TextView moonZodiacText;
    private TextView moonZodiacLabelText;
    /**
     * Short time style in the device locale; its zone is the display zone and is also handed to
     * SunMoonAdapter so listed times match.
     */
    private DateFormat timeFormat;
    public StarView starBackgroundView;
    /**
     * Reference calendar: its zone is the display zone and its instant is "now" as captured in
     * onActivityCreated or the last onResume, because changeTimezones only swaps the zone.
     */
    private Calendar cal;
    /**
     * Day being shown: cal's instant when it falls on today in cal's zone, otherwise midnight of
     * that day in cal's zone, as set by changeDate and changeWeatherLabel.
     */
    public Date selectedDate;
    /**
     * The 28 entries of the date strip: entry 0 is a start instant and entries 1 to 27 are the
     * following local midnights.
     */
    private ArrayList<Date> dates;
    private RecyclerView sunMoonRecyclerView;
    private SunMoonAdapter sunMoonAdapter;
    private RecyclerView dateRecyclerView;
    private LineGraph nextCycleChart;
    private DateAdapter dateAdapter;
    /**
     * Phase computed by the last updateMoon; buildCycleChart reads its future events, so it must
     * be set before the chart is built.
     */
    public MoonPhase selectedPhase;
    /**
     * Formats a day as yyyy-MM-dd to match WeatherDay date strings; the English locale keeps
     * digits and layout fixed whatever the device locale is.
     */
    private SimpleDateFormat isoDateFormat;
    public Date manuallySetDate;
    private TextView moreInformationText;
    /**
     * Drives the periodic moon refresh; at most one is live, since onResume cancels any earlier
     * one before starting another and onPause cancels it.
     */
    private Timer updateTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        dateRecyclerView = rootView.findViewById(R.id.dateRecyclerView);
        sunMoonRecyclerView = rootView.findViewById(R.id.sunMoonRecyclerView);
        moonImage = rootView.findViewById(R.id.moonImage);
        nextCycleChart = rootView.findViewById(R.id.nextCycleChart);
        moonTitleText = rootView.findViewById(R.id.moonTitle);
        moonSubtitleText = rootView.findViewById(R.id.moonSubtitle);
        goldenHourText = rootView.findViewById(R.id.goldenHourText);
        blueHourText = rootView.findViewById(R.id.blueHourText);
        moonAgeText = rootView.findViewById(R.id.moonAge);
        moonDistanceText = rootView.findViewById(R.id.moonDistance);
        moonAltitudeText = rootView.findViewById(R.id.moonAltitude);
        moonZodiacText = rootView.findViewById(R.id.moonZodiac);
        moreInformationText = rootView.findViewById(R.id.moreInformation);
        moonZodiacLabelText = rootView.findViewById(R.id.moonZodiacLabel);
        starBackgroundView = rootView.findViewById(R.id.starsBackground);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Views

        this.rootView = null;
        // Every view reference is dropped because the fragment object can outlive its view;
        // anything that touches these fields after this point finds null.
        this.dateRecyclerView = null;
        this.sunMoonRecyclerView = null;
        this.moonImage = null;
        this.nextCycleChart = null;
        this.moonTitleText = null;
        this.moonSubtitleText = null;
        this.goldenHourText = null;
        this.blueHourText = null;
        this.moonAgeText = null;
        this.moonDistanceText = null;
        this.moonAltitudeText = null;
        this.moonZodiacText = null;
        this.moreInformationText = null;
        this.moonZodiacLabelText = null;
        this.starBackgroundView = null;
        // The next view's list gets a new adapter.
        this.sunMoonAdapter = null;

        super.onDestroyView();
    }

    /**
     * Runs once the host activity exists: builds the formatters and cal, applies the display zone,
     * sets the starting selection and wires the date strip. The formatters and cal must be created
     * before changeTimezones, which sets the zone on each of them.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dayFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        cal = Calendar.getInstance();

        // Falls back to getActivity() when neither onAttach overload stored the host.
        try { if (activity == null) { activity = (MainActivity) getActivity(); } } catch (Exception e) { e.printStackTrace(); }
        try {
            // A saved custom location supplies its own zone name, otherwise the device zone is
            // used. dateAdapter does not exist yet at this point, so the adapter update inside
            // changeTimezones throws and is absorbed there; the strip is built just below instead.
            if (CacheManager.getCustomLocation(activity) != null) { changeTimezones(TimeZone.getTimeZone(CacheManager.getCustomLocation(activity).getTimezoneName())); }
            else { changeTimezones(TimeZone.getDefault()); }
        } catch (Exception e) { e.printStackTrace(); }

        manuallySetDate = cal.getTime();
        selectedDate = cal.getTime();

        // The resource boolean is resolved per device configuration, so the star background's
        // tablet mode is switched on only where the resources mark the device as a tablet.
        if (getResources().getBoolean(R.bool.isTablet)) { starBackgroundView.tablet = true; }

        dates = new ArrayList<>();
        Calendar futureCal = (Calendar) cal.clone();
        // Entry 0 keeps the current time so isSameDay matches it as today; each later entry moves
        // one day forward and is snapped to 00:00. With cal at 15:20 on the 5th, the entries are
        // the 5th at 15:20, the 6th at 00:00, the 7th at 00:00 and so on up to 27 days ahead.
        for (int i = 0; i < 28; i++) {
            if (i == 0) { dates.add(futureCal.getTime()); }
            else {
                // futureCal is a clone of cal, so both the day step and the field resets work in
                // the display zone, and month and year ends roll over through Calendar.add.
                futureCal.add(Calendar.DATE, 1);
                futureCal.set(Calendar.HOUR_OF_DAY, 0);
                futureCal.set(Calendar.MINUTE, 0);
                futureCal.set(Calendar.SECOND, 0);
                futureCal.set(Calendar.MILLISECOND, 0);
                dates.add(futureCal.getTime());
            }
        }

        View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from the clicked child view and indexes dates directly; the
                // adapter highlights it before changeDate redraws for that entry.
                int clickedPosition = dateRecyclerView.getChildLayoutPosition(view);
                dateAdapter.updateSelectedItem(clickedPosition);
                changeDate(dates.get(clickedPosition));
            }
        };
        dateAdapter = new DateAdapter(dates, dateRecyclerView, dateClickListener, cal.getTimeZone());
        dateRecyclerView.setAdapter(dateAdapter);
        // Left padding places the first item near the horizontal centre. With a 1080 px screen at
        // density 3.0, 45 dp is 135 px, so the padding is 540 − 135 = 405 px.
        dateRecyclerView.setPadding((int) ((getScreenWidth() / 2) - dpToPx(getContext(), 45)), 0, 0, 0);
    }

    /**
     * Restarts the screen on the current moment each time the fragment returns to the foreground,
     * then starts the periodic refresh.
     */
    public void onResume() {
        super.onResume();

        // Today is taken afresh, as the app may come back on a later day.
        cal = Calendar.getInstance();
        try {
            if (CacheManager.getCustomLocation(activity) != null) { changeTimezones(TimeZone.getTimeZone(CacheManager.getCustomLocation(activity).getTimezoneName())); }
            else { changeTimezones(TimeZone.getDefault()); }
        } catch (Exception e) { e.printStackTrace(); }
        // Selects now, rebuilds the strip from it and resets the strip's selection to its first
        // entry.
        changeDateAndOptions(cal.getTime());
        updateMoon();

        // A java.util.Timer runs its task on a background thread, so each tick posts updateMoon to
        // the UI thread, where views may be touched. A delay of 0 and a period of 3000 ms mean a
        // first tick at once, then one every three seconds at a fixed rate.
        try {
            if (updateTimer != null) { updateTimer.cancel(); updateTimer = null; }
            updateTimer = new Timer();
            updateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try { activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from a tick is caught and printed, so one failed
                            // redraw does not propagate out of the posted runnable.
                            try {
                                updateMoon();
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    }); } catch (Exception e) { e.printStackTrace(); }
                }
            }, 0, 3000);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Cancelling here pairs with the start in onResume, so no refresh ticks while the fragment is
     * not resumed.
     */
    public void onPause() {
        super.onPause();

        try {
            if (updateTimer != null) { updateTimer.cancel(); updateTimer = null; }
        } catch(Exception e) {
        }
    }

    /**
     * Turns selectedPhase's future events into chart points: new at 0, both quarters at 50 and
     * full at 100, each labelled with name, day and time on three lines in the display zone. Event
     * kinds outside these four add no point.
     */
    private void buildCycleChart() {
        ArrayList<LineGraph.Line.LinePoint> dataPoints = new ArrayList<>();

        for (MoonEvent event : selectedPhase.getFutureEvents()) {
            switch (event.getEvent()) {
                case FULL:
                    dataPoints.add(new LineGraph.Line.LinePoint(100, "Full\n" + dayFormat.format(event.getDate()) + "\n" + timeFormat.format(event.getDate())));
                    break;
                case NEW:
                    dataPoints.add(new LineGraph.Line.LinePoint(0, "New\n" + dayFormat.format(event.getDate()) + "\n" + timeFormat.format(event.getDate())));
                    break;
                case FIRST_QUARTER:
                    dataPoints.add(new LineGraph.Line.LinePoint(50, "First Q.\n" + dayFormat.format(event.getDate()) + "\n" + timeFormat.format(event.getDate())));
                    break;
                case LAST_QUARTER:
                    dataPoints.add(new LineGraph.Line.LinePoint(50, "Last Q.\n" + dayFormat.format(event.getDate()) + "\n" + timeFormat.format(event.getDate())));
                    break;
            }
        }

        LineGraph.Line line = new LineGraph.Line(-1, dataPoints, false);
        ArrayList<LineGraph.Line> lines = new ArrayList<>();
        lines.add(line);

        nextCycleChart.setData("%", lines);
        nextCycleChart.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes everything for the selected day and writes it to the views. It is called after
     * every date change and on each timer tick, so it has to run on the UI thread and only while
     * the views exist.
     */
    public void updateMoon() {
        // For the day held in cal the instant stored in cal is used; any other day is taken from
        // its midnight in cal's zone. cal keeps the instant it was given in the last onResume,
        // since only its zone is changed after that.
        Date currentDate = (Date) selectedDate.clone();
        currentDate = (isSameDay(currentDate.getTime()) ? cal.getTime() : startOfDay(currentDate));

        MoonPhase moon = MoonManager.getMoonPhaseWithDate(activity, currentDate);
        String phaseName = "";
        // A phase outside these eight cases leaves the name empty, and the title then shows only
        // the percentage.
        switch (moon.getPhase()) {
            case NEW:
                phaseName = "New Moon";
                break;
            case FULL:
                phaseName = "Full Moon";
                break;
            case FIRST_QUARTER:
                phaseName = "First Quarter";
                break;
            case LAST_QUARTER:
                phaseName = "Last Quarter";
                break;
            case WANING_CRESCENT:
                phaseName = "Waning Crescent";
                break;
            case WAXING_CRESCENT:
                phaseName = "Waxing Crescent";
                break;
            case WANING_GIBBOUS:
                phaseName = "Waning Gibbous";
                break;
            case WAXING_GIBBOUS:
                phaseName = "Waxing Gibbous";
                break;
        }
        try {
            // The resource id is compared with the one stored in the view's tag, so the drawable
            // is reloaded only when the age maps to a different image rather than on every
            // three-second tick. actualImage starts from a placeholder that the tag replaces when
            // one exists.
            Integer imageResource = MoonImageManager.getMoonImageForAge(activity, moon.getMoonAge());
            Integer actualImage = -9999;
            try { if (moonImage.getTag() != null) { actualImage = (Integer) moonImage.getTag(); } } catch (Exception e) { e.printStackTrace(); }
            if (actualImage.intValue() != imageResource.intValue()) {
                moonImage.setImageResource(MoonImageManager.getMoonImageForAge(activity, moon.getMoonAge()));
                moonImage.setTag(imageResource);
            }
        } catch (Exception e) { e.printStackTrace(); }
        // The visible fraction is scaled and floored: 0.987 gives floor(98.7) = 98 and the title
        // "Full Moon (98%)", so 100% appears only when the fraction is at least 1.0.
        moonTitleText.setText(
                String.format(
                        Locale.getDefault(),
                        "%s (%.0f%%)",
                        phaseName,
                        Math.floor(moon.getVisiblePercentage() * 100)));

        // The adapter is created on a view's first update; later ticks swap its data.
        if (sunMoonAdapter == null) {
            // Passing timeFormat's zone keeps the listed rise and set times in the display zone.
            sunMoonAdapter = new SunMoonAdapter(moon.getSunRiseSet(), moon.getMoonRiseSet(), timeFormat.getTimeZone());
            sunMoonRecyclerView.setAdapter(sunMoonAdapter);
        }
        else { sunMoonAdapter.updateData(moon.getSunRiseSet(), moon.getMoonRiseSet(), timeFormat.getTimeZone()); }

        // Two lines are built: sunrise to the golden hour's rise time, then the golden hour's set
        // time to sunset. Missing golden-hour data or a missing sunrise or sunset time shows "-".
        if (moon.getGoldenHour() != null && moon.getSunRiseSet() != null) {
            if (moon.getSunRiseSet().getRiseTime() != null && moon.getSunRiseSet().getSetTime() != null)
                goldenHourText.setText(
                        String.format(
                                "%s - %s\n%s - %s",
                                timeFormat.format(moon.getSunRiseSet().getRiseTime()),
                                timeFormat.format(moon.getGoldenHour().getRiseTime()),
                                timeFormat.format(moon.getGoldenHour().getSetTime()),
                                timeFormat.format(moon.getSunRiseSet().getSetTime())));
            else
                goldenHourText.setText("-");
        } else {
            goldenHourText.setText("-");
        }
        // Two lines are built: the morning start and end, then the evening start and end.
        if (moon.getBlueHour() != null) {
            blueHourText.setText(
                    String.format(
                            "%s - %s\n%s - %s",
                            timeFormat.format(moon.getBlueHour().getMorningTimes().getRiseTime()),
                            timeFormat.format(moon.getBlueHour().getMorningTimes().getSetTime()),
                            timeFormat.format(moon.getBlueHour().getEveningTimes().getRiseTime()),
                            timeFormat.format(moon.getBlueHour().getEveningTimes().getSetTime())));
        } else {
            blueHourText.setText("-");
        }

        // Grouped per device locale with no decimals: 384399.6 km shows as "384,400 km" in an
        // English locale, and in miles it is first multiplied by 0.621371, giving "238,855 mi".
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(0);
        // A distance of zero or below is treated as no data, so distance, altitude and zodiac all
        // show "-".
        if (moon.getMoonDistance() > 0.0) {
            if (SettingsManager.getUnitOfMeasure(activity).equals("miles"))
                this.moonDistanceText.setText(String.format("%s mi", formatter.format((moon.getMoonDistance() * 0.621371))));
            else
                this.moonDistanceText.setText(String.format("%s km", formatter.format(moon.getMoonDistance())));
            // The altitude is in radians and is scaled by degrees per radian, so 0.5 rad becomes
            // "28.65°".
            moonAltitudeText.setText(String.format(Locale.getDefault(),"%.2f°",  moon.getAltitude() * 57.2958));
            try {
                String zodiacText = "-";
                if (moon.getZodiac() != null) {
                    zodiacText = zodiacLabelToString(moon.getZodiac());
                    // For a day other than today the moon can change sign between midnight and the
                    // end of that day, so both signs are shown when they differ, as in
                    // "Aries/Taurus"; today shows only the current sign. An empty name from an
                    // unmapped value skips the pairing.
                    if (zodiacText.length() > 0 && moon.getZodiacAtEndOfDay() != null && selectedDate != null && !isSameDay(selectedDate.getTime())) {
                        String endOfDayZodiacText = zodiacLabelToString(moon.getZodiacAtEndOfDay());
                        if (!zodiacText.equals(endOfDayZodiacText)) {
                            zodiacText = String.format("%s/%s", zodiacText, endOfDayZodiacText);
                        }
                    }
                }

                moonZodiacText.setText(zodiacText);
            } catch (Exception e ) { try { moonZodiacText.setText("-"); } catch (Exception e2) { e2.printStackTrace(); } e.printStackTrace(); }
        } else { moonDistanceText.setText("-"); moonAltitudeText.setText("-"); moonZodiacText.setText("-"); }

        // Age with one decimal in the device locale, so 14.76 shows as "14.8 days".
        moonAgeText.setText(String.format(Locale.getDefault(), "%.1f days", moon.getMoonAge()));
        // Stored before buildCycleChart, which reads this field.
        selectedPhase = moon;
        buildCycleChart();
    }

    /**
     * Selects afterDate and restarts the strip at it: entry 0 is afterDate itself and the rest are
     * the next 27 local midnights. Cloning cal keeps the display zone while setTime moves the
     * clone to afterDate.
     */
    public void changeDateAndOptions(Date afterDate) {
        changeDate(afterDate);

        dates = new ArrayList<>();
        Calendar futureCal = (Calendar) cal.clone();
        futureCal.setTime(afterDate);
        for (int i = 0; i < 28; i++) {
            if (i == 0) { dates.add(futureCal.getTime()); }
            else {
                futureCal.add(Calendar.DATE, 1);
                futureCal.set(Calendar.HOUR_OF_DAY, 0);
                futureCal.set(Calendar.MINUTE, 0);
                futureCal.set(Calendar.SECOND, 0);
                futureCal.set(Calendar.MILLISECOND, 0);
                dates.add(futureCal.getTime());
            }
        }

        // The selection goes back to entry 0, which now holds the date just selected.
        dateAdapter.updateSelectedItem(0);
        dateAdapter.updateData(dates, cal.getTimeZone());
    }

    public void changeDate(Date date) {
        // A copy is taken so the midnight snap below never changes the caller's Date.
        selectedDate = (Date) date.clone();

        // A day other than today is shown from its midnight, and the label reads "Zodiacs" because
        // the zodiac line may then carry two signs; today keeps the instant it was given.
        if (!this.isSameDay(date.getTime())) { selectedDate = this.startOfDay(selectedDate); moreInformationText.setText(R.string.more_information_midnight); moonZodiacLabelText.setText("Zodiacs"); }
        else { moreInformationText.setText(R.string.more_information); moonZodiacLabelText.setText("Moon Zodiac"); }

        // Both calls read the selectedDate normalized just above; updateMoon redraws the moon and
        // changeWeatherLabel posts the cloud summary.
        updateMoon();
        changeWeatherLabel();
    }

    /**
     * Maps the enum to its English name; a value outside the twelve cases returns an empty string,
     * which updateMoon does not pair with an end-of-day sign.
     */
    private static String zodiacLabelToString(MoonEvent.MoonZodiacLabel zodiac) {
        String zodiacLabel = "";
        switch (zodiac) {
            case ARIES:
                zodiacLabel = "Aries";
                break;
            case TAURUS:
                zodiacLabel = "Taurus";
                break;
            case GEMINI:
                zodiacLabel = "Gemini";
                break;
            case CANCER:
                zodiacLabel = "Cancer";
                break;
            case LEO:
                zodiacLabel = "Leo";
                break;
            case VIRGO:
                zodiacLabel = "Virgo";
                break;
            case LIBRA:
                zodiacLabel = "Libra";
                break;
            case SCORPIO:
                zodiacLabel = "Scorpio";
                break;
            case SAGITTARIUS:
                zodiacLabel = "Sagittarius";
                break;
            case CAPRICORN:
                zodiacLabel = "Capricorn";
                break;
            case AQUARIUS:
                zodiacLabel = "Aquarius";
                break;
            case PISCES:
                zodiacLabel = "Pisces";
                break;
            default:
                break;
        }

        return zodiacLabel;
    }

    /**
     * Converts dp to pixels using the display density, so 45 dp at density 2.0 gives 90.0 px.
     */
    public static double dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Width in pixels as reported by Display.getSize for the host's default display, so it needs
     * an attached activity.
     */
    private int getScreenWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Compares calendar days in cal's zone against cal's own instant. With cal in UTC+10 at 23:30
     * on the 5th, 14:00 UTC on the 5th is 00:00 on the 6th locally, so it is not the same day.
     */
    private boolean isSameDay(long time) {
        Calendar referenceCal = (Calendar) cal.clone();
        Calendar otherCal = (Calendar) cal.clone();
        otherCal.setTimeInMillis(time);

        return (referenceCal.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR)
                && referenceCal.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH)
                && referenceCal.get(Calendar.DAY_OF_MONTH) == otherCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Midnight of the date's day in cal's zone: 15:20 on the 5th becomes 00:00 on the 5th, and cal
     * itself is left unchanged because a clone is edited.
     */
    private Date startOfDay(Date date) {
        Calendar oldCal = (Calendar) cal.clone();
        oldCal.setTime(date);
        oldCal.set(Calendar.HOUR_OF_DAY, 0);
        oldCal.set(Calendar.MINUTE, 0);
        oldCal.set(Calendar.SECOND, 0);
        oldCal.set(Calendar.MILLISECOND, 0);

        return oldCal.getTime();
    }

    /**
     * Switches every formatter and cal to the given zone so labels, day comparisons and midnights
     * agree, then rebuilds the 28 dates from cal's instant. cal's zone is set before it is cloned,
     * so the new entries snap to midnight in the new zone.
     */
    public void changeTimezones (TimeZone tz) {
        dayFormat.setTimeZone(tz);
        timeFormat.setTimeZone(tz);
        isoDateFormat.setTimeZone(tz);
        cal.setTimeZone(tz);

        // rebuild the date list in the new timezone
        dates = new ArrayList<>();
        Calendar futureCal = (Calendar) cal.clone();
        for (int i = 0; i < 28; i++) {
            if (i == 0) { dates.add(futureCal.getTime()); }
            else {
                futureCal.add(Calendar.DATE, 1);
                futureCal.set(Calendar.HOUR_OF_DAY, 0);
                futureCal.set(Calendar.MINUTE, 0);
                futureCal.set(Calendar.SECOND, 0);
                futureCal.set(Calendar.MILLISECOND, 0);
                dates.add(futureCal.getTime());
            }
        }

        // The exception is ignored because dateAdapter is still null when this runs from
        // onActivityCreated; once the adapter exists it receives the new list and zone.
        try { dateAdapter.updateData(dates, cal.getTimeZone()); } catch (Exception e) { }
    }

    /**
     * Stores the host when the context is an Activity; the cast throws if that Activity is not a
     * MainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity hostActivity;
        if (context instanceof Activity) { hostActivity = (Activity) context; } else { hostActivity = null; }
        if (hostActivity != null) {
            this.activity = (MainActivity) hostActivity;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the host through this overload only below API 23; on later versions the Context
        // overload above sets it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { this.activity = (MainActivity) activity; }
    }

    /**
     * May be called from any thread: the message is posted to the UI thread, and a missing
     * subtitle view only prints the exception.
     */
    public void recheckingWeather () {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try { moonSubtitleText.setText("Fetching new weather forecasts based on your new location..."); } catch(Exception e) { e.printStackTrace(); }
                }
            });
        }
    }

    /**
     * Picks the forecast day for the selected date, reduces its entries to the lowest, highest and
     * mean cloud cover, and writes a matching sentence to the subtitle. All of the work runs on
     * the UI thread because it reads and writes selectedDate and views.
     */
    public void changeWeatherLabel() {
        try { if (activity == null) { activity = (MainActivity) getActivity(); } } catch (Exception e) { e.printStackTrace(); }
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String label = "";

                    // Normalizes selectedDate the same way changeDate does, so the ISO string
                    // below names the intended local day.
                    if (!isSameDay(selectedDate.getTime())) { selectedDate = startOfDay(selectedDate); }
                    else { selectedDate = cal.getTime(); }

                    ArrayList<WeatherDay> forecasts = DataManager.getWeatherForecasts();
                    String selectedDateString = isoDateFormat.format(selectedDate);
                    WeatherDay selectedDay = null;

                    // Without forecast data the subtitle stays unchanged; an empty list instead
                    // writes an empty label.
                    if (forecasts == null) { return; }

                    if (forecasts.size() > 0) {
                        Iterator dayIterator = forecasts.iterator();

                        while (dayIterator.hasNext()) {
                            WeatherDay wd = (WeatherDay) dayIterator.next();
                            // Days are matched by their yyyy-MM-dd string in the display zone, and
                            // the first match wins.
                            if (selectedDateString.equals(wd.getDateString())) { selectedDay = wd; break;}
                        }

                        if (selectedDay != null) {
                            if (selectedDay.getForecasts().size() > 0) {
                                // The scan finds the lowest cover, keeping the first entry on ties
                                // since the test is strict, and also the highest and the sum for
                                // the mean. Starting at 999.0 lets any coverage below that value
                                // replace it. Coverages 20, 5 and 40 give a lowest of 5 at index 1
                                // and a mean of 21.7.
                                int clearestForecast = -1;
                                double clearestRate = 999.0;
                                int forecastIndex = 0;
                                double averageCloudRate = 0.0;
                                double worstCloudRate = -1.0;

                                Iterator forecastIterator = selectedDay.getForecasts().iterator();
                                while (forecastIterator.hasNext()) {
                                    WeatherForecast wf = (WeatherForecast) forecastIterator.next();

                                    if (wf.getCloudCoverage() < clearestRate) {
                                        clearestRate = wf.getCloudCoverage();
                                        clearestForecast = forecastIndex;
                                    }

                                    if (wf.getCloudCoverage() > worstCloudRate) {
                                        worstCloudRate = wf.getCloudCoverage();
                                    }

                                    averageCloudRate = averageCloudRate + wf.getCloudCoverage();

                                    forecastIndex++;
                                }

                                // The day's list size is known to be above zero here, since an
                                // empty list takes the other branch.
                                averageCloudRate = averageCloudRate / selectedDay.getForecasts().size();
                                String clearestTimeOfDay = "";
                                // Time of the clearest entry, formatted in the display zone.
                                if (clearestForecast >= 0) { clearestTimeOfDay = timeFormat.format(selectedDay.getForecasts().get(clearestForecast).getTime()); }

                                if (clearestTimeOfDay.length() > 0) {
                                    String city = "";

                                    if (CacheManager.getCustomLocation(activity) != null) {
                                        // The city is the text before the first comma of the saved
                                        // location name, so "Springfield, State" gives
                                        // "Springfield"; a failure leaves it empty.
                                        try { city = CacheManager.getCustomLocation(activity).getLocationName().split(",")[0]; } catch (Exception e) { e.printStackTrace(); }

                                        // Outer bands test the lowest cover (exactly 0, under 10,
                                        // 30, 55, 90, or more) and inner bands test the mean. For
                                        // 20, 5 and 40 the under-10 band and its under-30 case
                                        // apply, giving "Slightly cloudy sky in Springfield, but
                                        // you should get a mostly clear sky shortly after" the
                                        // time of the 5% entry.
                                        if (clearestRate == 0.0) {
                                            if (averageCloudRate == 0.0) { label = String.format(Locale.getDefault(), "It's going to be very clear for most of the night in %s! Enjoy the sky!", city); }
                                            else if (averageCloudRate < 10.0) { label = String.format(Locale.getDefault(), "It'll be clear for most of the night in %s! Best viewing time is after %s.", city, clearestTimeOfDay); }
                                            else if (averageCloudRate < 30.0) { label = String.format(Locale.getDefault(), "Slightly cloudy sky in %s, but you should get a clear sky shortly after %s.", city, clearestTimeOfDay); }
                                            else if (averageCloudRate < 55.0) { label = String.format(Locale.getDefault(), "Partly cloudy sky in %s, but you should get a clear sky shortly after %s.", city, clearestTimeOfDay); }
                                            else if (averageCloudRate < 90.0) { label = String.format(Locale.getDefault(), "Mostly cloudy sky in %s, but you should get a clear sky shortly after %s.", city, clearestTimeOfDay); }
                                            else { label = String.format(Locale.getDefault(), "Very cloudy sky in %s, but you should get a clear sky shortly after %s.", city, clearestTimeOfDay); }
                                        } else if (clearestRate < 10.0) {
                                            if (averageCloudRate <= 10.0) {
                                                label = String.format(Locale.getDefault(), "It's going to be mostly clear for most of the night in %s! Enjoy the sky!", city);
                                            } else if (averageCloudRate < 30.0) {
                                                label = String.format(Locale.getDefault(), "Slightly cloudy sky in %s, but you should get a mostly clear sky shortly after %s.", city, clearestTimeOfDay);
                                            } else if (averageCloudRate < 55.0) {
                                                label = String.format(Locale.getDefault(), "Partly cloudy sky in %s, but you should get a mostly clear sky shortly after %s.", city, clearestTimeOfDay);
                                            } else if (averageCloudRate < 90.0) {
                                                label = String.format(Locale.getDefault(), "Mostly cloudy sky in %s, but you should get a mostly clear sky shortly after %s.", city, clearestTimeOfDay);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky in %s, but you should get a mostly clear sky shortly after %s.", city, clearestTimeOfDay);
                                            }
                                        } else if (clearestRate < 30.0) {
                                            if (averageCloudRate <= 30.0) {
                                                label = String.format(Locale.getDefault(), "Slight cloud coverage for most of the night in %s. You should see the moon.", city);
                                            } else if (averageCloudRate < 55.0) {
                                                label = String.format(Locale.getDefault(), "Partly cloudy sky in %s, but you should see sky slightly more clearly after %s.", city, clearestTimeOfDay);
                                            } else if (averageCloudRate < 90.0) {
                                                label = String.format(Locale.getDefault(), "Mostly cloudy sky in %s, but you should see sky slightly more clearly after %s.", city, clearestTimeOfDay);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky in %s, but you should see sky slightly more clearly after %s.", city, clearestTimeOfDay);
                                            }
                                        } else if (clearestRate < 55.0) {
                                            if (averageCloudRate <= 55.0) {
                                                label = String.format(Locale.getDefault(), "Partial cloud coverage for most of the night in %s. Less likely to see the sky clearly.", city);
                                            } else if (averageCloudRate < 90.0) {
                                                label = String.format(Locale.getDefault(), "Mostly cloudy sky in %s. Best time to view the sky clearly is after %s.", city, clearestTimeOfDay);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky in %s. Best time to view the sky clearly is after %s.", city, clearestTimeOfDay);
                                            }
                                        } else if (clearestRate < 90.0) {
                                            if (averageCloudRate <= 90.0) {
                                                label = String.format(Locale.getDefault(), "High cloud coverage for most of the night in %s. Unlikely to see the sky as clearly.", city);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky in %s. Unlikely to see sky clearly, but the sky's clearest time is %s.", city, clearestTimeOfDay);
                                            }
                                        } else {
                                            // The mean equals the lowest value only when every
                                            // entry has the same cover, so there is no clearer
                                            // time to name.
                                            if (averageCloudRate == clearestRate) {
                                                label = String.format(Locale.getDefault(), "Very high cloud coverage in %s. Unlikely to see sky clearly sadly.", city);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very high cloud coverage in %s. Unlikely to see sky clearly, but the sky's clearest time is %s.", city, clearestTimeOfDay);
                                            }
                                        }
                                    } else {
                                        // Same bands and thresholds as above, with the city left
                                        // out when no custom location is saved.
                                        if (clearestRate == 0.0) {
                                            if (averageCloudRate == 0.0) {
                                                label = String.format(Locale.getDefault(), "It's going to be very clear for most of the night! Enjoy the sky!");
                                            } else if (averageCloudRate < 10.0) {
                                                label = String.format(Locale.getDefault(), "It'll be clear for most of the night! Best viewing time is after %s.", clearestTimeOfDay);
                                            } else if (averageCloudRate < 30.0) {
                                                label = String.format(Locale.getDefault(), "Slightly cloudy sky, but you should get a clear sky shortly after %s.", clearestTimeOfDay);
                                            } else if (averageCloudRate < 55.0) {
                                                label = String.format(Locale.getDefault(), "Partly cloudy sky, but you should get a clear sky shortly after %s.", clearestTimeOfDay);
                                            } else if (averageCloudRate < 90.0) {
                                                label = String.format(Locale.getDefault(), "Mostly cloudy sky, but you should get a clear sky shortly after %s.", clearestTimeOfDay);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky, but you should get a clear sky shortly after %s.", clearestTimeOfDay);
                                            }
                                        } else if (clearestRate < 10.0) {
                                            if (averageCloudRate <= 10.0) {
                                                label = String.format(Locale.getDefault(), "It's going to be mostly clear for most of the night! Enjoy the sky!");
                                            } else if (averageCloudRate < 30.0) {
                                                label = String.format(Locale.getDefault(), "Slightly cloudy sky, but you should get a mostly clear sky shortly after %s.", clearestTimeOfDay);
                                            } else if (averageCloudRate < 55.0) {
                                                label = String.format(Locale.getDefault(), "Partly cloudy sky, but you should get a mostly clear sky shortly after %s.", clearestTimeOfDay);
                                            } else if (averageCloudRate < 90.0) {
                                                label = String.format(Locale.getDefault(), "Mostly cloudy sky, but you should get a mostly clear sky shortly after %s.", clearestTimeOfDay);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky, but you should get a mostly clear sky shortly after %s.", clearestTimeOfDay);
                                            }
                                        } else if (clearestRate < 30.0) {
                                            if (averageCloudRate <= 30.0) {
                                                label = String.format(Locale.getDefault(), "Slight cloud coverage for most of the night. You should see the moon.");
                                            } else if (averageCloudRate < 55.0) {
                                                label = String.format(Locale.getDefault(), "Partly cloudy sky, but you should see sky slightly more clearly after %s.", clearestTimeOfDay);
                                            } else if (averageCloudRate < 90.0) {
                                                label = String.format(Locale.getDefault(), "Mostly cloudy sky, but you should see sky slightly more clearly after %s.", clearestTimeOfDay);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky, but you should see sky slightly more clearly after %s.", clearestTimeOfDay);
                                            }
                                        } else if (clearestRate < 55.0) {
                                            if (averageCloudRate <= 55.0) {
                                                label = String.format(Locale.getDefault(), "Partial cloud coverage for most of the night. Less likely to see the sky clearly.");
                                            } else if (averageCloudRate < 90.0) {
                                                label = String.format(Locale.getDefault(), "Mostly cloudy sky. Best time to view the sky clearly is after %s.", clearestTimeOfDay);
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky. Best time to view the sky clearly is after %s.", clearestTimeOfDay);
                                            }
                                        } else if (clearestRate < 90.0) {
                                            if (averageCloudRate <= 90.0) {
                                                label = String.format(Locale.getDefault(), "High cloud coverage for most of the night. Unlikely to see the sky as clearly.");
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very cloudy sky. Unlikely to see sky clearly, but the sky's clearest time is %s.", clearestTimeOfDay);
                                            }
                                        } else {
                                            if (averageCloudRate == clearestRate) {
                                                label = String.format(Locale.getDefault(), "Very high cloud coverage. Unlikely to see sky clearly sadly.");
                                            } else {
                                                label = String.format(Locale.getDefault(), "Very high cloud coverage. Unlikely to see sky clearly, but the sky's clearest time is %s.", clearestTimeOfDay);
                                            }
                                        }
                                    }
                                } else {
                                    // Reached only when the clearest time formats to an empty
                                    // string, as when no entry's cover was below 999.0.
                                    label = "We hope you enjoy the sky! Unable to predict the cloudiness on this date.";
                                }
                            } else {
                                // The matching day exists but holds no forecast entries.
                                label = "No weather information available for this date. It's probably too far in advance to accurately predict.";
                            }
                        } else {
                            // With no entry for the day, dates before cal's instant count as past
                            // and later ones as beyond the forecast range. Today never counts as
                            // past because selectedDate was set to cal's instant above.
                            if (selectedDate.before(cal.getTime())) {
                                label = "No weather information available for this date. We can't provide weather for dates in the past sadly.";
                            } else {
                                label = "No weather information available for this date. It's probably too far in advance to accurately predict.";
                            }
                        }
                    }

                    // The view may already be gone when the posted runnable runs after
                    // onDestroyView.
                    if (moonSubtitleText != null) {
                        moonSubtitleText.setText(label);
                    }
                }
            });
        }
    }
}
