/*
 * Computes moon and sun data for one instant and, optionally, one place on Earth.
 * getMoonPhaseWithDate picks the place and time zone from LocationCache and hands them to
 * buildMoonPhase. buildMoonPhase fills a MoonPhase with the moon's phase fraction and age, phase
 * label, lit fraction and super-moon flag. When a location is known it also adds the moon's
 * position and zodiac sign, golden and blue hours, sunrise and sunset, and moonrise and moonset.
 * It then lists the dates of the next new, first-quarter, full and last-quarter moons, sorted by
 * date. Several independent simplified series are used: one for the phase fraction, one for
 * position and distance, another for the zodiac longitude, and Julian-day lunation formulas for
 * the phase dates.
 */
package com.evlalor.mymoonphase.managers;

import android.content.Context;
import android.location.Location;

import app.core.LocationCache;

import com.evlalor.mymoonphase.models.CustomLocation;
import com.evlalor.mymoonphase.models.MoonEvent;
import com.evlalor.mymoonphase.models.MoonPhase;
import com.evlalor.mymoonphase.models.MoonPosition;
import com.evlalor.mymoonphase.models.RiseSetTimes;
import com.evlalor.mymoonphase.models.SolarCoord;
import com.evlalor.mymoonphase.models.TwoStageRiseSetTimes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.e175.klaus.solarpositioning.DeltaT;
import net.e175.klaus.solarpositioning.SPA;

/**
 * Every member is static and the only shared values are constants, so the methods can be called in
 * any order. Results depend only on the arguments, plus LocationCache for getMoonPhaseWithDate.
 */
public class MoonManager {


    // angle conversion constants
    public static final double DEG2RAD = 0.017453292519943295;
    public static final double RAD2DEG = 57.29577951308232;

    // mean length of a lunar cycle in days and its change per year since 2000
    private static final double MOON_CYCLE_LENGTH = 29.530588853;
    private static final double MOON_CYCLE_LENGTH_ADJUSTMENT = 2.162e-09;

    // A full or new moon is a super moon when the moon is within 90% of the way from apogee to
    // perigee of the orbit that moonCoordinates models (385001 ± 20905 km): 385001 - 0.8 × 20905.
    private static final double SUPER_MOON_MAX_DISTANCE_KM = 368277.0;


    /**
     * Chooses the calculation place in a fixed order: the custom location first (with its own time
     * zone when one is named), then the last known location, then the saved one. With none of
     * these, the location is null and buildMoonPhase leaves every place-dependent field unset.
     */
    public static MoonPhase getMoonPhaseWithDate(Context context, Date date) {
        CustomLocation customLocation = LocationCache.getCustomLocation(context);
        TimeZone calculationTimeZone = TimeZone.getDefault();
        Location calculationLocation = null;
        if (customLocation != null) {
            // The empty provider string is given only so a Location can be built; the object just
            // carries the custom latitude and longitude.
            calculationLocation = new Location("");
            calculationLocation.setLatitude(customLocation.getLatitude());
            calculationLocation.setLongitude(customLocation.getLongitude());
            if (customLocation.getTimezoneName() != null && customLocation.getTimezoneName().length() > 0) {
                try {
                    // TimeZone.getTimeZone returns GMT for an ID it cannot parse, so an unknown
                    // name gives GMT rather than the device zone.
                    TimeZone timeZone = TimeZone.getTimeZone(customLocation.getTimezoneName());
                    if (timeZone != null) {
                        calculationTimeZone = timeZone;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        }
        else {
            // The last location is read again on the next line instead of being held in a local
            // variable; both reads go to the same cache.
            if (LocationCache.getLastLocation() != null) {
                calculationLocation = LocationCache.getLastLocation();
            }
            else if (LocationCache.getSavedLocation(context) != null) {
                calculationLocation = LocationCache.getSavedLocation(context);
            }
        }

        return buildMoonPhase(context, date, calculationLocation, calculationTimeZone);
    }



    // The principal phase events (new, quarters, full) that follow the given day; no location needed.
    public static ArrayList<MoonEvent> getMoonPhases(Calendar calendar) {
        // Passes no context and no location, so only the phase fraction, age, label, lit fraction
        // and event dates are worked out. The calendar's own zone is used for the event search.
        return buildMoonPhase(null, calendar.getTime(), null, calendar.getTimeZone()).getFutureEvents();
    }

    /**
     * The instant is fixed by date; the time zone only changes how calendar fields are read. Those
     * fields drive the local midnight used for moonrise, the 23:59:59 end-of-day zodiac and the
     * Gregorian class check in getSunRiseSetSpa.
     */
    private static MoonPhase buildMoonPhase(Context context, Date date, Location location, TimeZone timeZone) {
        MoonPhase moonPhase = new MoonPhase();

        Date dateInTimeZone = (Date) date.clone();
        Calendar calForCalc = Calendar.getInstance();
        calForCalc.setTime(dateInTimeZone);
        calForCalc.setTimeZone(timeZone);

        // moonPhase gives 0 at new moon and 0.5 at full. For example, 0.5 becomes an age of about
        // 0.5 × 29.53 = 14.77 days.
        double cyclePercent = moonPhase(calForCalc);
        double moonAge = getMoonAge(cyclePercent, date);
        moonPhase.setMoonAge(moonAge);

        moonPhase.setPhase(phaseLabel(moonAge));
        // Uses only the instant; the lit fraction comes from the position series, not from
        // cyclePercent.
        moonPhase.setVisiblePercentage(illuminatedFraction(dateInTimeZone));
        boolean fullOrNew = moonPhase.getPhase() == MoonEvent.MoonPhaseLabel.FULL || moonPhase.getPhase() == MoonEvent.MoonPhaseLabel.NEW;
        // The distance check runs only when the label is FULL or NEW, so other phases never count
        // as super moons.
        moonPhase.setSuperMoon(fullOrNew && moonCoordinates(toDays(calForCalc)).getDist() <= SUPER_MOON_MAX_DISTANCE_KM);

        if (location != null) {
            MoonPosition moonPosition = getMoonPosition(calForCalc, location.getLatitude(), location.getLongitude());
            moonPhase.setMoonDistance(moonPosition.getDistance());
            moonPhase.setAltitude(moonPosition.getAltitude());
            moonPhase.setAzimuth(moonPosition.getAzimuth());
            moonPhase.setZodiac(moonPosition.getZodiac());
            moonPhase.setZodiacAtEndOfDay(moonPosition.getZodiacAtEndOfDay());
            // Golden hour, blue hour and sunrise/sunset each rebuild their own solar terms from
            // the same calendar and coordinates.
            moonPhase.setGoldenHour(getGoldenHourTimes(context, calForCalc, location.getLatitude(), location.getLongitude()));
            moonPhase.setBlueHour(getBlueHourTimes(context, calForCalc, location.getLatitude(), location.getLongitude()));
            moonPhase.setSunRiseSet(getSunRiseSetSpa(calForCalc, location.getLatitude(), location.getLongitude()));
            moonPhase.setMoonRiseSet(getMoonRiseAndSet(calForCalc, location.getLatitude(), location.getLongitude()));
        }

        // Each event is the first occurrence of its phase that getPhaseDate finds at or after the
        // calendar's instant. The four entries are therefore all in the future and at most about
        // one lunation ahead.
        ArrayList<MoonEvent> events = new ArrayList<>();

        MoonEvent newMoon = new MoonEvent();
        newMoon.setDate(getPhaseDate(0.0, calForCalc));
        newMoon.setEvent(MoonEvent.MoonPhaseLabel.NEW);
        newMoon.setPhaseValue(0.0);
        MoonEvent fullMoon = new MoonEvent();
        fullMoon.setDate(getPhaseDate(0.5, calForCalc));
        fullMoon.setEvent(MoonEvent.MoonPhaseLabel.FULL);
        fullMoon.setPhaseValue(0.5);
        MoonEvent firstQuarterMoon = new MoonEvent();
        firstQuarterMoon.setDate(getPhaseDate(0.25, calForCalc));
        firstQuarterMoon.setEvent(MoonEvent.MoonPhaseLabel.FIRST_QUARTER);
        firstQuarterMoon.setPhaseValue(0.25);
        MoonEvent lastQuarterMoon = new MoonEvent();
        lastQuarterMoon.setDate(getPhaseDate(0.75, calForCalc));
        lastQuarterMoon.setEvent(MoonEvent.MoonPhaseLabel.LAST_QUARTER);
        lastQuarterMoon.setPhaseValue(0.75);

        events.add(firstQuarterMoon);
        events.add(lastQuarterMoon);
        events.add(newMoon);
        events.add(fullMoon);

        //sort list
        Collections.sort(events, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDate((MoonEvent) o1, (MoonEvent) o2);
            }

            public int compareByDate(MoonEvent o1, MoonEvent o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });


        moonPhase.setFutureEvents(events);


        return moonPhase;
    }

    /**
     * Returns the phase as the moon's ecliptic longitude minus the sun's, over 360°, in [0, 1).
     * The terms come from a series counted in days from JD 2444238.5. The sun's true longitude
     * comes from Kepler's equation. The moon's longitude gets evection, annual-equation, centre,
     * third-correction and variation terms.
     */
    public static double moonPhase(Calendar date) {
        date.getTimeInMillis();

        // days since the 1980 epoch
        double oj = toJulian(date) - 2444238.5;

        // sun: mean anomaly, eccentric anomaly and ecliptic longitude
        double em = normalizeDegrees(normalizeDegrees(0.9856473803520203 * oj) + 278.83354 - 282.596403);
        // Eccentric anomaly in radians for the sun's mean anomaly. The next line converts it to
        // the true anomaly with tan(v/2) = sqrt((1+e)/(1−e))·tan(E/2); (1.016718/0.983282) is the
        // 1.034004… under the root.
        double eek = solveKepler(em, 0.016718);
        double etl = normalizeDegrees(toDegrees(Math.atan(Math.sqrt(1.0340044870138985) * Math.tan(eek / 2))) * 2 + 282.596403);


        // moon: mean longitude, mean anomaly and node
        double mw = normalizeDegrees(13.176396369934082 * oj + 64.975464);
        double mm = normalizeDegrees(mw - 0.11140409857034683 * oj - 349.383063);
        double mn = normalizeDegrees(151.950429 - oj * 0.052953898906707764);
        //evection, moon
        double mev = Math.sin(toRadians((mw - etl) * 2 - mm)) * 1.273900032043457;
        // annual equation
        double mae = Math.sin(toRadians(em)) * 0.1858000010251999;
        // correction
        double mec = Math.sin(toRadians(em)) * 0.3700000047683716;

        // corrected anomaly
        double mmp = mm + mev - mae - mec;

        // corrected longitude with center equation and third correction
        double ml2 = mw + mev + Math.sin(toRadians(mmp)) * 6.288599967956543 - mae + Math.sin(toRadians(mmp * 2)) * 0.21400000154972076;

        // longitude after the variation
        double ml3 = ml2 + Math.sin(toRadians((ml2 - etl) * 2)) * 0.65829998254776;

        // longitude measured from the corrected node
        double mla = ml3 - (mn - Math.sin(toRadians(em)) * 0.1599999964237213);
        toDegrees(Math.atan2(Math.sin(toRadians(mla)) * Math.cos(toRadians(5.145396)), Math.cos(toRadians(mla))));

        // phase
        double mp = normalizeDegrees(ml3 - etl) / 360;


        return mp;
    }

    /**
     * Scales the cycle fraction to days using a cycle length that grows by 2.162e-9 days for each
     * full year since 1 February 2000. The reference calendar keeps the current time of day and
     * the device zone; only its year, month and day are compared.
     */
    private static double getMoonAge(double percent, Date date) {
        Calendar initialKnownMoonPhase = Calendar.getInstance();
        initialKnownMoonPhase.set(Calendar.DAY_OF_MONTH, 01);
        initialKnownMoonPhase.set(Calendar.MONTH, Calendar.FEBRUARY);
        initialKnownMoonPhase.set(Calendar.YEAR, 2000);

        Calendar calForCalc = Calendar.getInstance();
        calForCalc.setTime(date);
        int yearDiff = calForCalc.get(Calendar.YEAR) - initialKnownMoonPhase.get(Calendar.YEAR);
        // one year less while the date is still before 1 February of its year
        if (initialKnownMoonPhase.get(Calendar.MONTH) > calForCalc.get(Calendar.MONTH) ||
                (initialKnownMoonPhase.get(Calendar.MONTH) == calForCalc.get(Calendar.MONTH) &&
                        initialKnownMoonPhase.get(Calendar.DAY_OF_MONTH) > calForCalc.get(Calendar.DAY_OF_MONTH))) {
            // Example: 15 January 2024 gives 2024 − 2000 = 24, reduced to 23 because January comes
            // before February. The cycle length becomes 29.530588853 + 23 × 2.162e-9 days.
            yearDiff--;
        }

        double moonAgeYearModifier = MOON_CYCLE_LENGTH_ADJUSTMENT * yearDiff;
        return percent * (MOON_CYCLE_LENGTH + moonAgeYearModifier);
    }

    /**
     * Julian day number at noon for a 1-based month. Years below 0 are moved up by one because
     * there is no year zero. January and February are counted as months 13 and 14 of the previous
     * year. The Gregorian correction applies from 15 October 1582 onward. Example for 1 January
     * 2000: jy = 1999 and jm = 14, so 730134 + 428 + 1 + 1720995 = 2451558. Then ja = 19 and 2 −
     * 19 + 4 is added, which gives 2451545.
     */
    public static double julday(int year, int month, int day) {
        if (year < 0) year++;
        double jy = year;
        double jm = month + 1;
        if (month <= 2) {
            jy--;
            jm += 12;
        }
        double julianValue = (Math.floor(365.25 * jy) + Math.floor(30.6001 * jm) + day + 1720995.0);

        if (day + 31 * (month + 12 * year) >= (15 + 31 * (10 + 12 * 1582))) {
            double ja = Math.floor(0.01 * jy);
            julianValue = julianValue + 2 - ja + Math.floor(0.25 * ja);
        }

        return julianValue;
    }

    /**
     * Returns a new calendar h hours after start; start itself is not changed. Negative h moves
     * back. The sum is cast to long, so fractions of a millisecond are dropped.
     */
    public static Calendar hoursLater(Calendar start, double h) {
        Calendar later = (Calendar) start.clone();
        double startInMillis = later.getTimeInMillis();
        later.setTimeInMillis((long) (startInMillis + h * 60.0 * 60.0 * 1000.0));
        return later;
    }

    /* General calculations for position */
    public static double toJulian(Calendar calendar) {
        // Milliseconds since 1970 divided by one day, plus 2440588 − 0.5. The Unix epoch instant
        // maps to JD 2440587.5 and noon that day maps to J1970.
        double timeInMillis = calendar.getTimeInMillis();
        return timeInMillis / (MS_IN_DAY) - 0.5 + J1970;
    }

    public static double toDays(Calendar calendar) {
        // Days since J2000, so 12:00 UTC on 1 January 2000 is 0 and the instant one day later is
        // 1.
        return toJulian(calendar) - J2000;
    }

    // mean sidereal time in hours for a Julian date
    private static double meanSiderealTime(double julianDate) {
        // H1 starts the Julian day at midnight. hrs is the UT hour of the day and JD0 is the
        // Julian day of that midnight. The polynomial in Julian centuries T gives mean sidereal
        // time at 0h UT; each UT hour adds 1.002737909 sidereal hours. The total is wrapped into
        // [0, 24).
        double H1 = julianDate - 0.5;
        double hrs = (H1 - Math.floor(H1)) * 24;
        double JD0 = Math.floor(H1) + 0.5;
        double centuries = (JD0 - J2000) / 36525;
        double siderealHours = centuries * (2.5862e-05 * centuries + 2400.051336) + 6.697374558 + hrs * 1.002737909;
        return wrapValue(siderealHours, 24);

    }

    /**
     * Converts ecliptic longitude l and latitude b, both in radians, to right ascension in radians
     * using the Earth's obliquity. atan2 keeps the result in (−π, π].
     */
    public static double rightAscension(double l, double b) {
        return Math.atan2(Math.sin(l) * Math.cos(OBLIQUITY) - Math.tan(b) * Math.sin(OBLIQUITY), Math.cos(l));
    }


    /**
     * Equatorial declination in radians for ecliptic l and b in radians.
     */
    public static double declination(double l, double b) {
        return Math.asin(Math.sin(b) * Math.cos(OBLIQUITY) + Math.cos(b) * Math.sin(OBLIQUITY) * Math.sin(l));
    }

    /**
     * Altitude above the horizon in radians, from hour angle H, observer latitude phi and
     * declination dec, all in radians.
     */
    public static double altitude(double H, double phi, double dec) {
        return Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(H));
    }

    /**
     * Azimuth in radians measured from south and increasing toward west. With H = 0 and a
     * declination below the latitude, atan2(0, positive) gives 0, which is due south.
     */
    public static double azimuth(double H, double phi, double dec) {
        return Math.atan2(Math.sin(H), Math.cos(H) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi));
    }

    /***** MOON CALCULATIONS *****/


    public static MoonPosition getMoonPosition(Calendar calendar, double latitudeDegrees, double longitudeDegrees) {
        // lw is the longitude as a west-positive angle in radians, which is the sign siderealTime
        // subtracts.
        double phi = latitudeDegrees * DEG2RAD;
        double lw = -longitudeDegrees * DEG2RAD;
        double daysSinceJ2000 = toDays(calendar);


        SolarCoord moonCoord = moonCoordinates(daysSinceJ2000);
        double mDec = moonCoord.getDec();
        double mRa = moonCoord.getRa();

        // Hour angle equals local sidereal angle minus right ascension. The sidereal angle is not
        // wrapped, but sin and cos in altitude and azimuth do not need it to be.
        double mH = siderealTime(daysSinceJ2000, lw) - mRa;
        double mAlt = altitude(mH, phi, mDec);

        // atmospheric refraction, in radians; below the horizon it is the horizon's
        double h = Math.max(mAlt, 0);
        double refractedAltitude = mAlt + 0.000296705972839036 / Math.tan(h + 0.00312537472701163 / (h + 0.0890117918517108));
        double azi = azimuth(mH, phi, mDec);
        MoonPosition moonPosition = new MoonPosition();
        moonPosition.setAzimuth(azi);
        moonPosition.setAltitude(refractedAltitude);
        moonPosition.setDistance(moonCoord.getDist());

        //zodiac calc
        try {
            // getEclipticLongitudeAt returns radians in [0, 2π). That makes u non-negative, so the
            // index is the whole number of 30° signs. Example: 1.0 rad is 57.3°, u is 1.91 and the
            // index is 1.
            double lon = getEclipticLongitudeAt(calendar, latitudeDegrees, longitudeDegrees);
            double u = (lon * RAD2DEG) / 30;
            int index = u < 0 ? (int) Math.ceil(u) : (int) Math.floor(u);
            if (index >= 0 && index <= MoonEvent.MoonZodiacLabel.values().length) {
                moonPosition.setZodiac(MoonEvent.MoonZodiacLabel.values()[index]);
            }

            // zodiac at the end of the day
            Calendar zodiacEndOfDay = (Calendar) calendar.clone();
            // The end-of-day instant is 23:59:59 in the calendar's own zone. With the zone from
            // buildMoonPhase, this is the local end of the day.
            zodiacEndOfDay.set(Calendar.HOUR_OF_DAY, 23);
            zodiacEndOfDay.set(Calendar.MINUTE, 59);
            zodiacEndOfDay.set(Calendar.SECOND, 59);
            double lonEnd = getEclipticLongitudeAt(zodiacEndOfDay, latitudeDegrees, longitudeDegrees);
            double u2 = (lonEnd * RAD2DEG) / 30;
            int index2 = u2 < 0 ? (int) Math.ceil(u2) : (int) Math.floor(u2);
            if (index2 >= 0 && index2 <= MoonEvent.MoonZodiacLabel.values().length) {
                moonPosition.setZodiacAtEndOfDay(MoonEvent.MoonZodiacLabel.values()[index2]);
            }
        } catch (Exception e) {
            // Any failure in the zodiac step leaves one or both zodiac fields unset, while
            // altitude, azimuth and distance are still returned.
            e.printStackTrace();
        }


        return moonPosition;
    }


    /**
     * Finds moonrise and moonset in the 24 hours after local midnight of forDay, in the calendar's
     * zone. It samples the refraction-corrected altitude minus a horizon correction, so a crossing
     * is where that value reaches zero. Found times are hours from midnight and start at the -9999
     * sentinel.
     */
    public static RiseSetTimes getMoonRiseAndSet(Calendar forDay, double latitude, double longitude) {
        double ye = 0;
        double hour;
        // checks the moon altitude in two-hour steps over the day
        int maxIntervals = 24;
        double x1 = 0;
        double x2 = 0;
        // horizon correction for the moon's altitude
        double horizonCorrection = 0.0023212879051524586;

        // Works on a clone set to 00:00:00.000, so the caller's calendar is not changed.
        Calendar calendar = (Calendar) forDay.clone();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        double altitudeStart = getMoonPosition(calendar, latitude, longitude).getAltitude() - horizonCorrection;
        double calculatedRise = -9999;
        double calculatedSet = -9999;


        double a, b, xe;

        // Each pass fits a parabola through the altitudes at hours i-1, i and i+1 (altitudeStart,
        // altitudeMid, altitudeEnd) and solves it for the horizon crossing. The roots x1 and x2
        // are offsets in hours from hour i and count only within [-1, 1].
        for (int i = 1; i <= maxIntervals; i = i + 2) {
            hour = i;
            double altitudeMid = getMoonPosition(hoursLater(calendar, hour), latitude, longitude).getAltitude() - horizonCorrection;
            double altitudeEnd = getMoonPosition(hoursLater(calendar, i + 1), latitude, longitude).getAltitude() - horizonCorrection;
            double zerosCount = 0;
            // The parabola y = a·x² + b·x + altitudeMid passes through y(−1) = altitudeStart, y(0)
            // = altitudeMid and y(1) = altitudeEnd. xe is its vertex and ye the altitude there.
            a = (altitudeStart + altitudeEnd) / 2 - altitudeMid;
            b = (altitudeEnd - altitudeStart) / 2;
            xe = -b / (a * 2);
            ye = (a * xe + b) * xe + altitudeMid;
            double discriminant = b * b - 4 * a * altitudeMid;


            if (discriminant >= 0) {
                // Example: altitudes −0.02, 0.01 and 0.02 give a = −0.01 and b = 0.02, with a
                // discriminant of 0.0008. dx is 1.414, so x1 = −0.414 and x2 = 2.414. Only x1 is
                // in range, and since the start is below zero, rise = i − 0.414 hours.
                double dx = Math.sqrt(discriminant) / (Math.abs(a) * 2);
                x1 = xe - dx;
                x2 = xe + dx;
                if (Math.abs(x1) <= 1) {
                    zerosCount++;
                }
                if (Math.abs(x2) <= 1) {
                    zerosCount++;
                }
                if (x1 < -1) {
                    // When only the upper root falls in range, it is moved into x1 so the
                    // single-crossing branch below can always read x1.
                    x1 = x2;
                }
            }

            if (zerosCount == 1) {
                if (altitudeStart < 0) {
                    calculatedRise = hour + x1;
                } else {
                    calculatedSet = hour + x1;
                }
            }

            if (zerosCount == 2) {
                // Two crossings in one window: a vertex below zero means the moon sets at the
                // earlier root and rises at the later one. Otherwise it rises first.
                calculatedRise = (ye < 0 ? x2 : x1) + hour;
                calculatedSet = hour + (ye < 0 ? x1 : x2);
            }

            // Stops once both events are known. A later window would otherwise overwrite them.
            if (numberToBool(calculatedRise) && numberToBool(calculatedSet)) {
                break;
            }

            // The end sample of this window is the start of the next, so windows [i−1, i+1] join
            // up across the day.
            altitudeStart = altitudeEnd;
        }

        // Any event that was not found stays at the midnight clone, not null, whenever the other
        // event was found.
        Calendar riseDate = (Calendar) calendar.clone();
        Calendar setDate = (Calendar) calendar.clone();
        if (numberToBool(calculatedRise)) {
            riseDate = hoursLater(calendar, calculatedRise);
        }
        if (numberToBool(calculatedSet)) {
            setDate = hoursLater(calendar, calculatedSet);
        }

        if (!numberToBool(calculatedRise) && !numberToBool(calculatedSet)) {
            // With neither crossing, ye from the last window decides which half is filled. Above
            // the horizon, the rise slot holds midnight and set is null; otherwise set holds
            // midnight and rise is null.
            if (ye > 0) {
                return new RiseSetTimes(riseDate.getTime(), null);
            } else {
                return new RiseSetTimes(null, setDate.getTime());
            }
        } else {
            return new RiseSetTimes(riseDate.getTime(), setDate.getTime());
        }

    }

    private static final double J1970 = 2440588;
    private static final double J2000 = 2451545;

    // obliquity of the Earth
    private static final double OBLIQUITY = 0.40909994067971484;
    /**
     * 86,400,000 is computed in int arithmetic, which fits without overflow.
     */
    private static final double MS_IN_DAY = 1000 * 60 * 60 * 24;
    // longitude of the Earth's perihelion in radians
    private static final double PERIHELION = 1.796593062783907;

    /**
     * Solar noon and the evening time when the sun's centre is 6° up are found with the same
     * day-count steps as the sunrise formula. The morning time is the evening one mirrored about
     * noon. If the sun never reaches 6°, the hour angle is NaN; the long cast turns that into 0,
     * so both times are the 1970 epoch.
     */
    private static RiseSetTimes getGoldenHourTimes(Context context, Calendar calendar, double latitude, double longitude) {
        double lw = -longitude * DEG2RAD;

        // calculate parts
        double t = toDays(calendar);
        // n is the integer day count since J2000 of the solar noon nearest t for this west
        // longitude. Example: t = 8766.3 at lw = 0 gives 8766.
        double n = roundToCycle(t, lw);
        double ds = approximateTransit(0, lw, n);
        double M = sunMeanAnomaly(ds);
        double L = trueLongitude(M);
        double d = declination(L, 0);
        // jTransit is the Julian day of solar noon after the equation-of-time terms in
        // correctTransit.
        double jTransit = correctTransit(ds, M, L);

        // sun 6 degrees above the horizon
        double H0 = 0.10471975511965978;
        double Jset = refineRiseSetTime(H0, lw, latitude * DEG2RAD, d, n, M, L);
        double Jrise = jTransit - (Jset - jTransit);

        Date eveningTime = new Date((long)(julianToUnixSeconds(Jset) * 1000));

        Date morningTime = new Date((long)(julianToUnixSeconds(Jrise) * 1000));

        return new RiseSetTimes(morningTime, eveningTime);
    }

    /**
     * Evening pair: sun at −4°, then −6°. The morning pair is mirrored about noon, so its rise
     * time (−6°) comes before its set time (−4°).
     */
    private static TwoStageRiseSetTimes getBlueHourTimes(Context context, Calendar calendar, double latitude, double longitude) {
        double lw = -longitude * DEG2RAD;

        // calculate parts
        double t = toDays(calendar);
        double n = roundToCycle(t, lw);
        double ds = approximateTransit(0, lw, n);
        double M = sunMeanAnomaly(ds);
        double L = trueLongitude(M);
        double d = declination(L, 0);
        double jTransit = correctTransit(ds, M, L);

        // sun 4 and 6 degrees below the horizon
        double h0 = -4 * DEG2RAD;
        double jset = refineRiseSetTime(h0, lw, latitude * DEG2RAD, d, n, M, L);
        double jrise = jTransit - (jset - jTransit);
        double jsetblue = refineRiseSetTime(-0.10471975511965978, lw, latitude * DEG2RAD, d, n, M, L);
        double jriseblue = jTransit - (jsetblue - jTransit);


        Date jsetTime = new Date((long)(julianToUnixSeconds(jset) * 1000));

        Date jsetBlueTime = new Date((long)(julianToUnixSeconds(jsetblue) * 1000));


        RiseSetTimes eveningTimes = new RiseSetTimes(jsetTime, jsetBlueTime);

        Date jriseTime = new Date((long)(julianToUnixSeconds(jrise) * 1000));

        Date jriseBlueTime = new Date((long)(julianToUnixSeconds(jriseblue) * 1000));


        RiseSetTimes morningTimes = new RiseSetTimes(jriseBlueTime, jriseTime);

        // When neither altitude is ever reached, both NaN Julian days become epoch Dates. The two
        // times in each pair are then equal and null is returned. The null tests would only matter
        // if a Date were missing.
        if (morningTimes.getRiseTime() == null ||
                morningTimes.getSetTime() == null ||
                eveningTimes.getRiseTime() == null ||
                eveningTimes.getSetTime() == null ||
                morningTimes.getRiseTime().getTime() == morningTimes.getSetTime().getTime() ||
                eveningTimes.getRiseTime().getTime() == eveningTimes.getSetTime().getTime()) {
            return null;
        }

        TwoStageRiseSetTimes twoStageRiseSetTimes = new TwoStageRiseSetTimes();
        twoStageRiseSetTimes.setMorningTimes(morningTimes);
        twoStageRiseSetTimes.setEveningTimes(eveningTimes);

        return twoStageRiseSetTimes;
    }

    /**
     * Returns the Julian day at which the sun's altitude falls to h0 after noon on day n. The hour
     * angle shifts the transit by wh/2π of a day before the same correction is applied.
     */
    private static double refineRiseSetTime(double h0, double lw, double latRadian, double d, double n, double M, double L) {
        double wh = computeHourAngle(h0, latRadian, d);
        double a = approximateTransit(wh, lw, n);
        return correctTransit(a, M, L);
    }

    /**
     * JD − 2440587.5 days, in milliseconds. getTime()/1000 is long division, so the result is
     * whole seconds and callers multiply back by 1000 with the fraction already gone.
     */
    private static double julianToUnixSeconds(double julian) {
        double unixTimeMilli = (julian + 0.5 - J1970) * 1000 * 60 * 60 * 24;
        Date date = new Date((long) unixTimeMilli);
        return date.getTime()/1000;
    }

    private static double computeHourAngle(double h0, double latRadian, double d) {
        // Returns NaN when the sun never reaches altitude h0, that is when the argument falls
        // outside [-1, 1].
        return Math.acos((Math.sin(h0)-Math.sin(latRadian)*Math.sin(d))/(Math.cos(latRadian)*Math.cos(d)));
    }

    /**
     * Adds the equation-of-time terms, from mean anomaly m and ecliptic longitude l, to a day
     * count a since J2000. The result is a Julian day.
     */
    private static double correctTransit(double a, double m, double l) {
        return J2000 + a + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * l);
    }

    // ecliptic longitude of the sun from its mean anomaly
    private static double trueLongitude(double m) {
        // Equation of centre in degrees, converted to radians. Adding the perihelion longitude and
        // π to the anomaly gives the sun's ecliptic longitude.
        double ec = (DEG2RAD * (1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m)));
        return m + ec + PERIHELION + Math.PI;
    }

    private static double sunMeanAnomaly(double ds) {
        // Mean anomaly in radians for days since J2000. It is not wrapped; callers only take sin
        // and cos of it.
        return DEG2RAD * (357.5291 + 0.98560028 * ds);
    }

    private static double approximateTransit(double Ht, double lw, double n) {
        // Ht = 0 gives the approximate solar noon in days since J2000. A non-zero hour angle adds
        // Ht/2π of a day.
        return 0.0009 + (Ht + lw) / (2 * Math.PI) + n;
    }

    private static int roundToCycle(double t, double lw) {
        // Rounds to the nearest day number after removing the 0.0009-day offset and the
        // longitude's fraction of a day.
        return (int) Math.round(t - 0.0009 - lw / (2 * Math.PI));
    }

    private static MoonEvent.MoonPhaseLabel phaseLabel(double moonAge) {
        // Splits the cycle into eight 45° sectors centred on the main phases. i = 1 covers
        // 22.5°–67.5° (waxing crescent) and i = 7 covers 292.5°–337.5°. Anything below 22.5° or
        // above 337.5° falls through to NEW. Bounds are inclusive at both ends, so a value on a
        // boundary takes the lower i. Example: 14.77 days gives 180°, within 157.5°–202.5° for i =
        // 4, which is FULL.
        double degrees = moonAge / MOON_CYCLE_LENGTH * 360.0;
        for (int i = 1; i < 8; i++) {
            double start = (i - 1) * 45 + 22.5;
            if (degrees >= start && degrees <= 45.0 + start) {
                switch (i) {
                    case 0:
                        return MoonEvent.MoonPhaseLabel.NEW;
                    case 1:
                        return MoonEvent.MoonPhaseLabel.WAXING_CRESCENT;
                    case 2:
                        return MoonEvent.MoonPhaseLabel.FIRST_QUARTER;
                    case 3:
                        return MoonEvent.MoonPhaseLabel.WAXING_GIBBOUS;
                    case 4:
                        return MoonEvent.MoonPhaseLabel.FULL;
                    case 5:
                        return MoonEvent.MoonPhaseLabel.WANING_GIBBOUS;
                    case 6:
                        return MoonEvent.MoonPhaseLabel.LAST_QUARTER;
                    case 7:
                        return MoonEvent.MoonPhaseLabel.WANING_CRESCENT;
                    default:
                        break;
                }
            }
        }
        return MoonEvent.MoonPhaseLabel.NEW;
    }

    // fraction of the moon's disc that is lit
    private static double illuminatedFraction(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        double daysSinceJ2000 = toDays(calendar);
        SolarCoord sunCoord = sunCoordinates(daysSinceJ2000);
        SolarCoord moonCoord = moonCoordinates(daysSinceJ2000);
        // Angular separation (elongation) between sun and moon from their equatorial coordinates,
        // by the spherical law of cosines.
        double phi = Math.acos(Math.sin(sunCoord.getDec()) * Math.sin(moonCoord.getDec())
                + Math.cos(sunCoord.getDec()) * Math.cos(moonCoord.getDec()) * Math.cos(sunCoord.getRa() - moonCoord.getRa()));
        // distance from the Earth to the sun in km
        double sunDistance = 149598000;
        // inc is the phase angle seen from the moon. At elongation π, sin is about 0 and the
        // second argument is positive, so inc ≈ 0 and the fraction is 1. At elongation 0 the
        // second argument is negative, so inc = π and the fraction is 0.
        double inc = Math.atan2(Math.sin(phi) * sunDistance, moonCoord.getDist() - sunDistance * Math.cos(phi));
        return (Math.cos(inc) + 1.0) / 2.0;
    }

    private static SolarCoord sunCoordinates(double daysSinceJ2000) {
        // Only right ascension and declination are set; the distance of the returned coordinate
        // stays at its default.
        double l = trueLongitude(sunMeanAnomaly(daysSinceJ2000));
        SolarCoord coord = new SolarCoord();
        coord.setDec(declination(l, 0));
        coord.setRa(rightAscension(l, 0));
        return coord;
    }


    public static double siderealTime(double d, double lw) {
        // Local sidereal angle in radians for d days since J2000 and west-positive longitude lw.
        // It is not reduced to [0, 2π).
        return DEG2RAD * (280.16 + 360.9856235 * d) - lw;
    }

    // moon calculations
    private static SolarCoord moonCoordinates(double daysSinceJ2000) {
        // Simplified lunar series in days since J2000. Distance varies as 385001 − 20905·cos(m1),
        // from 364096 km at cos = 1 to 405906 km at cos = −1. The super-moon limit is set against
        // that range.
        double m1 = (13.064993 * daysSinceJ2000 + 134.963) * DEG2RAD; // mean anomaly
        double l2 = (13.176396 * daysSinceJ2000 + 218.316) * DEG2RAD + Math.sin(m1) * 0.10976375665792339; // longitude
        double b = Math.sin((daysSinceJ2000 * 13.22935 + 93.272) * DEG2RAD) * 0.08950048404226922; // latitude
        double distance = 385001 - Math.cos(m1) * 20905;  // distance to the moon in km

        SolarCoord coord = new SolarCoord();
        coord.setRa(rightAscension(l2, b));
        coord.setDec(declination(l2, b));
        coord.setDist(distance);

        return coord;
    }

    private static RiseSetTimes getSunRiseSetSpa(Calendar calendar, double latitude, double longitude) {

        // Only an exact GregorianCalendar is accepted, since the SPA call needs one. Subclasses
        // and other calendar systems get null.
        if ( calendar.getClass() != GregorianCalendar.class) {
            return null;
        }

        GregorianCalendar cal = (GregorianCalendar) calendar;

        // estimate delta between ephemeris time and universal time
        double deltaT = DeltaT.estimate(cal);

        // sunrise, transit and sunset
        GregorianCalendar[] sunTimes = SPA.calculateSunriseTransitSet(cal, latitude, longitude, deltaT);
        Date sunRiseTime = null;
        Date sunSetTime = null;

        // Index 0 is sunrise and index 2 is sunset. A null entry, for example on a day with no
        // sunrise or no sunset, leaves that time null while the other can still be set.
        if (sunTimes.length >= 3) {
            if (sunTimes[0] != null) {
                sunRiseTime = sunTimes[0].getTime();
            }

            if (sunTimes[2] != null) {
                sunSetTime = sunTimes[2].getTime();
            }

            return new RiseSetTimes(sunRiseTime, sunSetTime);
        }

        return null;
    }

    // ecliptic longitude of the moon in radians
    private static double getEclipticLongitudeAt(Calendar calendar, double phi, double lw) {
        toLocalSiderealHours(meanSiderealTime(toJulian(calendar)), DEG2RAD * lw);

        // days since the 1990 epoch
        double days = toJulian(calendar) - 2447891.5;

        // sun: mean anomaly and ecliptic longitude
        double M = 0.017202791632524146 * days + 4.87650757829735 - 4.935239984568769;
        double Ls = normalizeRadians(Math.sin(M) * 0.033426 + M + 4.935239984568769);

        // moon: mean longitude and mean anomaly
        double l = 0.22997150421858628 * days + 5.556284436750021;
        double Mm = l - 0.0019443683452210149 * days - 0.6342598060246725;
        // evection
        double Ev = Math.sin((l - Ls) * 2 - Mm) * 0.022233749341155764;
        // annual equation
        double Ae = Math.sin(M) * 0.003242821750205464;
        // corrected anomaly
        double Mmp = Mm + Ev - Ae - Math.sin(M) * 0.006457718232379019;
        // corrected longitude
        double lp = l + Ev + Math.sin(Mmp) * 0.10975677534091541 - Ae + Math.sin(Mmp * 2) * 0.003735004599267865;
        // variation
        double lpp = lp + Math.sin((lp - Ls) * 2) * 0.011489502465878671;
        // corrected node
        double N = 5.559050068029439 - days * 0.0009242199067718253 - Math.sin(M) * 0.0027925268031909274;
        double fromNode = lpp - N;
        // Projects the longitude measured from the node onto the ecliptic through the orbit's
        // tilt, adds the node back, and wraps the result to [0, 2π).
        double lambda = normalizeRadians(N + Math.atan2(Math.sin(fromNode) * Math.cos(0.08980410151894615), Math.cos(fromNode)));
        return lambda;
    }

    /**
     * Finds the next time, at or after the calendar's instant, that the moon reaches phasePercent
     * (0, 0.25, 0.5 or 0.75). The search starts from a lunation count k estimated from the year 45
     * days earlier, at 12.3685 lunations per year since 1900. It then steps one mean lunation at a
     * time until the target day lies between two new moons.
     */
    private static Date getPhaseDate(double phasePercent, Calendar calendar) {
        double targetJulianDay = toJulian(calendar);
        // 45 days before the given date, in seconds
        double startSeconds = (calendar.getTimeInMillis() / 1000) - 3888000;
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis((long) (startSeconds * 1000.0));
        double yearsSince1900 = startCalendar.get(Calendar.YEAR) + (startCalendar.get(Calendar.MONTH) - 1) * 0 - 1900;
        double k = Math.floor(yearsSince1900 * 12.3685);

        double meanJulianDay = phaseJulianDay(targetJulianDay - 45.0, k);
        double previousJulianDay = meanJulianDay;
        while(true){
            meanJulianDay += 29.53058868;
            double nextK = 1.0 + k;
            double nextJulianDay = phaseJulianDay(meanJulianDay, nextK);
            double diff = nextJulianDay - targetJulianDay;
            // Within 0.75 days of the target, the mean new moon is swapped for the corrected one.
            // The bracket test then uses the true new-moon time when it matters most.
            if(Math.abs(diff) < 0.75){
                nextJulianDay = trueMoonPhase(nextK, 0.0);
            }

            // Lunation k starts at or before the target and k + 1 after it. If phase k has already
            // passed, the phase in lunation k + 1 is used instead, which makes the result not
            // before the given instant.
            if (previousJulianDay <= targetJulianDay && nextJulianDay > targetJulianDay) {
                double result = trueMoonPhase(k, phasePercent);
                // (JD - JULIAN_DAY_UNIX_EPOCH) days convert to milliseconds since 1970.
                Date resultDate = new Date((long) ((result - JULIAN_DAY_UNIX_EPOCH) * 86400.0 * 1000));
                if (resultDate.before(calendar.getTime())) {
                    result = trueMoonPhase(nextK, phasePercent);
                    resultDate = new Date((long) ((result - JULIAN_DAY_UNIX_EPOCH) * 86400.0 * 1000));
                }
                return resultDate;
            }
            // Each pass moves one lunation forward, so previousJulianDay eventually reaches the
            // target and the loop ends.
            k = nextK;
            previousJulianDay = nextJulianDay;
        }
    }

    /**
     * Julian day of 00:00 UTC, 1 January 1970, the same instant toJulian maps the Unix epoch to.
     */
    private static final double JULIAN_DAY_UNIX_EPOCH = 2440587.5;

    // degree to radian factor used by the phase formulas
    private static final double PHASE_DEG2RAD = 0.0174533;

    // mean Julian day of the lunation k
    private static double phaseJulianDay(double julianDay, double k) {
        // Mean time of lunation k as a Julian day, counted from the 1900 epoch. The first argument
        // only feeds the century count T, so two calls with the same k and nearby dates differ by
        // only tiny amounts.
        double T = (julianDay - 2415020.0) / 36525;
        double T2 = T * T;
        return k * 29.53058868 + 2415020.75933 + 0.0001178 * T2 - T2 * T * 1.55e-07
                + Math.sin((T * 132.87 + 166.56 - T2 * 0.009173) * PHASE_DEG2RAD) * 0.00033;
    }

    // corrected Julian day of the lunation k at the given phase, 0 for an unsupported phase
    private static double  trueMoonPhase(double k, double phasePercent) {
        // kPhase counts lunations since 1900 with a quarter per principal phase. T is centuries
        // from it, at 1236.85 lunations per century. M, Mp and F are in degrees and become radians
        // through PHASE_DEG2RAD.
        double kPhase = k + phasePercent;

        double T = kPhase / 1236.85;
        double T2 = T * T;
        double T3 = T2 * T;

        double julianDay = 29.53058868 * kPhase + 2415020.75933 + 0.0001178 * T2 - 1.55e-07 * T3
                + Math.sin((132.87 * T + 166.56 - 0.009173 * T2) * PHASE_DEG2RAD) * 0.00033;
        double M = 29.10535608 * kPhase + 359.2242 - 3.33e-05 * T2 - 3.47e-06 * T3;
        double Mp = 385.81691806 * kPhase + 306.0253 + 0.0107306 * T2 + 1.236e-05 * T3;
        double F = kPhase * 390.67050646 + 21.2964 - T2 * 0.0016528 - T3 * 2.39e-06;

        boolean isPrincipalPhase = true;


        // New and full moons share one periodic correction. The 0.01 tolerance lets values such as
        // 0.499 count as full.
        if (phasePercent < 0.01 || Math.abs(phasePercent - 0.5) < 0.01) {
            double correction = (0.1734 - T * 0.000393) * Math.sin(M * PHASE_DEG2RAD)
                    + Math.sin(M * 2.0 * PHASE_DEG2RAD) * 0.0021
                    - Math.sin(Mp * PHASE_DEG2RAD) * 0.4068;
            double twoMp = Mp * 2.0;
            correction = correction + Math.sin(twoMp * PHASE_DEG2RAD) * 0.0161
                    - Math.sin(3.0 * Mp * PHASE_DEG2RAD) * 0.0004;
            double twoF = F * 2.0;
            julianDay += correction + Math.sin(twoF * PHASE_DEG2RAD) * 0.0104
                    - Math.sin((M + Mp) * PHASE_DEG2RAD) * 0.0051
                    - Math.sin((M - Mp) * PHASE_DEG2RAD) * 0.0074
                    + Math.sin((twoF + M) * PHASE_DEG2RAD) * 0.0004
                    - Math.sin((twoF - M) * PHASE_DEG2RAD) * 0.0004
                    - Math.sin((twoF + Mp) * PHASE_DEG2RAD) * 0.0006
                    + Math.sin((twoF - Mp) * PHASE_DEG2RAD) * 0.001
                    + Math.sin((M + twoMp) * PHASE_DEG2RAD) * 0.0005;
        }
        else if (Math.abs(phasePercent - .25) < 0.01	|| Math.abs( phasePercent- .75) < 0.01 ) {
            double mRad = M * PHASE_DEG2RAD;
            double correction = (0.1721 - T * 0.0004) * Math.sin(mRad);
            double twoM = M * 2.0;
            correction = correction + Math.sin(twoM * PHASE_DEG2RAD) * 0.0021;
            double mpRad = Mp * PHASE_DEG2RAD;
            correction = correction - Math.sin(mpRad) * 0.628;
            double twoMp = Mp * 2.0;
            correction = correction + Math.sin(twoMp * PHASE_DEG2RAD) * 0.0089
                    - Math.sin(3.0 * Mp * PHASE_DEG2RAD) * 0.0004;
            double twoF = F * 2.0;
            double corrected = julianDay + (correction + Math.sin(twoF * PHASE_DEG2RAD) * 0.0079
                    - Math.sin((M + Mp) * PHASE_DEG2RAD) * 0.0119
                    - Math.sin((M - Mp) * PHASE_DEG2RAD) * 0.0047
                    + Math.sin((twoF + M) * PHASE_DEG2RAD) * 0.0003
                    - Math.sin((twoF - M) * PHASE_DEG2RAD) * 0.0004
                    - Math.sin((twoF + Mp) * PHASE_DEG2RAD) * 0.0006
                    + Math.sin((twoF - Mp) * PHASE_DEG2RAD) * 0.0021
                    + Math.sin((M + twoMp) * PHASE_DEG2RAD) * 0.0003
                    + Math.sin((M - twoMp) * PHASE_DEG2RAD) * 0.0004
                    - Math.sin((twoM + Mp) * PHASE_DEG2RAD) * 0.0003);

            // The first quarter gets +0.0028 days plus cosine terms; the last quarter gets the
            // same terms with opposite signs.
            if (phasePercent < 0.5) {
                julianDay = corrected + (0.0028 - Math.cos(mRad) * 0.0004 + Math.cos(mpRad) * 0.0003);
            }
            else{
                julianDay = corrected + (Math.cos(mRad) * 0.0004 + -0.0028 - Math.cos(mpRad) * 0.0003);
            }

        }
        else {
            isPrincipalPhase = false;
        }


        if(!isPrincipalPhase) return 0.0;

        return julianDay;
    }

    private static double normalizeDegrees(double value) {
        // Floor-based wrap into [0, 360). Example: −30 gives −30 − (−1) × 360 = 330.
        return value - Math.floor(value / 360.0) * 360.0;
    }

    // eccentric anomaly for a mean anomaly in degrees
    private static double solveKepler(double meanAnomaly, double eccentricity) {
        // Newton iteration on E − e·sin E = M, in radians. The first delta is just −e·sin m, which
        // gives the first improved E. The loop ends when the last correction is below 1e-6 rad,
        // and E is returned in radians.
        double m = toRadians(meanAnomaly);
        double delta = m - Math.sin(m) * eccentricity - m;
        double e = m - delta / (1.0 - Math.cos(m) * eccentricity);
        while (Math.abs(delta) > 1e-06F) {
            delta = e - Math.sin(e) * eccentricity - m;
            e -= delta / (1.0 - Math.cos(e) * eccentricity);
        }
        return e;
    }

    private static double normalizeRadians(double value) {
        return wrapValue(value, 6.283185307179586);
    }

    private static double wrapValue(double value, double range) {
        // Floor-based modulo, so negative input also lands in [0, range): wrapValue(−1, 24) is 23.
        return value - Math.floor(value / range) * range;
    }

    // local sidereal time in hours
    private static double toLocalSiderealHours(double siderealHours, double longitude) {
        // Adds the longitude converted from radians to hours (degrees / 15) and wraps into [0,
        // 24).
        return wrapValue(siderealHours + longitude * RAD2DEG / 15.0, 24.0);
    }

    private static double toRadians(double degrees) {
        return degrees * DEG2RAD;
    }

    private static double toDegrees(double radians) {
        return radians * RAD2DEG;
    }

    // -9999 and 0 mean no value
    public static boolean numberToBool(double d) {
        // A moonrise or moonset at an offset of exactly 0 hours would also count as not found.
        // That needs the first window's root to be exactly −1.
        return d != -9999.0 && d != 0.0;
    }

}
