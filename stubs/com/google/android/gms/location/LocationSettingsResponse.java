package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationSettingsResponse: the settings allow the requests.
 */
public class LocationSettingsResponse {
}
