/*
 * Parses the server's user object into an immutable value holding its ids, its description and the
 * ids of the geofences the user is in.
 */
package com.taltero.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user as the server knows it after a location.
 */
public class RadarUser {

    private final String id;
    private final String userId;
    private final String description;
    private final String[] geofenceIds;

    private RadarUser(JSONObject user) throws JSONException {
        // _id and userId are required and throw when absent; description falls back to null.
        id = user.getString("_id");
        userId = user.getString("userId");
        description = user.optString("description", null);
        JSONArray geofences = user.optJSONArray("geofences");
        // A missing geofences array gives an empty id list, never null; each element must be an
        // object with an _id.
        geofenceIds = new String[geofences == null ? 0 : geofences.length()];
        for (int i = 0; i < geofenceIds.length; i++) {
            geofenceIds[i] = geofences.getJSONObject(i).getString("_id");
        }
    }

    public static RadarUser fromJson(JSONObject user) throws JSONException {
        return new RadarUser(user);
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return The IDs of the geofences that the user is in.
     */
    public String[] getGeofenceIds() {
        return geofenceIds;
    }

}
