// Stand-in for smartlocation's LocationGooglePlayServicesWithFallbackProvider (library not served):
// it always takes the fallback, the platform LocationManager. One fix is the newest last known
// location, else the first update of the best enabled provider; updates arrive on the main looper.
package io.nlopez.smartlocation.location.providers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.location.config.LocationParams;

/**
 * Unlike the library class, this one implements no LocationProvider interface and has no init or
 * getLastLocation method; only start and stop exist.
 */
public class LocationGooglePlayServicesWithFallbackProvider {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationListener updates;
    private Runnable pendingFix;

    public LocationGooglePlayServicesWithFallbackProvider(Context context) {
        this.context = context;
    }

    public void start(final OnLocationUpdatedListener listener, LocationParams params, final boolean oneFix) {
        stop();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (oneFix) {
            Location newest = null;
            for (String name : manager.getProviders(true)) {
                Location known = manager.getLastKnownLocation(name);
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
            }
            if (newest != null) {
                final Location fix = newest;
                pendingFix = () -> {
                    pendingFix = null;
                    listener.onLocationUpdated(fix);
                };
                mainHandler.post(pendingFix);
                return;
            }
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(params.getAccuracy());
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }
        updates = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (oneFix) {
                    stop();
                }
                listener.onLocationUpdated(location);
            }
        };
        manager.requestLocationUpdates(provider, params.getInterval(), params.getDistance(), updates, Looper.getMainLooper());
    }

    public void stop() {
        if (pendingFix != null) {
            mainHandler.removeCallbacks(pendingFix);
            pendingFix = null;
        }
        if (updates != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
            updates = null;
        }
    }
}
