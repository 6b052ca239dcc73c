/*
 * Parses one forecast sample, a time and a cloud-coverage number, from JSON; a null object leaves
 * time null and coverage at 0.0.
 */
package com.evlalor.mymoonphase.models;

import java.util.Date;

import org.json.JSONObject;

public class WeatherForecast {
    private Date time;
    private double cloudCoverage;

    public WeatherForecast(JSONObject data) {
        if (data != null) {
            // The timestamp is read as seconds and scaled to milliseconds, e.g. 1000 becomes
            // 1000000. A missing key gives 0, the epoch.
            this.time = new Date(data.optLong("timestamp") * 1000L);
            this.cloudCoverage = data.optDouble("clouds");
        }
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public double getCloudCoverage() {
        return cloudCoverage;
    }

    public void setCloudCoverage(double cloudCoverage) {
        this.cloudCoverage = cloudCoverage;
    }
}
