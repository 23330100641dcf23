// Stand-in for Google Maps' Marker: a position; its title and info window are not drawn.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
    }

    /** setTitle */
    public void a(String title) {
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** showInfoWindow */
    public void a() {
    }

    public LatLng getPosition() {
        return position;
    }
}
