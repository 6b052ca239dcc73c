/*
 * Plain holder for a moon position: altitude, azimuth, distance, and the zodiac and
 * zodiacAtEndOfDay labels. Each field has one getter and one setter and starts at 0 or null.
 * MoonPhase has fields with the same names but keeps its own copies, so setting one object does
 * not change the other.
 */
package com.evlalor.mymoonphase.models;

public class MoonPosition {

    private double altitude;
    public double getAltitude() { return altitude; }
    public void setAltitude(double newValue) { altitude = newValue; }

    private double azimuth;
    public double getAzimuth() { return azimuth; }
    public void setAzimuth(double newValue) { azimuth = newValue; }

    private double distance;
    public double getDistance() { return distance; }
    public void setDistance(double newValue) { distance = newValue; }

    private MoonEvent.MoonZodiacLabel zodiac;
    public MoonEvent.MoonZodiacLabel getZodiac() { return zodiac; }
    public void setZodiac(MoonEvent.MoonZodiacLabel newValue) { zodiac = newValue; }

    private MoonEvent.MoonZodiacLabel zodiacAtEndOfDay;
    public MoonEvent.MoonZodiacLabel getZodiacAtEndOfDay() { return zodiacAtEndOfDay; }
    public void setZodiacAtEndOfDay(MoonEvent.MoonZodiacLabel newValue) { zodiacAtEndOfDay = newValue; }

}
