/*
 * Stand-in for Google Play services' location API, not the real library: it plays the device's
 * Play services in the tests and the example. An app brings the real one; the SDK's jar leaves it out.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands on to Android's own LocationManager, GPS provider.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client, true).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
        LocationManager locationManager = locationManager(client, true);
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, platformListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, platformListener, looper);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            locationManager(client, false).removeUpdates(platformListener);
        }
    }

    /**
     * Play services throws SecurityException without the fine location permission, so the stand-in
     * checks it where the real API does.
     */
    static LocationManager locationManager(GoogleApiClient client, boolean needsPermission) {
        Context context = client.getContext();
        if (needsPermission && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("ACCESS_FINE_LOCATION is not granted");
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
