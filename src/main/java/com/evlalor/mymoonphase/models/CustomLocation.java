/*
 * Serializable holder for one location: a display name, latitude and longitude, and a time zone
 * name. getName and setName reach the same field as getLocationName, and getTimeZoneId,
 * getTimezone and setTimezone reach timezoneName, so any alias reads or writes the same value.
 */
package com.evlalor.mymoonphase.models;

import java.io.Serializable;

public class CustomLocation implements Serializable {

    private String locationName;
    private double latitude;
    private double longitude;
    private String timezoneName;

    public String getLocationName() {
        return locationName;
    }
    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
    public String getName() { return locationName; }
    public void setName(String name) { locationName = name; }

    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTimezoneName() {
        return timezoneName;
    }
    public void setTimezoneName(String timezoneName) {
        this.timezoneName = timezoneName;
    }
    /**
     * Returns the stored string as is; the zone id is neither looked up nor checked here.
     */
    public String getTimeZoneId() { return timezoneName; }
    public String getTimezone() { return timezoneName; }
    public void setTimezone(String timezone) { timezoneName = timezone; }

}
