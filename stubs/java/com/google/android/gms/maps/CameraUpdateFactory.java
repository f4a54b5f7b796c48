// Stand-in for the Google Maps SDK, which no registry here serves and which draws only through
// Google Play services: it keeps the members the app calls and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }
}
