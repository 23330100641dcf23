// Stand-in for Google Maps' Marker: a position; its title and info window are not drawn.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }
}
