/*
 * Checks MoonManager's lunar results at fixed UTC instants in 2026: which full moons are super
 * moons, the order and timing of the next four principal phases, which values stay empty until a
 * location is saved, and that the shown moon altitude is the geometric one plus a refraction lift.
 * getMoonPhaseWithDate reads the location saved through TestSupport via the context. The
 * refraction test rebuilds the geometric altitude from MoonManager's own parts.
 */
package com.evlalor.mymoonphase.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlalor.mymoonphase.TestSupport;
import com.evlalor.mymoonphase.models.MoonEvent;
import com.evlalor.mymoonphase.models.MoonPhase;
import com.evlalor.mymoonphase.models.SolarCoord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MoonManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startProcess();
    }

    /**
     * The month is a zero-based Calendar constant, so utc(2026, Calendar.DECEMBER, 24, 12) is 24
     * December 2026 at 12:00:00.000 UTC.
     */
    private static Date utc(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // set writes only the fields from year to minute, so clear keeps the current seconds and
        // milliseconds out of the result.
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTime();
    }

    @Test
    public void onlyAFullOrNewMoonNearPerigeeIsASuperMoon() {
        // Both dates are full moons but only the first is super, so the phase alone cannot decide
        // the flag; the third check shows that nearness alone cannot either.
        MoonPhase closest = MoonManager.getMoonPhaseWithDate(context, utc(2026, Calendar.DECEMBER, 24, 12));
        assertEquals(MoonEvent.MoonPhaseLabel.FULL, closest.getPhase());
        assertTrue(closest.isSuperMoon());
        MoonPhase farthest = MoonManager.getMoonPhaseWithDate(context, utc(2026, Calendar.JUNE, 29, 12));
        assertEquals(MoonEvent.MoonPhaseLabel.FULL, farthest.getPhase());
        assertFalse(farthest.isSuperMoon());
        // A week after the closest full moon the moon is still near perigee but no longer full.
        assertFalse(MoonManager.getMoonPhaseWithDate(context, utc(2026, Calendar.DECEMBER, 30, 12)).isSuperMoon());
    }

    @Test
    public void phaseEventsAreTheNextFourPrincipalPhasesInOrder() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        calendar.setTime(utc(2026, Calendar.DECEMBER, 15, 0));
        ArrayList<MoonEvent> events = MoonManager.getMoonPhases(calendar);
        assertEquals(4, events.size());
        for (int i = 0; i < 4; i++) {
            assertTrue(events.get(i).getDate().after(calendar.getTime()));
            assertTrue(i == 0 || events.get(i).getDate().after(events.get(i - 1).getDate()));
        }
        // From 15 December the first event must be the first quarter. The next check allows
        // 3,600,000 ms, which is one hour, so a full moon at 01:28 UTC passes: it is 28 minutes
        // from 01:00.
        assertEquals(MoonEvent.MoonPhaseLabel.FIRST_QUARTER, events.get(0).getType());
        // Full moon of 24 December 2026 at about 01:28 UTC.
        assertEquals(utc(2026, Calendar.DECEMBER, 24, 1).getTime(), events.get(1).getDate().getTime(), 3600000);
    }

    @Test
    public void placeDependentValuesNeedALocation() {
        Date date = utc(2026, Calendar.DECEMBER, 15, 12);
        MoonPhase nowhere = MoonManager.getMoonPhaseWithDate(context, date);
        // A delta of 0 demands exactly 0.0: with no saved location the distance stays 0, and the
        // zodiac and moon times stay null.
        assertEquals(0.0, nowhere.getDistance(), 0);
        assertNull(nowhere.getZodiac());
        assertNull(nowhere.getMoonTimes());

        TestSupport.saveCustomLocation(context, "London", 51.5074, -0.1278, "Europe/London");
        MoonPhase london = MoonManager.getMoonPhaseWithDate(context, date);
        // The bounds span roughly the Moon's nearest to farthest distance in kilometres, so any
        // plausible value passes.
        assertTrue(london.getDistance() > 356000 && london.getDistance() < 407000);
        assertNotNull(london.getZodiac());
        assertNotNull(london.getSunRiseSet().getStart());
        assertTrue(Math.abs(london.getAzimuth()) <= Math.PI);
        assertNotNull(london.getBlueHour());

        // In polar summer the sun never sinks 4 degrees below the horizon: no blue hour.
        TestSupport.saveCustomLocation(context, "Longyearbyen", 78.22, 15.65, "Arctic/Longyearbyen");
        assertNull(MoonManager.getMoonPhaseWithDate(context, utc(2026, Calendar.JUNE, 21, 12)).getBlueHour());
    }

    @Test
    public void altitudeIsLiftedByAtmosphericRefractionAboveAndAtTheHorizon() throws Exception {
        // The null target given to invoke below works only because moonCoordinates is static.
        Method coordinates = MoonManager.class.getDeclaredMethod("moonCoordinates", double.class);
        coordinates.setAccessible(true);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boolean above = false, below = false;
        for (int hour = 0; hour < 24; hour++) {
            calendar.setTime(utc(2026, Calendar.DECEMBER, 15, hour));
            double days = MoonManager.toDays(calendar);
            SolarCoord moon = (SolarCoord) coordinates.invoke(null, days);
            // The hour angle uses 0.1278, which is the sign-flipped form of the longitude -0.1278
            // that getMoonPosition receives below.
            double hourAngle = MoonManager.siderealTime(days, 0.1278 * MoonManager.DEG2RAD) - moon.getRa();
            double trueAltitude = Math.toDegrees(MoonManager.altitude(hourAngle, 51.5074 * MoonManager.DEG2RAD, moon.getDec()));
            double shown = Math.toDegrees(MoonManager.getMoonPosition(calendar, 51.5074, -0.1278).getAltitude());
            // Saemundsson's refraction in arc minutes; below the horizon it stays at the horizon's.
            double h = Math.max(trueAltitude, 0);
            double refraction = 1.02 / Math.tan(Math.toRadians(h + 10.3 / (h + 5.11))) / 60;
            // The tolerance of 0.005 degrees is 0.3 arc minutes.
            assertEquals("at " + hour + " h, " + trueAltitude + " deg", refraction, shown - trueAltitude, 0.005);
            above |= trueAltitude > 5;
            below |= trueAltitude < -5;
        }
        // Proves the day covered both branches of the clamp, with the moon well above and well
        // below the horizon.
        assertTrue(above && below);
    }
}
