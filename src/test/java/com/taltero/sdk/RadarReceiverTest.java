/*
 * Tests the broadcast receiver and the core behind it by sending connectivity, alarm, boot and
 * geofence-transition broadcasts. Each test then checks preferences, geofences, alarms,
 * notifications or the server's user record. startReceiver writes a tracking user straight into
 * preferences and wakes the receiver with a connectivity broadcast. sentAt reads radar-sentAt, the
 * time of the last location send, so the tests can tell whether a send happened; 0 means no send
 * yet.
 */
package com.taltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * RadarReceiver and the _Radar core behind it.
 */
public class RadarReceiverTest extends SdkTestBase {

    private long sentAt() {
        return prefs().getLong("radar-sentAt", 0);
    }

    /**
     * Tracking on, with the user id saved, and the receiver started and connected.
     */
    private void startReceiver() {
        grant();
        // Written with commit so the values are in place before the broadcast is handled.
        prefs().edit().putBoolean("radar-tracking", true).putString("radar-userId", "user-13").commit();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
    }

    /**
     * Counts live Volley dispatcher threads, so a test can check that a later send reuses the
     * existing queue instead of starting new threads.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /**
     * Delivers the transition as this receiver's action with its triggering location, then idles
     * so that it is handled.
     */
    private void transition(int transition, Location location) {
        app.sendBroadcast(new Intent("com.taltero.sdk.RadarReceiver.GEOFENCE_TRANSITIONED").putExtra(GeofencingEvent.EXTRA_TRANSITION, transition).putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location));
        idle();
    }

    @Test
    public void initSendsOneLocationAndRegistersTheServersGeofences() throws Exception {
        grant();
        Radar.initialize(app);
        Radar.setUserId("user-12");
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        setDeviceLocation(ROSSIO);
        // The fix at Rossio is sent, and the geofences from the server's answer are registered;
        // gf_porto is not among them.
        await(() -> geofences().containsKey("gf_belem"));
        assertFalse(geofences().containsKey("gf_porto"));
        assertEquals(app.getPackageName(), shadowOf(LocationServices.GeofencingApi.getPendingIntent(app, "gf_belem")).getSavedIntent().getPackage());
        assertEquals(2, server.getUser("user-12").getJSONArray("geofences").length());
        // All four geofences from the answer are saved, although the user is inside only two of
        // them.
        assertEquals(4, new JSONArray(prefs().getString("radar-lastGeofences", null)).length());
        // Preferences hold the latitude as a float, hence the 1e-4 tolerance.
        assertEquals(ROSSIO.getLatitude(), prefs().getFloat("radar-lastLocationLatitude", 0), 1e-4);
    }

    @Test
    public void aFixWithoutAUserIdStopsTheUpdates() {
        grant();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Without a user id, the first fix removes every location listener.
        setDeviceLocation(ROSSIO);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void onlyAMoveOf500MetresSendsTheLocation() {
        grant();
        setDeviceLocation(ROSSIO);
        Radar.initialize(app);
        Radar.setUserId("user-14");
        Radar.startTracking();
        // Example: a saved latitude of 38.7175 is about 400 m north of Rossio at 38.7139, so the
        // alarm sends nothing.
        prefs().edit().putFloat("radar-lastLocationLatitude", 38.7175f).putFloat("radar-lastLocationLongitude", -9.1394f)
                .putFloat("radar-lastLocationAccuracy", 10).putString("radar-lastLocationProvider", "gps").commit();
        app.sendBroadcast(new Intent("com.taltero.sdk.RadarReceiver.ALARM_TRIGGERED"));
        idle();
        assertEquals(0, sentAt());
        // A saved latitude of 38.7193 is about 600 m away, which passes 500 m, so a send is
        // stamped.
        prefs().edit().putFloat("radar-lastLocationLatitude", 38.7193f).commit();
        app.sendBroadcast(new Intent("com.taltero.sdk.RadarReceiver.ALARM_TRIGGERED"));
        idle();
        assertNotEquals(0, sentAt());
    }

    @Test
    public void exitSendsItsLocationAtMostEvery30Seconds() throws Exception {
        startReceiver();
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, ROSSIO);
        long first = sentAt();
        assertNotEquals(0, first);
        await(() -> server.getUser("user-13") != null);
        // Dispatcher count after the first send, compared again after the next send.
        long dispatchers = volleyThreads();

        transition(Geofence.GEOFENCE_TRANSITION_DWELL, OUTSIDE);
        // A dwell within 30 s of the last send is dropped and the stamp stays unchanged.
        assertEquals(first, sentAt());
        // Backdating the stamp by 31 s lets the next dwell through.
        prefs().edit().putLong("radar-sentAt", first - 31000).commit();
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, OUTSIDE);
        assertNotEquals(first - 31000, sentAt());
        assertEquals(dispatchers, volleyThreads());
        await(() -> server.getUser("user-13").getJSONObject("location").getJSONArray("coordinates").getDouble(1) == OUTSIDE.getLatitude());
    }

    @Test
    public void enterKeepsUpdatesRunningForFourMinutes() throws Exception {
        startReceiver();
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, ROSSIO);
        setDeviceLocation(ROSSIO);
        // Waits until the entry's location has been sent and the geofences are saved, then clears
        // the stamp so that any later send shows up.
        await(() -> server.getUser("user-13") != null && prefs().contains("radar-lastGeofences"));
        prefs().edit().putLong("radar-sentAt", 0).commit();
        // A minute later updates are still running, so the new fix is sent.
        idleFor(60);
        setDeviceLocation(OUTSIDE);
        assertNotEquals(0, sentAt());
    }

    @Test
    public void setGeofencesChangesOnlyWhatChangedUnlessForced() throws Exception {
        startReceiver();
        _Radar radar = _Radar.getSharedInstance();
        // Example: geofence a asks for radius 50 but is registered with radius 100.
        radar.setGeofences(new JSONArray("[" + geofence("a", 50, 38.70) + "," + geofence("b", 300, 38.71) + "]"), false);
        assertEquals(100, geofences().get("a").getRadius(), 0);
        JSONArray changed = new JSONArray("[" + geofence("b", 300, 38.72) + "," + geofence("c", 300, 38.73) + "]");
        // Without force, the removed id a is unregistered and the new id c is added. The kept id b
        // keeps its first registration even though its centre moved.
        radar.setGeofences(changed, false);
        assertFalse(geofences().containsKey("a"));
        assertTrue(geofences().containsKey("c"));
        assertEquals(38.71, geofences().get("b").getLatitude(), 1e-9);
        // Forcing re-registers every geofence, so b moves to 38.72.
        radar.setGeofences(changed, true);
        assertEquals(38.72, geofences().get("b").getLatitude(), 1e-9);
    }

    /**
     * Builds a server-style geofence whose coordinates are in longitude, latitude order.
     */
    private static String geofence(String id, int radius, double latitude) throws Exception {
        return new JSONObject().put("_id", id).put("geometryRadius", radius)
                .put("geometryCenter", new JSONObject().put("coordinates", new JSONArray().put(-9.14).put(latitude))).toString();
    }

    @Test
    public void bootRestoresTheGeofencesAndSetsTheAlarmWithDebugNotifications() throws Exception {
        startReceiver();
        // With debug on, the test expects a notification. The saved geofence list gives the boot
        // broadcast something to restore.
        prefs().edit().putBoolean("radar-debug", true).putString("radar-lastGeofences", "[" + geofence("a", 300, 38.70) + "]").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(geofences().containsKey("a"));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // 900000 ms is a repeating interval of 15 minutes.
        assertEquals(900000, shadowOf(alarmManager).getNextScheduledAlarm().getIntervalMs());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification uses the SDK's own drawable as its icon.
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
    }
}
