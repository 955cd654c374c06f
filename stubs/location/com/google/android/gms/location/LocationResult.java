/*
 * Stand-in for Google Play services' fused location API (play-services-location), which needs the
 * Google Play services app of a phone. It works on android.location.LocationManager's GPS provider
 * and has only the members that util/LocationConnector calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** The newest of the delivered fixes. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
