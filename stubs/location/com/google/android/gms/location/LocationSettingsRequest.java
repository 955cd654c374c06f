/*
 * Stand-in for Google Play services' fused location API (play-services-location), which needs the
 * Google Play services app of a phone. It works on android.location.LocationManager's GPS provider
 * and has only the members that util/LocationConnector calls.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        /** The GPS provider serves every request, so the settings it needs are the same. */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
