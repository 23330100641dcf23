// Stand-in for Google Maps' GoogleMap: keeps markers and camera and hands taps to its listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map behind a MapView. Nothing is drawn, so there is no touch to turn into a place: a tap
 * comes in through performMapClick or performMarkerClick (test hooks standing in for the user's
 * finger on the map).
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;

    GoogleMap() {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** setMyLocationEnabled: there is no location layer to show. */
    public void a(boolean enabled) {
    }

    /** clear: removes every marker. */
    public void a() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    /** The camera arrives at once, as there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** moveCamera */
    public void a(CameraUpdate update) {
        moveCamera(update);
    }

    /** animateCamera */
    public void b(CameraUpdate update) {
        animateCamera(update);
    }

    /** Test hook: a tap on the map at the given place. */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }

    /**
     * Test hook: a tap on a marker. Returns whether the listener took it; otherwise the marker's
     * info window opens, as the map's own handling does.
     */
    public boolean performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.a();
        return false;
    }

    /** Test hook: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Test hook: where the camera points. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** Test hook: the camera's zoom level. */
    public float getCameraZoom() {
        return cameraZoom;
    }
}
