/*
 * Stand-in for Google Play services' fused location API (play-services-location), which needs the
 * Google Play services app of a phone. It works on android.location.LocationManager's GPS provider
 * and has only the members that util/LocationConnector calls.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Fixes come at the interval of the GPS provider; the fastest interval adds nothing to it. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** Only the GPS provider is used, which is the high-accuracy one. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
