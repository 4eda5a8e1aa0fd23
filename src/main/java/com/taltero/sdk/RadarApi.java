/*
 * Sends the SDK's HTTP calls as JSON through one lazily created Volley queue, and turns the
 * answers into statuses and model objects. Each call builds a JSON body from its arguments and the
 * saved preferences. send then resolves the URL against any host override, adds the publishable
 * key as the Authorization header and queues the request. sendLocation parses the events and the
 * user from a successful answer for its callback, while verifyEvent only logs its outcome and
 * sendLog ignores it. getStatus maps Volley failures to RadarStatus values.
 */
package com.taltero.sdk;

import android.content.Context;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import org.json.JSONException;
import org.json.JSONObject;

class RadarApi {

    /**
     * Process-wide singleton, created on the first getInstance call under the class lock.
     */
    private static RadarApi instance = null;

    /**
     * Created on the first send with the application context, so it is not tied to any activity.
     */
    private RequestQueue queue;

    static synchronized RadarApi getInstance() {
        if (instance == null) {
            instance = new RadarApi();
        }
        return instance;
    }

    void sendLocation(Context context, Location location, boolean foreground, boolean stopped, final SendLocationCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("deviceType", "Android");
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            params.put("accuracy", location.getAccuracy());
            // putOpt skips null values, so an unset description or places provider leaves its key
            // out of the body.
            params.putOpt("description", RadarPrefs.getDescription(context));
            params.put("foreground", foreground);
            params.put("stopped", stopped);
            params.putOpt("placesProvider", RadarPrefs.getPlacesProvider(context));
        } catch (JSONException e) {
            callback.onLocationResult(Radar.RadarStatus.ERROR_UNKNOWN, null, null, null);
            return;
        }

        // PUT to the user's location path; on success the callback also gets the raw response.
        send(context, Request.Method.PUT, "/api/v1/users/" + RadarPrefs.getUserId(context) + "/location", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A success answer without an events array or a user object is reported as
                    // ERROR_SERVER, not SUCCESS.
                    RadarEvent[] events = RadarEvent.fromJson(response.getJSONArray("events"));
                    RadarUser user = RadarUser.fromJson(response.getJSONObject("user"));
                    callback.onLocationResult(Radar.RadarStatus.SUCCESS, response, events, user);
                } catch (JSONException e) {
                    callback.onLocationResult(Radar.RadarStatus.ERROR_SERVER, null, null, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onLocationResult(getStatus(error), null, null, null);
            }
        });
    }

    void verifyEvent(final Context context, final String eventId, RadarEvent.RadarEventVerification verification) {
        JSONObject params = new JSONObject();
        try {
            // ACCEPT becomes 1 and REJECT becomes -1; the tests read these values back from the
            // server's event record.
            params.put("verification", verification == RadarEvent.RadarEventVerification.ACCEPT ? 1 : -1);
        } catch (JSONException ignore) {
        }

        send(context, Request.Method.PUT, "/api/v1/events/" + eventId + "/verification", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RadarLogger.log(context, "verified event " + eventId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RadarLogger.log(context, "error verifying event " + eventId + ": " + getStatus(error));
            }
        });
    }

    void sendLog(Context context, String message) {
        JSONObject params = new JSONObject();
        try {
            params.put("message", message);
            params.putOpt("userId", RadarPrefs.getUserId(context));
        } catch (JSONException ignore) {
        }

        // No listeners are given, so the log is sent once and its outcome is dropped.
        send(context, Request.Method.POST, "/api/v1/logs", params, null, null);
    }

    /**
     * Example: with no network response, as when the connection is refused, this returns
     * ERROR_NETWORK. A 401 or 403 returns ERROR_UNAUTHORIZED, a 503 returns ERROR_SERVER, and a
     * 404 or any other code below 500 returns ERROR_UNKNOWN.
     */
    static Radar.RadarStatus getStatus(VolleyError error) {
        if (error.networkResponse == null) {
            return Radar.RadarStatus.ERROR_NETWORK;
        }
        int statusCode = error.networkResponse.statusCode;
        if (statusCode == 401 || statusCode == 403) {
            return Radar.RadarStatus.ERROR_UNAUTHORIZED;
        } else if (statusCode >= 500) {
            return Radar.RadarStatus.ERROR_SERVER;
        }
        return Radar.RadarStatus.ERROR_UNKNOWN;
    }

    private void send(Context context, int method, String path, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        // Production base URL, rewritten to the radar-host preference when that preference is set.
        String url = RadarPrefs.hostUrl(context, "https://www.location-api.example" + path);
        JsonObjectRequestWithHeaders request = new JsonObjectRequestWithHeaders(method, url, params, listener, errorListener);
        request.addHeader("Authorization", RadarPrefs.getPublishableKey(context));
        queue.add(request);
    }

}
