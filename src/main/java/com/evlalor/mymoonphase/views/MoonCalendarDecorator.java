/*
 * Decorator for the Material date picker that puts a moon-phase icon above each valid day on which
 * a phase event falls. The first call to getCompoundDrawableTop lazily sets up a calendar in the
 * custom location's time zone and decides the hemisphere. Every call then reuses that one
 * calendar, asks MoonManager for the phase events for the date and looks for one on that exact
 * day. Each icon is built once and cached in a field, and first and last quarter trade icons in
 * the southern hemisphere.
 */
package com.evlalor.mymoonphase.views;

import app.core.LocationCache;

import com.evlalor.mymoonphase.managers.MoonManager;
import com.evlalor.mymoonphase.models.CustomLocation;
import com.evlalor.mymoonphase.models.MoonEvent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.datepicker.DayViewDecorator;
import com.evlalor.mymoonphase.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * DayViewDecorator for the Material date picker.
 * Displays each day's principal moon phase (if there is one)
 * as an icon
 */
public class MoonCalendarDecorator extends DayViewDecorator {

    /**
     * Stays false unless a latitude below zero is found, so any failed or missing location gives
     * the northern icons.
     */
    private boolean southernHemisphere;
    /**
     * Null until the first draw, so it also marks whether initLocation has run; it is changed in
     * place on every call.
     */
    private Calendar calendar;
    /**
     * Each icon is cached on first use; the quarter icons are shared by both hemisphere branches,
     * so each drawable is built at most once.
     */
    private Drawable newMoonIcon;
    private Drawable fullMoonIcon;
    private Drawable firstQuarterIcon;
    private Drawable lastQuarterIcon;

    /**
     * The parcel is ignored, so a restored decorator has no cached state and runs initLocation
     * again on its next draw.
     */
    public static final Parcelable.Creator<MoonCalendarDecorator> CREATOR = new Parcelable.Creator<MoonCalendarDecorator>() {
        @Override
        public MoonCalendarDecorator createFromParcel(Parcel in) {
            return new MoonCalendarDecorator();
        }

        @Override
        public MoonCalendarDecorator[] newArray(int size) {
            return new MoonCalendarDecorator[size];
        }
    };

    /**
     * Sources are checked in order: custom location, then last location, then saved location, and
     * the first non-null one decides the hemisphere. Only the custom location sets the time zone;
     * otherwise the calendar keeps the device default zone.
     */
    private void initLocation(Context context) {
        calendar = Calendar.getInstance();
        CustomLocation location = null;
        try{
            location = LocationCache.getCustomLocation(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(location != null) {
            try {
                calendar.setTimeZone(TimeZone.getTimeZone(location.getTimeZoneId()));
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Reset before the checks, so an exception thrown partway through leaves the northern
            // setting.
            southernHemisphere = false;
            if(location != null) {
                if(location.getLatitude() < 0)
                    southernHemisphere = true;
            } else if(LocationCache.getLastLocation() != null) {
                if(LocationCache.getLastLocation().getLatitude() < 0)
                    southernHemisphere = true;
            } else if(LocationCache.getSavedLocation(context) != null) {
                if(LocationCache.getSavedLocation(context).getLatitude() < 0)
                    southernHemisphere = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Drawable getCompoundDrawableTop(Context context, int year, int month, int day, boolean valid, boolean selected) {
        if(calendar == null)
            initLocation(context);
        // Setting the day, month and year and then zeroing the time gives midnight of that day in
        // the calendar's zone.
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        ArrayList<MoonEvent> moonPhases = MoonManager.getMoonPhases(calendar);
        MoonEvent moonPhase = null;
        // The clone keeps the location's time zone, so each event's day is read in that zone; an
        // event late at night UTC can fall on the next day there.
        Calendar tempCalendar = (Calendar) calendar.clone();
        for(MoonEvent event : moonPhases) {
            tempCalendar.setTime(event.getDate());
            if(tempCalendar.get(Calendar.YEAR) == year && tempCalendar.get(Calendar.MONTH) == month
                    && tempCalendar.get(Calendar.DAY_OF_MONTH) == day) {
                moonPhase = event;
                break;
            }
        }
        // Days with no event, and days the picker marks invalid, get no icon.
        if(moonPhase == null)
            return null;
        if(!valid)
            return null;
        //Icon size and bottom inset in pixels
        Resources res = context.getResources();
        // A 5dp bottom inset and a 14dp icon; at density 2 that is 10px and 28px, so the bounds
        // are 28 by 38 and the icon sits above a gap.
        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, res.getDisplayMetrics());
        if(moonPhase.getType() == MoonEvent.MoonPhaseLabel.FULL) {
            if(fullMoonIcon == null) {
                Drawable img = ResourcesCompat.getDrawable(res, R.drawable.full_moon, null);
                fullMoonIcon = new InsetDrawable(img, 0, 0, 0, offset);
                fullMoonIcon.setBounds(0, 0, size, size + offset);
            }
            return fullMoonIcon;
        } else if(moonPhase.getType() == MoonEvent.MoonPhaseLabel.NEW) {
            if(newMoonIcon == null) {
                Drawable img = ResourcesCompat.getDrawable(res, R.drawable.new_moon, null);
                newMoonIcon = new InsetDrawable(img, 0, 0, 0, offset);
                newMoonIcon.setBounds(0, 0, size, size + offset);
            }
            return newMoonIcon;
        } else if(moonPhase.getType() == MoonEvent.MoonPhaseLabel.FIRST_QUARTER) {
            // In the southern hemisphere the lit side of the moon looks reversed, so first quarter
            // uses the last quarter drawable, and the reverse holds for last quarter.
            if(!southernHemisphere) {
                if(firstQuarterIcon == null) {
                    Drawable img = ResourcesCompat.getDrawable(res, R.drawable.first_qtr, null);
                    firstQuarterIcon = new InsetDrawable(img, 0, 0, 0, offset);
                    firstQuarterIcon.setBounds(0, 0, size, size + offset);
                }
                return firstQuarterIcon;
            } else {
                if(lastQuarterIcon == null) {
                    Drawable img = ResourcesCompat.getDrawable(res, R.drawable.last_qtr, null);
                    lastQuarterIcon = new InsetDrawable(img, 0, 0, 0, offset);
                    lastQuarterIcon.setBounds(0, 0, size, size + offset);
                }
                return lastQuarterIcon;
            }
        } else if(moonPhase.getType() == MoonEvent.MoonPhaseLabel.LAST_QUARTER) {
            if(!southernHemisphere) {
                if(lastQuarterIcon == null) {
                    Drawable img = ResourcesCompat.getDrawable(res, R.drawable.last_qtr, null);
                    lastQuarterIcon = new InsetDrawable(img, 0, 0, 0, offset);
                    lastQuarterIcon.setBounds(0, 0, size, size + offset);
                }
                return lastQuarterIcon;
            } else {
                if(firstQuarterIcon == null) {
                    Drawable img = ResourcesCompat.getDrawable(res, R.drawable.first_qtr, null);
                    firstQuarterIcon = new InsetDrawable(img, 0, 0, 0, offset);
                    firstQuarterIcon.setBounds(0, 0, size, size + offset);
                }
                return firstQuarterIcon;
            }
        }
        // Any other phase type gets no icon.
        return null;
    }

    @Override
    public Drawable getCompoundDrawableBottom(Context context, int year, int month, int day, boolean valid, boolean selected) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, which matches CREATOR building a fresh instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
