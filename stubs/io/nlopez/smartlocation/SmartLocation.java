// Stand-in for smartlocation's SmartLocation (library not served): with(context).location(provider)
// .oneFix().config(params).start(listener) starts the provider; with(context).location().stop()
// stops the one last started for that context.
package io.nlopez.smartlocation;

import android.content.Context;

import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import java.util.Map;
import java.util.WeakHashMap;

public class SmartLocation {
    private static final Map<Context, LocationGooglePlayServicesWithFallbackProvider> STARTED = new WeakHashMap<>();
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        LocationGooglePlayServicesWithFallbackProvider started = STARTED.get(context);
        return location(started != null ? started : new LocationGooglePlayServicesWithFallbackProvider(context));
    }

    public LocationControl location(LocationGooglePlayServicesWithFallbackProvider provider) {
        return new LocationControl(context, provider);
    }

    public static class LocationControl {
        private final Context context;
        private final LocationGooglePlayServicesWithFallbackProvider provider;
        /**
         * This defaults to LAZY, the only preset this stub has; smartlocation's LocationControl
         * defaults to BEST_EFFORT.
         */
        private LocationParams params = LocationParams.LAZY;
        private boolean oneFix;

        LocationControl(Context context, LocationGooglePlayServicesWithFallbackProvider provider) {
            this.context = context;
            this.provider = provider;
        }

        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        public void start(OnLocationUpdatedListener listener) {
            LocationGooglePlayServicesWithFallbackProvider previous = STARTED.put(context, provider);
            if (previous != null && previous != provider) {
                previous.stop();
            }
            provider.start(listener, params, oneFix);
        }

        public void stop() {
            provider.stop();
            STARTED.remove(context);
        }
    }
}
