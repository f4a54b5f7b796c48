// Stand-in for the Google Maps SDK, which no registry here serves and which draws only through
// Google Play services: it keeps the members the app calls and draws nothing.
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
