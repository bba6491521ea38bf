/*
 * Stand-in for the Google Maps SDK (the renderer runs inside Google Play services, which this
 * machine has not got): it keeps what it is given and draws no map.
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept unclamped and unwrapped, unlike the Maps SDK's LatLng.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
