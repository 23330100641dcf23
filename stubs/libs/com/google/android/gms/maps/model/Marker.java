// Stand-in for Google Maps' Marker: a position, a title and whether its info window is open.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;
    private String title;
    private boolean infoWindowShown;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** setTitle */
    public void a(String title) {
        setTitle(title);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** showInfoWindow */
    public void a() {
        infoWindowShown = true;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
