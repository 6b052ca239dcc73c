/*
 * Builds one day's weather from a JSON object: its "date" text and a list of forecast entries
 * parsed one by one from the "times" array by WeatherForecast. A null object leaves both fields
 * null. Each getter pair returns the same date string or the same list.
 */
package com.evlalor.mymoonphase.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherDay {
    private String dateString;
    private ArrayList<WeatherForecast> forecasts;

    public WeatherDay(JSONObject data) {
        if (data != null) {
            this.dateString = data.optString("date");

            this.forecasts = new ArrayList<>();
            // A missing or non-array "times" value comes back null here, leaving the list empty.
            JSONArray forecastsJSON = data.optJSONArray("times");
            if (forecastsJSON != null) {
                for (int x = 0; x < forecastsJSON.length(); x++) {
                    try {
                        // An element that is not a JSON object fails the cast, is printed and
                        // skipped, so the list can be shorter than the array.
                        JSONObject timeJSON = (JSONObject) forecastsJSON.get(x);
                        if (timeJSON != null) {
                            this.forecasts.add(new WeatherForecast(timeJSON));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String getDateString() {
        return dateString;
    }
    public String getDate() { return dateString; }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public ArrayList<WeatherForecast> getForecasts() {
        return forecasts;
    }
    public ArrayList<WeatherForecast> getSamples() { return forecasts; }

    public void setForecasts(ArrayList<WeatherForecast> forecasts) {
        this.forecasts = forecasts;
    }
}
