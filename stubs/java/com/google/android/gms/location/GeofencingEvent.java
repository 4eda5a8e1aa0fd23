/*
 * Stand-in for Google Play services' location API, not the real library: it plays the device's
 * Play services in the tests and the example. An app brings the real one; the SDK's jar leaves it out.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Read from the extras that Play services would put on the geofences' PendingIntent; the names are
 * the stand-in's own, and a test or the example fills them in the device's place.
 */
public class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.TRANSITION";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.stub.TRIGGERING_LOCATION";
    public static final String EXTRA_TRIGGERING_GEOFENCE_IDS = "com.google.android.gms.location.stub.TRIGGERING_GEOFENCE_IDS";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stub.ERROR_CODE";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE))) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
    }

    public List<Geofence> getTriggeringGeofences() {
        String[] ids = intent.getStringArrayExtra(EXTRA_TRIGGERING_GEOFENCE_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }
}
