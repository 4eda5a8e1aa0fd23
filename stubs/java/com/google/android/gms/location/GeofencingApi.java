/*
 * Stand-in for Google Play services' location API, not the real library: it plays the device's
 * Play services in the tests and the example. An app brings the real one; the SDK's jar leaves it out.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the registered geofences of each app, with the PendingIntent that a transition would send.
 * It computes no transitions: a test or the example sends that intent in the device's place.
 */
public class GeofencingApi {

    private final Map<Context, Map<String, Geofence>> geofences = new WeakHashMap<>();
    private final Map<Context, Map<String, PendingIntent>> pendingIntents = new WeakHashMap<>();
    private final Map<Context, Map<String, Integer>> initialTriggers = new WeakHashMap<>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        FusedLocationProviderApi.locationManager(client, true);
        for (Geofence geofence : request.getGeofences()) {
            getGeofences(client.getContext()).put(geofence.getRequestId(), geofence);
            registered(pendingIntents, client.getContext()).put(geofence.getRequestId(), pendingIntent);
            registered(initialTriggers, client.getContext()).put(geofence.getRequestId(), request.getInitialTrigger());
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        FusedLocationProviderApi.locationManager(client, true);
        for (String requestId : geofenceRequestIds) {
            getGeofences(client.getContext()).remove(requestId);
            registered(pendingIntents, client.getContext()).remove(requestId);
            registered(initialTriggers, client.getContext()).remove(requestId);
        }
        return new PendingResult<>(new Status(0));
    }

    public Map<String, Geofence> getGeofences(Context context) {
        return registered(geofences, context);
    }

    public PendingIntent getPendingIntent(Context context, String requestId) {
        return registered(pendingIntents, context).get(requestId);
    }

    /**
     * The initial trigger of the request that last registered the geofence.
     */
    public int getInitialTrigger(Context context, String requestId) {
        return registered(initialTriggers, context).get(requestId);
    }

    private static <T> Map<String, T> registered(Map<Context, Map<String, T>> byApp, Context context) {
        Context app = context.getApplicationContext();
        if (!byApp.containsKey(app)) {
            byApp.put(app, new HashMap<String, T>());
        }
        return byApp.get(app);
    }
}
