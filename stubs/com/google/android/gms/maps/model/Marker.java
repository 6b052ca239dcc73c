// Stand-in for Google Maps' Marker (renderer not available): a marker kept in its map's list until
// removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final LatLng position;
    private String title;

    /** Made by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.position = options.getPosition();
        this.title = options.getTitle();
        markers.add(this);
    }

    public void remove() {
        markers.remove(this);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
