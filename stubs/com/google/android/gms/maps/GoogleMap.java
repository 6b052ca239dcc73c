// Stand-in for Google Maps' GoogleMap (the renderer lives in a Play services host these machines
// lack): it draws no tiles, but keeps the markers, the camera, the padding and the long-press
// listener. A long press at a pixel of the MapView maps to a LatLng by a plain equirectangular rule
// around the camera target: 256 dp span 360 degrees at zoom 0, halving per zoom level, the same on
// both axes, centred in the padded area.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnMapLongClickListener longClickListener;

    GoogleMap() {
    }

    public void setMapType(int type) {
    }

    public void setMapColorScheme(int colorScheme) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    void onLongPress(float x, float y, int width, int height, float density) {
        if (longClickListener == null) {
            return;
        }
        // Uses plain degrees per pixel: for example, density 2 at zoom 3 gives 360 / 4096 ≈ 0.088.
        // The library projects with Web Mercator, so latitudes far from the target differ.
        double degreesPerPixel = 360.0 / (256.0 * density * Math.pow(2, camera.zoom));
        float centreX = paddingLeft + (width - paddingLeft - paddingRight) / 2f;
        float centreY = paddingTop + (height - paddingTop - paddingBottom) / 2f;
        longClickListener.onMapLongClick(new LatLng(
                camera.target.latitude - (y - centreY) * degreesPerPixel,
                camera.target.longitude + (x - centreX) * degreesPerPixel));
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }
}
