package app.core;

import java.util.ArrayList;

import model.DayEntry;

public class WeatherCache {

    /**
     * Null until the first set. The list is stored by reference, not copied.
     */
    private static ArrayList<DayEntry> weatherEntries = null;

    public static ArrayList<DayEntry> getWeatherEntries() {
        return weatherEntries;
    }

    public static void setWeatherEntries(ArrayList<DayEntry> weatherEntries) {
        WeatherCache.weatherEntries = weatherEntries;
    }
}
