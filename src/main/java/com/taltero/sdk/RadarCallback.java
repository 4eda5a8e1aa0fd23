/*
 * Declares the single callback through which Radar results arrive: a status plus a location,
 * events and user, each possibly null.
 */
package com.taltero.sdk;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

public abstract class RadarCallback {
    public abstract void onCallback(@NonNull Radar.RadarStatus status, @Nullable Location location, @Nullable RadarEvent[] events, @Nullable RadarUser user);
}
