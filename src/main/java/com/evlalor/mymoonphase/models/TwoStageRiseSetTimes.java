/*
 * Holds two rise/set time records in a morning slot and an evening slot, each read and written
 * through plain accessors and null until set; nothing links or checks the two.
 */
package com.evlalor.mymoonphase.models;

public class TwoStageRiseSetTimes {
    private RiseSetTimes morningTimes;
    private RiseSetTimes eveningTimes;

    public RiseSetTimes getMorningTimes() {
        return morningTimes;
    }

    public void setMorningTimes(RiseSetTimes morningTimes) {
        this.morningTimes = morningTimes;
    }

    public RiseSetTimes getEveningTimes() {
        return eveningTimes;
    }

    public void setEveningTimes(RiseSetTimes eveningTimes) {
        this.eveningTimes = eveningTimes;
    }
}
