/*
 * Renders the moon home-screen widget. For each widget id it picks a layout from the stored width
 * and fills in today's phase name, illumination, the next moonrise or moonset (or the moon's age)
 * and a phase image, then sets a tap action that opens MainActivity. Sizes arrive through
 * onAppWidgetOptionsChanged, which saves the minimum width and height in default shared
 * preferences under per-widget keys. widgetSize reads them back on every onUpdate, so the options
 * callback must save before it redraws. createViews is the hook that subclasses override to change
 * the layout or styling while reusing all of onUpdate.
 */
package com.evlalor.mymoonphase.controllers.widgets;

import com.evlalor.mymoonphase.managers.MoonManager;
import com.evlalor.mymoonphase.models.CustomLocation;
import com.evlalor.mymoonphase.models.MoonEvent;
import com.evlalor.mymoonphase.models.MoonPhase;

import app.core.LocationCache;
import app.core.WeatherIcons;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.controllers.MainActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MainWidget extends AppWidgetProvider {

    /**
     * Maps a size in dp to a tier, where tier n covers sizes up to 70*(n+1)-30. So 110 or less
     * gives 1, 111–180 gives 2, 181–250 gives 3 and 251–320 gives 4. Tracing 250: the bounds 110
     * and 180 are below 250, so tier climbs to 4, where 250 < 250 fails and 3 is returned. Zero or
     * negative sizes give 1.
     */
    protected static int sizeTier(int size) {
        int tier = 2;
        while (((tier*70)-30) < size) {
            tier ++;
        }
        return tier-1;
    }

    /**
     * Returns {width, height} as saved by saveWidgetSize. A widget that has never reported its
     * options falls back to 250 by 60, which lands in width tier 3.
     */
    public int[] widgetSize(Context context, int appWidgetId) {
        int width = PreferenceManager.getDefaultSharedPreferences(context).getInt("widget-"+appWidgetId+"-width", 250);
        int height = PreferenceManager.getDefaultSharedPreferences(context).getInt("widget-"+appWidgetId+"-height", 60);
        return new int[]{width, height};
    }

    /**
     * Only the width tier picks the layout: 4 or more uses widget_4, 3 uses widget_3, 2 uses
     * widget_2 and anything lower uses widget_1. onUpdate later checks for widget_2 to drop the
     * illumination percentage, so the choice here also shapes the text.
     */
    protected RemoteViews createViews(Context context, int width, int height) {
        int heightTier = sizeTier(height);
        int widthTier = sizeTier(width);

        RemoteViews views;
        if (widthTier >= 4) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_4);
        }
        else if (widthTier == 3) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_3);
        }
        else if (widthTier == 2) {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_2);
        }
        else {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_1);
        }
        return views;
    }

    /**
     * The keys must match those read in widgetSize. commit writes synchronously, so both values
     * are stored before onAppWidgetOptionsChanged goes on to call onUpdate.
     */
    public void saveWidgetSize(Context context, int appWidgetId, int width, int height) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("widget-"+appWidgetId+"-width", width).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("widget-"+appWidgetId+"-height", height).commit();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        Log.d("MoonPhase", "Changed dimensions");
        // Reads the current options from the manager rather than from newOptions. The minimum
        // width and height are what get stored, so the tier follows the smallest size the launcher
        // reports.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        saveWidgetSize(context, appWidgetId, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        // Redraws only this widget, so its layout matches the new size straight away.
        onUpdate(context, appWidgetManager, new int[] {appWidgetId});
        super.onAppWidgetOptionsChanged(context,appWidgetManager,appWidgetId,newOptions);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        int N = appWidgetIds.length;

        // Phase data for now and for the same time tomorrow is computed once and shared by every
        // widget in the batch. Tomorrow's times are used only after today's last rise or set has
        // passed.
        MoonPhase info = MoonManager.getMoonPhaseWithDate(context, Calendar.getInstance().getTime());

        Date now = new Date();
        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.setTime(now);
        tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);

        MoonPhase nextDayInfo = MoonManager.getMoonPhaseWithDate(context, tomorrowCal.getTime());

        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            int[] size = widgetSize(context, appWidgetId);

            // Stays empty if the phase matches none of the cases, which gives text such as "
            // (50%)".
            String phaseName = "";

            RemoteViews views = createViews(context, size[0], size[1]);

            switch (info.getPhase()) {
                case WAXING_CRESCENT:
                    phaseName = context.getString(R.string.moon_waxing_crescent);
                    break;
                case WANING_CRESCENT:
                    phaseName = context.getString(R.string.moon_waning_crescent);
                    break;
                case WAXING_GIBBOUS:
                    phaseName = context.getString(R.string.moon_waxing_gibbous);
                    break;
                case WANING_GIBBOUS:
                    phaseName = context.getString(R.string.moon_waning_gibbous);
                    break;
                case FIRST_QUARTER:
                    phaseName = context.getString(R.string.moon_first_quarter);
                    break;
                case LAST_QUARTER:
                    phaseName = context.getString(R.string.moon_last_quarter);
                    break;
                case NEW:
                    phaseName = context.getString(R.string.moon_new);
                    break;
                case FULL:
                    phaseName = context.getString(R.string.moon_full);
                    break;
                default:
                    break;
            }

            // A special full or new moon replaces the ordinary phase name. Both overrides cannot
            // apply at once, because the phase carries a single label.
            if (info.getPhase() == MoonEvent.MoonPhaseLabel.FULL && info.isSpecialMoon()) {
                phaseName = context.getString(R.string.special_moon);
            }

            if (info.getPhase() == MoonEvent.MoonPhaseLabel.NEW && info.isSpecialMoon()) {
                phaseName = context.getString(R.string.special_moon_new);
            }

            // Every layout except widget_2 shows the percentage. Illumination of 0.995 or more is
            // pinned to 100; below that it is rounded, so 0.994 gives 99 and 0.5 gives 50, shown
            // as "name (50%)".
            if (views.getLayoutId() != R.layout.widget_2) {
                double illuminationPercentage;
                if (info.getIllumination() >= 0.995) {
                    illuminationPercentage = 100;
                }
                else {
                    illuminationPercentage = Math.round((info.getIllumination()*100));
                }
                views.setTextViewText(R.id.widget_info,
                        String.format(Locale.getDefault(),
                                "%s (%.0f%%)", phaseName, illuminationPercentage));
            }
            else {
                views.setTextViewText(R.id.widget_info,
                        String.format(Locale.getDefault(),
                                "%s", phaseName));
            }

            DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
            CustomLocation location = LocationCache.getCustomLocation(context);
            // Times are shown in the saved location's zone when it has a non-empty id, otherwise
            // in the device zone. TimeZone.getTimeZone returns GMT for an unrecognised id, so a
            // bad id falls back to GMT rather than to the device zone.
            TimeZone tz = TimeZone.getDefault();

            if (location != null && location.getTimeZoneId() != null && location.getTimeZoneId().length() > 0) {
                try {
                    TimeZone newTZ = TimeZone.getTimeZone(location.getTimeZoneId());
                    if (newTZ != null) {
                        tz = newTZ;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            format.setTimeZone(tz);

            String riseSetLabel;
            try {
                // Picks the next rise or set event to show. When the set is after the rise, the
                // moon rises and then sets today. Before the rise, the rise is shown; between the
                // two, the set is shown. After the set, tomorrow's rise is shown, or today's set
                // if tomorrow has no rise. If either time is missing, the moon's age is shown
                // instead.
                if (info.getMoonTimes() != null && info.getMoonTimes().getRise() != null && info.getMoonTimes().getSet() != null) {
                    if (info.getMoonTimes().getSet().after(info.getMoonTimes().getRise())) {
                        if (Calendar.getInstance().getTime().after(info.getMoonTimes().getSet())) {
                            if (nextDayInfo.getMoonTimes() != null && nextDayInfo.getMoonTimes().getRise() != null) {
                                riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_rise_with_time), format.format(nextDayInfo.getMoonTimes().getRise()));
                            }
                            else {
                                riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_set_with_time), format.format(info.getMoonTimes().getSet()));
                            }
                        }
                        else if (Calendar.getInstance().getTime().after(info.getMoonTimes().getRise())) {
                            riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_set_with_time), format.format(info.getMoonTimes().getSet()));
                        }
                        else {
                            riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_rise_with_time), format.format(info.getMoonTimes().getRise()));
                        }
                    }
                    else {
                        // Here the set comes before the rise, so the moon is up at the start of
                        // the day. Example with set 02:00 and rise 14:00: at 01:00 today's set is
                        // shown. At 10:00 the 14:00 rise is shown. At 20:00 tomorrow's set is
                        // shown, or today's rise if tomorrow has no set.
                        if (Calendar.getInstance().getTime().after(info.getMoonTimes().getRise())) {
                            if (nextDayInfo.getMoonTimes() != null && nextDayInfo.getMoonTimes().getSet() != null) {
                                riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_set_with_time), format.format(nextDayInfo.getMoonTimes().getSet()));
                            }
                            else {
                                riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_rise_with_time), format.format(info.getMoonTimes().getRise()));
                            }
                        }
                        else if (Calendar.getInstance().getTime().after(info.getMoonTimes().getSet())) {
                            riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_rise_with_time), format.format(info.getMoonTimes().getRise()));
                        }
                        else {
                            riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_set_with_time), format.format(info.getMoonTimes().getSet()));
                        }
                    }
                }
                else {
                    riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_age), info.getAge());
                }
                views.setTextViewText(R.id.widget_moonriseset, riseSetLabel);
            }
            catch (Exception ex) {
                // Any failure while reading or formatting the times falls back to the moon's age,
                // so the text view is set on every path.
                ex.printStackTrace();
                riseSetLabel = String.format(Locale.getDefault(), context.getString(R.string.moon_age), info.getAge());
                views.setTextViewText(R.id.widget_moonriseset, riseSetLabel);
            }

            try {
                // The phase image is chosen from the moon's age. If the lookup throws, the
                // layout's own default image stays.
                views.setImageViewResource(R.id.widgetPhase, WeatherIcons.getTemperatureBgIcon(context, info.getAge()));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            Intent intent = new Intent(context, MainActivity.class);
            // Uses request code 0 with FLAG_IMMUTABLE. Every widget builds an equal intent, so all
            // of them share one PendingIntent that opens MainActivity when widget_content is
            // tapped.
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_content, pending);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
