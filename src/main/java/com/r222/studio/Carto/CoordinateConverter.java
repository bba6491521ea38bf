/*
 * Converts longitude/latitude pairs in degrees through two offset stages. wgs84ToGcj02 adds
 * latitude and longitude shifts built from the transformLatitude and transformLongitude
 * polynomials, scaled by the ellipsoid constants, but only for points inside the box that
 * outOfChina checks. gcj02ToBd09 then works on the point in polar form and adds a fixed offset,
 * and wgs84ToBd09 chains the two stages in that order. Every method takes and returns longitude
 * first, and no state changes between calls.
 */
package com.r222.studio.Carto;

public class CoordinateConverter {

    static double X_PI   = 52.35987755982988;
    static double PI     = Math.PI;
    /**
     * In metres; together with eccentricitySquared it turns the polynomial shifts into degrees at
     * the point's latitude.
     */
    static double semiMajorAxis = 6378245.0;
    static double eccentricitySquared = 0.00669342162296594323;

    public static double[] wgs84ToBd09(double longitude, double latitude) {
        double result[] = wgs84ToGcj02(longitude, latitude);
        // The order matters because the second stage works on the first stage's output. A point
        // outside the box comes back from the first stage unchanged, yet it still gets the second
        // stage's offset, since only the first stage tests the box.
        result = gcj02ToBd09(result[0], result[1]);
        return result;
    }

    public static double [] gcj02ToBd09(double longitude, double latitude){

        final double x = longitude;
        final double y = latitude;
        // The radius gets a small term that depends on latitude, and the angle a small term that
        // depends on longitude. After that, fixed offsets of 0.0065 and 0.006 degrees are added.
        final double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        final double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);

        final double lng = z * Math.cos(theta) + 0.0065;
        final double lat = z * Math.sin(theta) + 0.006;

        return new double [] {lng, lat};
    }

    public static double [] wgs84ToGcj02(double longitude, double latitude){

        // Points outside the box are returned as given. For example, (2.35, 48.85) is returned
        // unchanged because 2.35 < 72.004.
        if (outOfChina(longitude, latitude)) {
            return new double[]{longitude, latitude};
        } else {
            // Both polynomials take offsets from 105° E, 35° N, so their inputs are near zero in
            // the middle of the box.
            double deltaLatitude = transformLatitude(longitude - 105.0, latitude - 35.0);
            double deltaLongitude = transformLongitude(longitude - 105.0, latitude - 35.0);
            double radLat = latitude / 180.0 * PI;
            double magic = Math.sin(radLat);
            magic = 1 - eccentricitySquared * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            // magic is 1 − e²·sin²φ. Latitude is divided by the meridian radius a(1−e²)/magic^1.5
            // and longitude by a/√magic·cosφ, each times π/180, which turns the polynomial values
            // into degrees.
            deltaLatitude = (deltaLatitude * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * PI);
            deltaLongitude = (deltaLongitude * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * PI);

            final double resLat = latitude + deltaLatitude;
            final double resLng = longitude + deltaLongitude;

            return new double[]{resLng, resLat};
        }
    }

    public static double transformLatitude(double longitude, double latitude) {
        // Expects offsets from 105° E, 35° N, as wgs84ToGcj02 passes them. Math.abs inside the
        // square root keeps negative longitude offsets valid.
        double lat = -100.0 + 2.0 * longitude + 3.0 * latitude + 0.2 * latitude * latitude + 0.1 * longitude * latitude + 0.2 * Math.sqrt(Math.abs(longitude));
        lat += (20.0 * Math.sin(longitude * 6.0 * PI) + 20.0 * Math.sin(longitude * 2.0 * PI)) * 2.0 / 3.0;
        lat += (20.0 * Math.sin(PI * latitude) + 40.0 * Math.sin(latitude / 3.0 * PI)) * 2.0 / 3.0;
        lat += (160.0 * Math.sin(latitude / 12.0 * PI) + 320 * Math.sin(latitude * PI / 30.0)) * 2.0 / 3.0;
        return lat;
    }

    public static double transformLongitude(double longitude, double latitude) {
        double lng = 300.0 + longitude + 2.0 * latitude + 0.1 * longitude * longitude + 0.1 * longitude * latitude + 0.1 * Math.sqrt(Math.abs(longitude));
        lng += (20.0 * Math.sin(longitude * 6.0 * PI) + 20.0 * Math.sin(longitude * 2.0 * PI)) * 2.0 / 3.0;
        lng += (20.0 * Math.sin(longitude * PI) + 40.0 * Math.sin(longitude / 3.0 * PI)) * 2.0 / 3.0;
        lng += (150.0 * Math.sin(longitude / 12.0 * PI) + 300.0 * Math.sin(longitude / 30.0 * PI)) * 2.0 / 3.0;
        return lng;
    }

    /**
     * The boundary values count as inside; only values strictly below or above a limit are
     * outside. The test is a plain rectangle on longitude and latitude.
     */
    public static boolean outOfChina(double longitude, double latitude) {
        if (longitude < 72.004 || longitude > 137.8347) {
            return true;
        } else if (latitude < 0.8293 || latitude > 55.8271) {
            return true;
        }
        return false;
    }

}
