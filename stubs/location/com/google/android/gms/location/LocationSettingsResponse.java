/*
 * Stand-in for Google Play services' fused location API (play-services-location), which needs the
 * Google Play services app of a phone. It works on android.location.LocationManager's GPS provider
 * and has only the members that util/LocationConnector calls.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
