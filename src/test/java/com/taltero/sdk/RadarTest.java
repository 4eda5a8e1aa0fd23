/*
 * Tests the public Radar calls end to end against the local server. The tests cover key loading at
 * initialization, the user fields sent with a location, permission checks, trackOnce, start and
 * stop tracking, and updateLocation with its errors. They also cover event verification,
 * error-to-status mapping, status ordinals and Wi-Fi state. grant, idle, idleFor and await set the
 * permission and drive the main looper until the asynchronous answers arrive. A Result collects
 * one callback's status, location, events and user so a test can wait on the status and inspect
 * the rest.
 */
package com.taltero.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.taltero.sdk.model.RadarEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RadarTest extends SdkTestBase {

    private JobScheduler jobScheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void initializeLoadsTheKeyAndSetsGeofencesAroundTheLastLocation() {
        grant();
        setDeviceLocation(ROSSIO);
        // No key is saved, so initialize reads KEY from the app's radar_pk resource; the geofences
        // follow on the main looper, hence the idle.
        Radar.initialize(app);
        assertEquals(KEY, RadarPrefs.getPublishableKey(app));
        idle();
        // Three circles of 100, 800 and 1600 m are centred on the last location.
        Geofence radar800 = geofences().get("radar_800");
        assertEquals(800, radar800.getRadius(), 0);
        assertEquals(ROSSIO.getLatitude(), radar800.getLatitude(), 1e-9);
        assertEquals(100, geofences().get("radar_100").getRadius(), 0);
        assertEquals(1600, geofences().get("radar_1600").getRadius(), 0);
        int exitOrDwell = GeofencingRequest.INITIAL_TRIGGER_EXIT | GeofencingRequest.INITIAL_TRIGGER_DWELL;
        // The initial trigger is exit or dwell, so a device already inside gets no enter at
        // registration.
        assertEquals(exitOrDwell, LocationServices.GeofencingApi.getInitialTrigger(app, "radar_100"));
        // The PendingIntent names this app's package explicitly.
        assertEquals(app.getPackageName(), shadowOf(LocationServices.GeofencingApi.getPendingIntent(app, "radar_800")).getSavedIntent().getPackage());

        Radar.initialize(app, "pk_other");
        // A later initialize without a key keeps the key saved by the previous call, because
        // resources are read only when no key is saved.
        Radar.initialize(app);
        assertEquals("pk_other", RadarPrefs.getPublishableKey(app));
    }

    @Test
    public void userIdDescriptionAndPlacesProviderTravelWithTheLocation() throws Exception {
        Radar.initialize(app);
        Radar.setUserId("user-2");
        Radar.setDescription("Ana's phone");
        Radar.setPlacesProvider(Radar.RadarPlacesProvider.FACEBOOK);
        // No permission is granted; updateLocation sends the location it is given and accepts a
        // null callback.
        Radar.updateLocation(ROSSIO, null);
        await(() -> server.getUser("user-2") != null);
        JSONObject user = server.getUser("user-2");
        assertEquals("Ana's phone", user.getString("description"));
        // The places provider reaches the server as the name of the enum constant.
        assertEquals("FACEBOOK", user.getString("placesProvider"));
    }

    @Test
    public void checksAndRequestsThePermission() {
        Radar.initialize(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reports false until grant, and requestPermissions asks the activity for fine location
        // only.
        assertFalse(Radar.checkSelfPermissions());
        Radar.requestPermissions(activity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant();
        assertTrue(Radar.checkSelfPermissions());
    }

    @Test
    public void trackOnceSendsOneFixAndCallsBackWithTheServersEventsAndUser() throws Exception {
        grant();
        Radar.initialize(app);
        Radar.setUserId("user-4");
        Result result = new Result();
        Radar.trackOnce(result);
        // The fix arrives after trackOnce, which waits for it.
        setDeviceLocation(ROSSIO);
        await(() -> result.status != null);
        assertEquals(Radar.RadarStatus.SUCCESS, result.status);
        assertEquals(ROSSIO.getLatitude(), result.location.getLatitude(), 1e-9);
        assertEquals(2, result.events.length);
        assertEquals("user.entered_geofence", result.events[0].getType());
        // The first event is the entry into gf_rossio, and the user is placed in both Rossio
        // geofences.
        assertEquals("gf_rossio", result.events[0].getGeofenceId());
        assertArrayEquals(new String[]{"gf_rossio", "gf_baixa"}, result.user.getGeofenceIds());
        // The full server response is also broadcast to the app as a string extra.
        await(() -> !received.isEmpty());
        JSONObject response = new JSONObject(received.get(0).getStringExtra("response"));
        assertEquals("user-4", response.getJSONObject("user").getString("userId"));
        // Remote logs reach the server because a key is saved.
        assertTrue(server.getLogs().size() > 0);
    }

    @Test
    public void trackOnceAndStartTrackingReportWhatIsMissing() {
        // An empty key counts as missing.
        Radar.initialize(app, "");
        Result result = new Result();
        Radar.trackOnce(result);
        // The checks run in this order, key then user id then permission, and each failure is
        // reported to the callback before trackOnce returns.
        assertEquals(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY, result.status);
        Radar.initialize(app, KEY);
        Radar.trackOnce(result);
        assertEquals(Radar.RadarStatus.ERROR_USER_ID, result.status);
        Radar.setUserId("user-5");
        Radar.trackOnce(result);
        assertEquals(Radar.RadarStatus.ERROR_PERMISSIONS, result.status);
        // startTracking without permission leaves tracking off.
        Radar.startTracking();
        assertFalse(Radar.isTracking());
        idle();
        // Each failure is also broadcast as a status: first the three trackOnce errors, then the
        // startTracking one.
        assertEquals(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY, broadcastStatus(0));
        assertEquals(Radar.RadarStatus.ERROR_USER_ID, broadcastStatus(1));
        assertEquals(Radar.RadarStatus.ERROR_PERMISSIONS, broadcastStatus(2));
        assertEquals(Radar.RadarStatus.ERROR_PERMISSIONS, broadcastStatus(3));
    }

    @Test
    public void trackOnceWithoutAFixFailsAfterTenSeconds() throws Exception {
        grant();
        Radar.initialize(app);
        Radar.setUserId("user-6");
        Result result = new Result();
        Radar.trackOnce(result);
        Result sent = new Result();
        // A location sent through updateLocation does not answer the waiting trackOnce.
        Radar.updateLocation(ROSSIO, sent);
        await(() -> sent.status != null);
        // The request's 10 s timeout has not fired at 9 s and has fired by 11 s.
        idleFor(9);
        assertNull(result.status);
        idleFor(2);
        assertEquals(Radar.RadarStatus.ERROR_LOCATION, result.status);
    }

    @Test
    public void startAndStopTracking() throws Exception {
        grant();
        setDeviceLocation(ROSSIO);
        Radar.initialize(app);
        Radar.setUserId("user-7");
        Radar.startTracking();
        assertTrue(Radar.isTracking());
        // Job 1 repeats every 900000 ms, which is 15 minutes, and is persisted across reboots.
        JobInfo job = jobScheduler().getPendingJob(1);
        assertEquals(900000, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        // The new fix is sent; the server stores coordinates in longitude, latitude order, so
        // index 1 holds the latitude.
        setDeviceLocation(OUTSIDE);
        await(() -> server.getUser("user-7") != null);
        assertEquals(OUTSIDE.getLatitude(), server.getUser("user-7").getJSONObject("location").getJSONArray("coordinates").getDouble(1), 1e-9);

        assertTrue(geofences().containsKey("radar_100"));
        // Stopping turns tracking off, removes every geofence and cancels job 1.
        Radar.stopTracking();
        assertFalse(Radar.isTracking());
        assertTrue(geofences().isEmpty());
        assertNull(jobScheduler().getPendingJob(1));
    }

    @Test
    public void updateLocationEntersThenExitsAndTheEventIsVerified() throws Exception {
        Radar.initialize(app);
        Radar.setUserId("user-8");
        Result result = new Result();
        Radar.updateLocation(ROSSIO, result);
        await(() -> result.status != null);
        assertEquals(Radar.RadarStatus.SUCCESS, result.status);
        // events[1] is the entry into gf_baixa; the Rossio entry comes first.
        RadarEvent entered = result.events[1];
        assertEquals("gf_baixa", entered.getGeofenceId());
        assertEquals(2, result.user.getGeofenceIds().length);

        Result outside = new Result();
        Radar.updateLocation(OUTSIDE, outside);
        await(() -> outside.status != null);
        assertEquals("user.exited_geofence", outside.events[0].getType());
        // Leaving both geofences empties the user's geofence list.
        assertEquals(0, outside.user.getGeofenceIds().length);

        Radar.verifyEvent(entered.getId(), RadarEvent.RadarEventVerification.REJECT);
        // REJECT is stored on the server as -1.
        await(() -> server.getEvent(entered.getId()).getInt("verification") == -1);
    }

    @Test
    public void updateLocationReportsAMissingOrRefusedKeyAndAStoppedServer() throws Exception {
        Radar.initialize(app, "");
        Result missing = new Result();
        Radar.updateLocation(ROSSIO, missing);
        assertEquals(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY, missing.status);
        // A saved but unknown key passes the local check, so the missing user id is reported next;
        // once an id is set, the server refuses the key and the answer maps to ERROR_UNAUTHORIZED.
        Radar.initialize(app, "pk_unknown");
        Radar.updateLocation(ROSSIO, missing);
        assertEquals(Radar.RadarStatus.ERROR_USER_ID, missing.status);
        Radar.setUserId("user-9");
        Result refused = new Result();
        Radar.updateLocation(ROSSIO, refused);
        await(() -> refused.status != null);
        assertEquals(Radar.RadarStatus.ERROR_UNAUTHORIZED, refused.status);

        // With the server stopped there is no HTTP answer, and that maps to ERROR_NETWORK.
        server.stop();
        Result unanswered = new Result();
        Radar.updateLocation(ROSSIO, unanswered);
        await(() -> unanswered.status != null);
        assertEquals(Radar.RadarStatus.ERROR_NETWORK, unanswered.status);
    }

    @Test
    public void answersMapToStatuses() {
        assertEquals(Radar.RadarStatus.ERROR_NETWORK, RadarApi.getStatus(new VolleyError()));
        assertEquals(Radar.RadarStatus.ERROR_UNAUTHORIZED, RadarApi.getStatus(answer(401)));
        assertEquals(Radar.RadarStatus.ERROR_UNAUTHORIZED, RadarApi.getStatus(answer(403)));
        assertEquals(Radar.RadarStatus.ERROR_SERVER, RadarApi.getStatus(answer(503)));
        // 404 is neither an authorization failure nor a server failure, so it falls through to
        // ERROR_UNKNOWN.
        assertEquals(Radar.RadarStatus.ERROR_UNKNOWN, RadarApi.getStatus(answer(404)));
    }

    private static VolleyError answer(int statusCode) {
        // Wraps an HTTP answer that has the given code and an empty body.
        return new VolleyError(new NetworkResponse(statusCode, new byte[0], null, false));
    }

    @Test
    public void statusesReadBackFromTheirOrdinals() {
        for (Radar.RadarStatus status : Radar.RadarStatus.values()) {
            assertEquals(status, Radar.RadarStatus.fromOrdinal(status.ordinal()));
        }
        // An ordinal out of range reads as UNKNOWN.
        assertEquals(Radar.RadarStatus.UNKNOWN, Radar.RadarStatus.fromOrdinal(-1));
    }

    @Test
    public void wifiStateFollowsTheWifiManager() {
        Radar.initialize(app);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The SDK reads the same WifiManager state that the test switches here.
        wifiManager.setWifiEnabled(false);
        assertFalse(Radar.isWifiEnabled());
        wifiManager.setWifiEnabled(true);
        assertTrue(Radar.isWifiEnabled());
    }
}
