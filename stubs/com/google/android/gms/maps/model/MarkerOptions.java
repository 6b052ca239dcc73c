// Stand-in for Google Maps' MarkerOptions (renderer not available).
package com.google.android.gms.maps.model;

/**
 * Only a title and a position can be set here; the Maps SDK's MarkerOptions also sets a snippet,
 * icon, anchor and more.
 */
public final class MarkerOptions {
    private String title;
    private LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
