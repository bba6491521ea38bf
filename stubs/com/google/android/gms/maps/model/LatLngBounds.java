/*
 * Stand-in for the Google Maps SDK (the renderer runs inside Google Play services, which this
 * machine has not got): it keeps what it is given and draws no map.
 */
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** The smallest box holding every included point. */
    public static class Builder {
        private double south = 90;
        private double west = 180;
        private double north = -90;
        private double east = -180;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            // With no point included this gives south 90 and north -90; the Maps SDK throws
            // IllegalStateException instead.
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
