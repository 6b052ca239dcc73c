/*
 * Pairs a date with a phase label and a numeric phase value. It also declares two enums used by
 * the other models: eight phase names plus NONE, and twelve zodiac signs.
 */
package com.evlalor.mymoonphase.models;

import java.util.Date;

public class MoonEvent {

    private Date date;
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }

    private MoonPhaseLabel event;
    public MoonPhaseLabel getEvent() { return event; }
    /**
     * Returns the same field as getEvent.
     */
    public MoonPhaseLabel getType() { return event; }
    public void setEvent(MoonPhaseLabel event) { this.event = event; }

    private double phaseValue;
    public double getPhaseValue() { return phaseValue; }
    public void setPhaseValue(double phaseValue) { this.phaseValue = phaseValue; }

    public enum MoonPhaseLabel {
        FULL, NEW, FIRST_QUARTER, LAST_QUARTER, WAXING_CRESCENT, WAXING_GIBBOUS, WANING_CRESCENT, WANING_GIBBOUS, NONE
    }

    public enum MoonZodiacLabel {
        ARIES, TAURUS, GEMINI, CANCER, LEO, VIRGO, LIBRA, SCORPIO, SAGITTARIUS, CAPRICORN, AQUARIUS, PISCES
    }

}
