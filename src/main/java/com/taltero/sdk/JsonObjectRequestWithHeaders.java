/*
 * Extends Volley's JSON object request so callers can attach HTTP headers, which addHeader
 * collects in a map and getHeaders hands to Volley.
 */
package com.taltero.sdk;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class JsonObjectRequestWithHeaders extends JsonObjectRequest {

    private Map<String, String> headers;

    JsonObjectRequestWithHeaders(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        headers = new HashMap<>();
    }

    void addHeader(String name, String value) {
        // Adding a name already present replaces its earlier value, since the map keeps one value
        // per key.
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
