// Stand-in for smartlocation's LocationParams (library not served): how often, how far apart and
// how accurate the fixes asked of the platform are.
package io.nlopez.smartlocation.location.config;

import android.location.Criteria;

public class LocationParams {
    /**
     * LAZY is the only preset here; smartlocation also offers NAVIGATION and BEST_EFFORT.
     */
    public static final LocationParams LAZY = new LocationParams(60_000L, 500f, Criteria.ACCURACY_COARSE);

    private final long interval;
    private final float distance;
    private final int accuracy;

    private LocationParams(long interval, float distance, int accuracy) {
        this.interval = interval;
        this.distance = distance;
        this.accuracy = accuracy;
    }

    public long getInterval() {
        return interval;
    }

    public float getDistance() {
        return distance;
    }

    /** A {@link Criteria} accuracy constant. */
    public int getAccuracy() {
        return accuracy;
    }
}
