/*
 * Mutable bean gathering one moon reading: phase label and visible percentage, zodiac and
 * zodiacAtEndOfDay, sun and moon rise and set times, distance, age, altitude, azimuth, a supermoon
 * flag, a list of MoonEvent, and golden and blue hour windows. Several getters are second names
 * for one field, such as getIllumination for visiblePercentage and getPhaseEvents for
 * futureEvents, so a value written through a setter shows through both getters. Every field starts
 * at 0, false or null until its setter runs.
 */
package com.evlalor.mymoonphase.models;

import java.util.ArrayList;

public class MoonPhase {

    private MoonEvent.MoonPhaseLabel phase;
    public MoonEvent.MoonPhaseLabel getPhase() { return phase; }
    public MoonEvent.MoonPhaseLabel getPhaseType() { return phase; }
    public void setPhase(MoonEvent.MoonPhaseLabel newValue) { phase = newValue; }

    private double visiblePercentage;
    public double getVisiblePercentage() { return visiblePercentage; }
    public double getIllumination() { return visiblePercentage; }
    public void setVisiblePercentage(double newValue) { visiblePercentage = newValue; }

    private MoonEvent.MoonZodiacLabel zodiac;
    public MoonEvent.MoonZodiacLabel getZodiac() { return zodiac; }
    public void setZodiac(MoonEvent.MoonZodiacLabel newValue) { zodiac = newValue; }

    private MoonEvent.MoonZodiacLabel zodiacAtEndOfDay;
    public MoonEvent.MoonZodiacLabel getZodiacAtEndOfDay() { return zodiacAtEndOfDay; }
    public void setZodiacAtEndOfDay(MoonEvent.MoonZodiacLabel newValue) { zodiacAtEndOfDay = newValue; }

    private RiseSetTimes sunRiseSet;
    public RiseSetTimes getSunRiseSet() { return sunRiseSet; }
    public void setSunRiseSet(RiseSetTimes newValue) { sunRiseSet = newValue; }

    private RiseSetTimes moonRiseSet;
    public RiseSetTimes getMoonRiseSet() { return moonRiseSet; }
    public RiseSetTimes getMoonTimes() { return moonRiseSet; }
    public void setMoonRiseSet(RiseSetTimes newValue) { moonRiseSet = newValue; }

    private double moonDistance;
    public double getMoonDistance() { return moonDistance; }
    public double getDistance() { return moonDistance; }
    public void setMoonDistance(double newValue) { moonDistance = newValue; }

    private double moonAge;
    public double getMoonAge() { return moonAge; }
    public double getAge() { return moonAge; }
    public void setMoonAge(double newValue) { moonAge = newValue; }

    private double altitude;
    public double getAltitude() { return altitude; }
    public void setAltitude(double newValue) { altitude = newValue; }

    private double azimuth;
    public double getAzimuth() { return azimuth; }
    public void setAzimuth(double newValue) { azimuth = newValue; }

    /**
     * isSpecialMoon reads this same flag; there is no separate special-moon state.
     */
    private boolean superMoon;
    public boolean isSuperMoon() { return superMoon; }
    public boolean isSpecialMoon() { return superMoon; }
    public void setSuperMoon(boolean newValue) { superMoon = newValue; }

    /**
     * The getters return the stored list itself, so a caller that adds to it changes this object's
     * list.
     */
    private ArrayList<MoonEvent> futureEvents;
    public ArrayList<MoonEvent> getFutureEvents() { return futureEvents; }
    public ArrayList<MoonEvent> getPhaseEvents() { return futureEvents; }
    public void setFutureEvents(ArrayList<MoonEvent> newValue) { futureEvents = newValue; }

    private RiseSetTimes goldenHour;
    public RiseSetTimes getGoldenHour() { return goldenHour; }
    public void setGoldenHour(RiseSetTimes newValue) { goldenHour = newValue; }

    /**
     * Blue hour is held as TwoStageRiseSetTimes, while golden hour uses RiseSetTimes.
     */
    private TwoStageRiseSetTimes blueHour;
    public TwoStageRiseSetTimes getBlueHour() { return blueHour; }
    public void setBlueHour(TwoStageRiseSetTimes newValue) { blueHour = newValue; }

}
