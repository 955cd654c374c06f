/*
 * Computes approximate distances in meters with the equirectangular approximation: the longitude
 * difference is shrunk by the cosine of the mean latitude and combined with the latitude
 * difference by Pythagoras. One overload takes Place messages and works in radians; the other
 * takes raw degrees.
 */
package nl.bribezo.goov_library.data;

import nl.bribezo.goov.TravelerService.Messages;

public abstract class BaseLatLngPoint {

    public static double distanceBetweenPyth(Messages.Place place1, Messages.Place place2) {
        // Sphere radius in meters, so the radian distance below comes out in meters.
        double R = 6371000;

        double lat1c = Math.toRadians(place1.getPlcLat());
        double lng1c = Math.toRadians(place1.getPlcLng());
        double lat2c = Math.toRadians(place2.getPlcLat());
        double lng2c = Math.toRadians(place2.getPlcLng());

        // Cosine of the mean latitude shortens longitude steps toward the poles; at latitude 60 it
        // halves them.
        double x = (lng2c - lng1c) * Math.cos((lat1c + lat2c) / 2);
        double y = (lat2c - lat1c);
        double x2 = x * x;
        double y2 = y * y;
        return R * Math.sqrt(x2 + y2);
    }

    public static double distanceBetweenPyth(double latitude1, double longitude1, double latitude2, double longitude2) {
        // Meters per degree on a sphere with radius 6371 km
        final double R = 111194.92664455873;

        // Mean latitude in radians: sum of degrees times PI / 360
        double x = (longitude2 - longitude1) * Math.cos((latitude1 + latitude2) * 0.008726646259971648);
        double y = (latitude2 - latitude1);
        double x2 = x * x;
        double y2 = y * y;
        // For (0, 0) to (0, 1), x = 1 and y = 0, giving about 111195 meters.
        return Math.sqrt(x2 + y2) * R;
    }
}
