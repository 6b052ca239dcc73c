// Stand-in for smartlocation's OnLocationUpdatedListener (library not served): receives each fix.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
