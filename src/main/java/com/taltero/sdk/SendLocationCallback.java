/*
 * Receives RadarApi's answer to a location send: the status, the raw response JSON, the events and
 * the user.
 */
package com.taltero.sdk;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import org.json.JSONObject;

/**
 * Callback for sending a location.
 */
abstract class SendLocationCallback {
    abstract void onLocationResult(Radar.RadarStatus status, JSONObject response, RadarEvent[] events, RadarUser user);
}
