/*
 * Drives the SDK's public calls under Robolectric against a local location server, and prints each
 * callback, broadcast and server record. run grants the location permission and points the SDK's
 * host preference at the server. It then registers a receiver for the SDK's broadcasts and calls
 * trackOnce, updateLocation, verifyEvent and start/stopTracking in that order. print hands out a
 * fresh callback and clears the shared answered flag, and waitFor idles the main looper until that
 * flag or another condition turns true. lastEvents keeps the latest callback's events, so the
 * entry event can be verified later.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.taltero.sdk.Radar;
import com.taltero.sdk.RadarCallback;
import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;
import com.taltero.stub.LocationApiServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app and the device under Robolectric, and prints what the SDK and the server
 * stand-in computed. Run with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class RadarExample {

    /**
     * Events from the most recent callback; null when that callback carried none.
     */
    private RadarEvent[] lastEvents;
    /**
     * Cleared by print and set by the callback it returns; the no-argument waitFor polls it.
     */
    private boolean answered;

    @Test
    public void run() throws Exception {
        // the device and its surroundings
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationApiServer server = new LocationApiServer("stubs/geofences.json", "pk_test_app");
        // Saved before Radar.initialize so that every request URL is rewritten to the local
        // server. start(0) supplies the port, and commit makes the write synchronous.
        app.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE).edit().putString("radar-host", "http://127.0.0.1:" + server.start(0)).commit();

        // the app
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status broadcasts carry the status ordinal, and fromOrdinal maps it back; the
                // tests show that -1 reads as UNKNOWN.
                if (intent.hasExtra("status")) {
                    System.out.println("  broadcast: status " + Radar.RadarStatus.fromOrdinal(intent.getIntExtra("status", -1)));
                } else {
                    System.out.println("  broadcast: response " + intent.getStringExtra("response"));
                }
            }
        }, new IntentFilter("com.taltero.sdk.RECEIVED"));

        Radar.initialize(app, "pk_test_app");
        System.out.println("trackOnce before setUserId:");
        // No user id is saved yet, so this call answers with an error; idle lets that answer and
        // its broadcast arrive.
        Radar.trackOnce(print());
        idle();

        Radar.setUserId("ana");
        Radar.setDescription("Ana's phone");
        System.out.println("trackOnce at Rossio (38.7139, -9.1394):");
        // trackOnce waits for a device fix, so the simulated GPS location below is what it sends;
        // waitFor returns once the callback runs or 10 s pass.
        Radar.trackOnce(print());
        Location rossio = new Location(LocationManager.GPS_PROVIDER);
        rossio.setLatitude(38.7139);
        rossio.setLongitude(-9.1394);
        rossio.setAccuracy(10);
        rossio.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(rossio);
        waitFor();
        // Assumes the call succeeded with at least one event; the first event is the geofence
        // entry that verifyEvent confirms below.
        final RadarEvent entered = lastEvents[0];

        System.out.println("updateLocation to 38.7250, -9.1500:");
        Location away = new Location("example");
        away.setLatitude(38.7250);
        away.setLongitude(-9.1500);
        away.setAccuracy(10);
        // updateLocation sends the given location as it is, without waiting for a fix, so no
        // provider needs to be simulated here.
        Radar.updateLocation(away, print());
        waitFor();

        // verifyEvent reports nothing back to the app, so the loop polls the server until the
        // event's verification field leaves 0; ACCEPT is sent as 1.
        Radar.verifyEvent(entered.getId(), RadarEvent.RadarEventVerification.ACCEPT);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.getEvent(entered.getId()).getInt("verification") != 0;
            }
        });
        System.out.println("the server recorded: " + server.getEvent(entered.getId()));

        Radar.startTracking();
        System.out.println("after startTracking, isTracking: " + Radar.isTracking());
        Radar.stopTracking();
        System.out.println("after stopTracking, isTracking: " + Radar.isTracking());
        // Lets the work still queued on the main looper finish before the server stops.
        idle();
        server.stop();
    }

    /**
     * Each call resets answered, so a waitFor after it waits for this callback and not for an
     * earlier one.
     */
    private RadarCallback print() {
        answered = false;
        return new RadarCallback() {
            @Override
            public void onCallback(Radar.RadarStatus status, Location location, RadarEvent[] events, RadarUser user) {
                System.out.println("  callback: " + status + (location == null ? "" : " at " + location.getLatitude() + ", " + location.getLongitude()));
                // A failed callback brings null events, which print no event lines.
                for (RadarEvent event : events == null ? new RadarEvent[0] : events) {
                    System.out.println("  event " + event.getId() + ": " + event.getType() + " " + event.getGeofenceDescription() + " (" + event.getGeofenceId() + ")");
                }
                if (user != null) {
                    System.out.println("  user " + user.getUserId() + " (" + user.getDescription() + ") in geofences " + Arrays.toString(user.getGeofenceIds()));
                }
                lastEvents = events;
                answered = true;
            }
        };
    }

    /**
     * Waits for the callback most recently handed out by print.
     */
    private void waitFor() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered;
            }
        });
    }

    /**
     * Idles the main looper, where the SDK's answers arrive, until the condition holds or 10 s pass.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 10 s; when it passes, the loop ends without an error and the caller reads
        // whatever has arrived.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            // The short sleep gives Volley's background threads time to post their answers before
            // the next idle.
            Thread.sleep(10);
        }
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, which is where the SDK delivers
        // callbacks and broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
