/*
 * Holds a start and an end Date, named rise and set, plus an adjusted flag that starts false and
 * changes only through setHasAdjusted. getRise and getStart return riseTime, and getSet and getEnd
 * return setTime, so one type serves the sun, moon and golden hour times in MoonPhase. The
 * constructor stores the given dates as they are, including null.
 */
package com.evlalor.mymoonphase.models;

import java.util.Date;

public class RiseSetTimes {

    private boolean hasAdjusted;
    private Date riseTime;
    private Date setTime;

    public RiseSetTimes(Date riseTime, Date setTime) {
        this.riseTime = riseTime;
        this.setTime = setTime;
        this.hasAdjusted = false;
    }

    public Date getRiseTime() {
        return riseTime;
    }
    public Date getRise() { return riseTime; }
    public Date getStart() { return riseTime; }
    public void setRiseTime(Date riseTime) {
        this.riseTime = riseTime;
    }

    public Date getSetTime() {
        return setTime;
    }
    public void setSetTime(Date setTime) { this.setTime = setTime; }
    public Date getSet() { return setTime; }
    public Date getEnd() { return setTime; }

    public boolean getHasAdjusted() { return hasAdjusted; }
    public void setHasAdjusted(boolean value) { this.hasAdjusted = value; }

}
