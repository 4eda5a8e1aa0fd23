/*
 * Parses the server's event objects into immutable values. fromJson maps each array element
 * through the private constructor in order. The first malformed element makes the whole call
 * throw.
 */
package com.taltero.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event that the server made from a location, such as "user.entered_geofence".
 */
public class RadarEvent {

    /**
     * Whether the event's place is verified or rejected.
     */
    public enum RadarEventVerification {
        ACCEPT,
        REJECT
    }

    private final String id;
    private final String type;
    private final String geofenceId;
    private final String geofenceDescription;

    private RadarEvent(JSONObject event) throws JSONException {
        // _id and type are required and throw JSONException when absent. The geofence object and
        // its fields are optional and read as null.
        id = event.getString("_id");
        type = event.getString("type");
        JSONObject geofence = event.optJSONObject("geofence");
        geofenceId = geofence == null ? null : geofence.optString("_id", null);
        geofenceDescription = geofence == null ? null : geofence.optString("description", null);
    }

    public static RadarEvent[] fromJson(JSONArray events) throws JSONException {
        // An empty array gives an empty result, not null.
        RadarEvent[] radarEvents = new RadarEvent[events.length()];
        for (int i = 0; i < events.length(); i++) {
            radarEvents[i] = new RadarEvent(events.getJSONObject(i));
        }
        return radarEvents;
    }

    /**
     * @return The event's ID, as Radar.verifyEvent takes it.
     */
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public String getGeofenceDescription() {
        return geofenceDescription;
    }

}
