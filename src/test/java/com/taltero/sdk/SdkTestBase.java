/*
 * Gives each Robolectric test a fresh SDK state and a local HTTP server, plus helpers that drive
 * the device. setUpDevice clears the SDK's singletons before anything else runs, so no state
 * carries over from an earlier test. It then starts the server, points the SDK's prefs at it and
 * listens for the SDK's broadcasts. Tests feed GPS fixes through setDeviceLocation, wait on
 * asynchronous work with await, and read callback results through Result. stopServer shuts the
 * server down after each test.
 */
package com.taltero.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;
import com.taltero.stub.LocationApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test is a new device: the SDK's singletons start afresh, the server stand-in runs on
 * 127.0.0.1 and "radar-host" points at it. The test app's radar_pk is KEY.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    static final String KEY = "pk_test_app";
    static final Location ROSSIO = at(38.7139, -9.1394);
    static final Location OUTSIDE = at(38.7250, -9.1500);

    Application app;
    LocationApiServer server;
    final List<Intent> received = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        // Setting the static "instance" field of both classes to null means the next access builds
        // a new object rather than reusing one from an earlier test.
        for (Class<?> type : new Class<?>[]{RadarManager.class, RadarApi.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Resets every instance field of the shared _Radar object, setting booleans to false and
        // all other fields to null.
        for (Field field : _Radar.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(_Radar.getSharedInstance(), field.getType() == boolean.class ? false : null);
            }
        }
        app = RuntimeEnvironment.getApplication();
        server = new LocationApiServer("stubs/geofences.json", KEY);
        // The value that start(0) returns becomes the port in the host URL. commit writes
        // synchronously, so the host is stored before the test starts.
        prefs().edit().putString("radar-host", "http://127.0.0.1:" + server.start(0)).commit();
        // Each intent with action com.taltero.sdk.RECEIVED is appended to received in arrival
        // order, which is the order broadcastStatus indexes.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.taltero.sdk.RECEIVED"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The geofences that the Play services stand-in holds for this app.
     */
    Map<String, Geofence> geofences() {
        return LocationServices.GeofencingApi.getGeofences(app);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
    }

    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix claims 10 metres of accuracy.
        location.setAccuracy(10);
        return location;
    }

    /**
     * A fix from the device's GPS, some seconds after the last one.
     */
    void setDeviceLocation(Location location) {
        // Idling 6 seconds advances Robolectric's clock, so this fix's elapsed-realtime stamp is
        // later than the previous fix's.
        idleFor(6);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the main-looper work that the simulated fix posted, so listeners have seen it when
        // this method returns.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Idles the main looper until the condition holds, for at most 10 seconds.
     */
    void await(Callable<Boolean> condition) throws Exception {
        // The 10-second limit is wall-clock time. The condition is checked before each idle, and
        // the 10 ms sleep lets the server's threads make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }

    Radar.RadarStatus broadcastStatus(int index) {
        // A missing "status" extra passes -1 to fromOrdinal. An index past the broadcasts received
        // so far throws IndexOutOfBoundsException.
        return Radar.RadarStatus.fromOrdinal(received.get(index).getIntExtra("status", -1));
    }

    /**
     * Keeps only the arguments of the latest callback; every field stays null until onCallback
     * runs.
     */
    static class Result extends RadarCallback {
        Radar.RadarStatus status;
        Location location;
        RadarEvent[] events;
        RadarUser user;

        @Override
        public void onCallback(Radar.RadarStatus status, Location location, RadarEvent[] events, RadarUser user) {
            this.status = status;
            this.location = location;
            this.events = events;
            this.user = user;
        }
    }
}
