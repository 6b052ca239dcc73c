/*
 * Holds in a static field the last non-empty weather list parsed by MoonWeatherUpdater, stored by
 * reference. It stays null until such a list arrives.
 */
package app.core;

import java.util.ArrayList;

import com.evlalor.mymoonphase.models.WeatherDay;

public class WeatherCache {

    private static ArrayList<WeatherDay> weatherEntries = null;

    public static ArrayList<WeatherDay> getWeatherEntries() {
        return weatherEntries;
    }

    public static void setWeatherEntries(ArrayList<WeatherDay> weatherEntries) {
        WeatherCache.weatherEntries = weatherEntries;
    }
}
