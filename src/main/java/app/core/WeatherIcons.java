/*
 * Maps a temperature to a drawable resource id, either a foreground icon or a background image,
 * using bands one unit wide with lower bounds at x.9. The hemisphere comes from the custom
 * location's latitude if one is set, else the in-memory fix, else the saved fix; with none of
 * these it is treated as northern. In the southern hemisphere the middle bands are assigned in
 * reverse order, so the same temperature gives a different drawable than in the north. Both
 * methods read the latitude the same way and differ only in their tables.
 */
package app.core;

import android.content.Context;

import com.evlalor.mymoonphase.R;
import com.evlalor.mymoonphase.models.CustomLocation;

public class WeatherIcons {
    /**
     * Returns an icon resource id; every path through the chain below assigns one, so the result
     * is always a drawable id.
     */
    public static int getTemperatureIcon(Context c, double temperature) {
        CustomLocation cl = LocationCache.getCustomLocation(c);
        // A negative latitude counts as southern; latitude 0 and missing locations fall back to
        // northern.
        boolean isSouthernHemisphere = false;

        if (cl != null) {
            isSouthernHemisphere = (cl.getLatitude() < 0);
        } else {
            // getLastLocation and getSavedLocation are each called twice; getSavedLocation reads
            // preferences on both calls.
            if (LocationCache.getLastLocation() != null) {
                isSouthernHemisphere = LocationCache.getLastLocation().getLatitude() < 0;
            } else if (LocationCache.getSavedLocation(c) != null) {
                isSouthernHemisphere = LocationCache.getSavedLocation(c).getLatitude() < 0;
            }
        }

        // Overwritten on every path below, so this starting value is never returned.
        int icon = R.drawable.temp_17;

        if (!isSouthernHemisphere) {

            // Checked top down, first match wins, lower bounds inclusive: 24.0 gives temp_23 via
            // the 23.9 test, while 23.89 falls through to temp_22.
            if (temperature >= 27.95) {
                icon = R.drawable.extra_hot;
            } else if (temperature >= 26.9) {
                icon = R.drawable.temp_26;
            } else if (temperature >= 25.9) {
                icon = R.drawable.temp_25;
            } else if (temperature >= 24.9) {
                icon = R.drawable.temp_24;
            } else if (temperature >= 23.9) {
                icon = R.drawable.temp_23;
            } else if (temperature >= 22.9) {
                icon = R.drawable.temp_22;
            } else if (temperature >= 21.9) {
                icon = R.drawable.temp_21;
            } else if (temperature >= 20.9) {
                icon = R.drawable.temp_20;
            } else if (temperature >= 19.9) {
                icon = R.drawable.temp_18;
            } else if (temperature >= 18.9) {
                icon = R.drawable.temp_18;
            } else if (temperature >= 17.9) {
                icon = R.drawable.temp_17;
            } else if (temperature >= 16.9) {
                icon = R.drawable.temp_16;
            } else if (temperature >= 15.9) {
                icon = R.drawable.temp_15;
            } else if (temperature >= 14.9) {
                icon = R.drawable.temp_14;
            } else if (temperature >= 13.9) {
                icon = R.drawable.temp_13;
            } else if (temperature >= 12.9) {
                icon = R.drawable.temp_12;
            } else if (temperature >= 11.9) {
                icon = R.drawable.temp_11;
            } else if (temperature >= 10.9) {
                icon = R.drawable.temp_10;
            } else if (temperature >= 9.9) {
                icon = R.drawable.temp_09;
            } else if (temperature >= 8.9) {
                icon = R.drawable.temp_08;
            } else if (temperature >= 7.9) {
                icon = R.drawable.temp_07;
            } else if (temperature >= 6.9) {
                icon = R.drawable.temp_06;
            } else if (temperature >= 5.9) {
                icon = R.drawable.temp_05;
            } else if (temperature >= 4.9) {
                icon = R.drawable.temp_04;
            } else if (temperature >= 3.9) {
                icon = R.drawable.temp_03;
            } else if (temperature >= 2.9) {
                icon = R.drawable.temp_02;
            } else if (temperature >= 1.9) {
                // Values from 1.9 up to 2.9 get temp_19; anything lower, negatives included, gets
                // the same extra_hot icon as 27.95 and above.
                icon = R.drawable.temp_19;
            } else {
                icon = R.drawable.extra_hot;
            }
        } else {

            // The southern table has no 26.9 band, so 25.9 up to 27.95 gives temp_19. For 24.0 it
            // gives temp_03, where the northern table gives temp_23.
            if (temperature >= 27.95) {
                icon = R.drawable.extra_hot;
            } else if (temperature >= 25.9) {
                icon = R.drawable.temp_19;
            } else if (temperature >= 24.9) {
                icon = R.drawable.temp_02;
            } else if (temperature >= 23.9) {
                icon = R.drawable.temp_03;
            } else if (temperature >= 22.9) {
                icon = R.drawable.temp_04;
            } else if (temperature >= 21.9) {
                icon = R.drawable.temp_05;
            } else if (temperature >= 20.9) {
                icon = R.drawable.temp_06;
            } else if (temperature >= 19.9) {
                icon = R.drawable.temp_07;
            } else if (temperature >= 18.9) {
                icon = R.drawable.temp_08;
            } else if (temperature >= 17.9) {
                icon = R.drawable.temp_09;
            } else if (temperature >= 16.9) {
                icon = R.drawable.temp_10;
            } else if (temperature >= 15.9) {
                icon = R.drawable.temp_11;
            } else if (temperature >= 14.9) {
                icon = R.drawable.temp_12;
            } else if (temperature >= 13.9) {
                icon = R.drawable.temp_13;
            } else if (temperature >= 12.9) {
                icon = R.drawable.temp_14;
            } else if (temperature >= 11.9) {
                icon = R.drawable.temp_15;
            } else if (temperature >= 10.9) {
                icon = R.drawable.temp_16;
            } else if (temperature >= 9.9) {
                icon = R.drawable.temp_17;
            } else if (temperature >= 8.9) {
                icon = R.drawable.temp_18;
            } else if (temperature >= 7.9) {
                icon = R.drawable.temp_20;
            } else if (temperature >= 6.9) {
                icon = R.drawable.temp_21;
            } else if (temperature >= 5.9) {
                icon = R.drawable.temp_22;
            } else if (temperature >= 4.9) {
                icon = R.drawable.temp_23;
            } else if (temperature >= 3.9) {
                icon = R.drawable.temp_24;
            } else if (temperature >= 2.9) {
                icon = R.drawable.temp_25;
            } else if (temperature >= 1.9) {
                icon = R.drawable.temp_26;
            } else {
                // As in the north, values below 1.9 share extra_hot with the top band.
                icon = R.drawable.extra_hot;
            }
        }

        return icon;
    }

    /**
     * Same hemisphere lookup as getTemperatureIcon, but for values of 27.95 and above or below 1.9
     * it returns -9999 instead of a drawable id.
     */
    public static int getTemperatureBgIcon(Context c, double temperature) {
        CustomLocation cl = LocationCache.getCustomLocation(c);
        boolean isSouthernHemisphere = false;

        if (cl != null) {
            isSouthernHemisphere = (cl.getLatitude() < 0);
        } else {
            if (LocationCache.getLastLocation() != null) {
                isSouthernHemisphere = LocationCache.getLastLocation().getLatitude() < 0;
            } else if (LocationCache.getSavedLocation(c) != null) {
                isSouthernHemisphere = LocationCache.getSavedLocation(c).getLatitude() < 0;
            }
        }

        // Starts as -9999 and is reassigned on every path, so only the two end bands keep this
        // value.
        int icon = -9999;

        if (!isSouthernHemisphere) {
            if (temperature >= 27.95) {
                icon = -9999;
            } else if (temperature >= 25.9) {
                icon = R.drawable.temp_bg_26;
            } else if (temperature >= 24.9) {
                icon = R.drawable.temp_bg_25;
            } else if (temperature >= 23.9) {
                icon = R.drawable.temp_bg_24;
            } else if (temperature >= 22.9) {
                icon = R.drawable.temp_bg_23;
            } else if (temperature >= 21.9) {
                icon = R.drawable.temp_bg_22;
            } else if (temperature >= 20.9) {
                icon = R.drawable.temp_bg_21;
            } else if (temperature >= 19.9) {
                icon = R.drawable.temp_bg_20;
            } else if (temperature >= 18.9) {
                icon = R.drawable.temp_bg_18;
            } else if (temperature >= 17.9) {
                icon = R.drawable.temp_bg_17;
            } else if (temperature >= 16.9) {
                icon = R.drawable.temp_bg_16;
            } else if (temperature >= 15.9) {
                icon = R.drawable.temp_bg_15;
            } else if (temperature >= 14.9) {
                icon = R.drawable.temp_bg_14;
            } else if (temperature >= 13.9) {
                icon = R.drawable.temp_bg_13;
            } else if (temperature >= 12.9) {
                icon = R.drawable.temp_bg_12;
            } else if (temperature >= 11.9) {
                icon = R.drawable.temp_bg_11;
            } else if (temperature >= 10.9) {
                icon = R.drawable.temp_bg_10;
            } else if (temperature >= 9.9) {
                icon = R.drawable.temp_bg_09;
            } else if (temperature >= 8.9) {
                icon = R.drawable.temp_bg_08;
            } else if (temperature >= 7.9) {
                icon = R.drawable.temp_bg_07;
            } else if (temperature >= 6.9) {
                icon = R.drawable.temp_bg_06;
            } else if (temperature >= 5.9) {
                icon = R.drawable.temp_bg_05;
            } else if (temperature >= 4.9) {
                icon = R.drawable.temp_bg_04;
            } else if (temperature >= 3.9) {
                icon = R.drawable.temp_bg_03;
            } else if (temperature >= 2.9) {
                icon = R.drawable.temp_bg_02;
            } else if (temperature >= 1.9) {
                icon = R.drawable.temp_bg_19;
            } else {
                icon = -9999;
            }
        } else {
            // The southern background bands match the southern icon bands one for one: 26.5 gives
            // temp_bg_19 here and temp_19 from getTemperatureIcon.
            if (temperature >= 27.95) {
                icon = -9999;
            } else if (temperature >= 25.9) {
                icon = R.drawable.temp_bg_19;
            } else if (temperature >= 24.9) {
                icon = R.drawable.temp_bg_02;
            } else if (temperature >= 23.9) {
                icon = R.drawable.temp_bg_03;
            } else if (temperature >= 22.9) {
                icon = R.drawable.temp_bg_04;
            } else if (temperature >= 21.9) {
                icon = R.drawable.temp_bg_05;
            } else if (temperature >= 20.9) {
                icon = R.drawable.temp_bg_06;
            } else if (temperature >= 19.9) {
                icon = R.drawable.temp_bg_07;
            } else if (temperature >= 18.9) {
                icon = R.drawable.temp_bg_08;
            } else if (temperature >= 17.9) {
                icon = R.drawable.temp_bg_09;
            } else if (temperature >= 16.9) {
                icon = R.drawable.temp_bg_10;
            } else if (temperature >= 15.9) {
                icon = R.drawable.temp_bg_11;
            } else if (temperature >= 14.9) {
                icon = R.drawable.temp_bg_12;
            } else if (temperature >= 13.9) {
                icon = R.drawable.temp_bg_13;
            } else if (temperature >= 12.9) {
                icon = R.drawable.temp_bg_14;
            } else if (temperature >= 11.9) {
                icon = R.drawable.temp_bg_15;
            } else if (temperature >= 10.9) {
                icon = R.drawable.temp_bg_16;
            } else if (temperature >= 9.9) {
                icon = R.drawable.temp_bg_17;
            } else if (temperature >= 8.9) {
                icon = R.drawable.temp_bg_18;
            } else if (temperature >= 7.9) {
                icon = R.drawable.temp_bg_20;
            } else if (temperature >= 6.9) {
                icon = R.drawable.temp_bg_21;
            } else if (temperature >= 5.9) {
                icon = R.drawable.temp_bg_22;
            } else if (temperature >= 4.9) {
                icon = R.drawable.temp_bg_23;
            } else if (temperature >= 3.9) {
                icon = R.drawable.temp_bg_24;
            } else if (temperature >= 2.9) {
                icon = R.drawable.temp_bg_25;
            } else if (temperature >= 1.9) {
                icon = R.drawable.temp_bg_26;
            } else {
                icon = -9999;
            }
        }
        // Callers get either a drawable id or -9999, depending only on the band and the hemisphere
        // chosen above.
        return icon;
    }
}
