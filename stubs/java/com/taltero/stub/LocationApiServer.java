/*
 * Stand-in for the location API server, not the real service: it serves the SDK's protocol on this
 * machine for the tests and the example. The SDK's jar leaves it out.
 */
package com.taltero.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps users with their last location and fields, the events it made with their verification, and
 * the log lines. Its geofences come from a data file; it accepts the keys it was given.
 */
public class LocationApiServer implements HttpHandler {

    private static final double EARTH_RADIUS_METERS = 6371008.8;
    private static final double NEARBY_METERS = 10000;

    private final List<JSONObject> geofences = new ArrayList<>();
    private final Set<String> keys;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> events = new HashMap<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private HttpServer server;

    public LocationApiServer(String dataFile, String... keys) throws IOException, JSONException {
        JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < data.length(); i++) {
            geofences.add(data.getJSONObject(i));
        }
        this.keys = new HashSet<>(Arrays.asList(keys));
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free one.
     *
     * @return The port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject getUser(String userId) {
        return users.get(userId);
    }

    public synchronized JSONObject getEvent(String eventId) {
        return events.get(eventId);
    }

    public synchronized List<JSONObject> getLogs() {
        return new ArrayList<>(logs);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                status = answer(exchange, body, answer);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int answer(HttpExchange exchange, String body, JSONObject answer) throws JSONException {
        if (!keys.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return 401;
        }
        String method = exchange.getRequestMethod();
        // "", "api", "v1", collection, id, action
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (method.equals("POST") && path.length == 4 && path[3].equals("logs")) {
            logs.add(new JSONObject(body));
            return 200;
        }
        if (path.length != 6) {
            return 404;
        }
        String id = path[4];
        if (method.equals("PUT") && path[3].equals("users") && path[5].equals("location")) {
            answer.put("user", updateUser(id, new JSONObject(body), answer));
            return 200;
        }
        if (method.equals("GET") && path[3].equals("users") && path[5].equals("geofences")) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            answer.put("geofences", new JSONArray(nearby(Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude")))));
            return 200;
        }
        if (method.equals("PUT") && path[3].equals("events") && path[5].equals("verification")) {
            JSONObject event = events.get(id);
            if (event == null) {
                return 404;
            }
            int verification = new JSONObject(body).getInt("verification");
            if (verification != 1 && verification != -1) {
                throw new JSONException("verification is 1 or -1");
            }
            event.put("verification", verification);
            answer.put("event", event);
            return 200;
        }
        return 404;
    }

    /**
     * Keeps the location and fields, and adds to the answer an event for each geofence entered or exited.
     */
    private JSONObject updateUser(String userId, JSONObject params, JSONObject answer) throws JSONException {
        double latitude = params.getDouble("latitude");
        double longitude = params.getDouble("longitude");
        params.getDouble("accuracy");
        params.getString("deviceType");

        JSONObject user = users.get(userId);
        if (user == null) {
            user = new JSONObject().put("_id", "user_" + (users.size() + 1)).put("userId", userId).put("geofences", new JSONArray());
            users.put(userId, user);
        }
        for (String field : new String[]{"deviceType", "accuracy", "description", "foreground", "stopped", "placesProvider"}) {
            user.putOpt(field, params.opt(field));
        }
        user.put("location", point(latitude, longitude));

        Set<String> before = new HashSet<>();
        JSONArray previous = user.getJSONArray("geofences");
        for (int i = 0; i < previous.length(); i++) {
            before.add(previous.getJSONObject(i).getString("_id"));
        }
        List<JSONObject> inside = new ArrayList<>();
        JSONArray newEvents = new JSONArray();
        for (JSONObject geofence : geofences) {
            if (distance(geofence, latitude, longitude) <= geofence.getDouble("geometryRadius")) {
                inside.add(geofence);
                if (!before.remove(geofence.getString("_id"))) {
                    newEvents.put(event("user.entered_geofence", geofence));
                }
            }
        }
        for (int i = 0; i < previous.length(); i++) {
            if (before.contains(previous.getJSONObject(i).getString("_id"))) {
                newEvents.put(event("user.exited_geofence", previous.getJSONObject(i)));
            }
        }
        user.put("geofences", new JSONArray(inside));
        answer.put("events", newEvents);
        return user;
    }

    private JSONObject event(String type, JSONObject geofence) throws JSONException {
        JSONObject event = new JSONObject().put("_id", "evt_" + (events.size() + 1)).put("type", type).put("geofence", geofence).put("verification", 0);
        events.put(event.getString("_id"), event);
        return event;
    }

    /**
     * The known geofences within 10 km of the point, nearest first.
     */
    private List<JSONObject> nearby(final double latitude, final double longitude) throws JSONException {
        final Map<JSONObject, Double> distances = new HashMap<>();
        for (JSONObject geofence : geofences) {
            double distance = distance(geofence, latitude, longitude);
            if (distance <= NEARBY_METERS) {
                distances.put(geofence, distance);
            }
        }
        List<JSONObject> found = new ArrayList<>(distances.keySet());
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });
        return found;
    }

    /**
     * Great-circle distance in metres from the geofence's centre, [lng, lat], to the point.
     */
    private static double distance(JSONObject geofence, double latitude, double longitude) throws JSONException {
        JSONArray center = geofence.getJSONObject("geometryCenter").getJSONArray("coordinates");
        double lat1 = Math.toRadians(center.getDouble(1));
        double lat2 = Math.toRadians(latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(longitude - center.getDouble(0));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static JSONObject point(double latitude, double longitude) throws JSONException {
        return new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(longitude).put(latitude));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /**
     * Arguments: port, publishable key, data file (e.g. 8081 pk_test stubs/geofences.json).
     */
    public static void main(String[] args) throws Exception {
        LocationApiServer server = new LocationApiServer(args[2], args[1]);
        System.out.println("location API stand-in listening on http://127.0.0.1:" + server.start(Integer.parseInt(args[0])));
    }
}
