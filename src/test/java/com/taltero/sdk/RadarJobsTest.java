/*
 * Tests the receiver and the job service by sending the intents and job calls Android would make,
 * then checking the registered geofences and the job scheduler's pending jobs. startTracking
 * prepares a tracking user. transition builds a geofence-transition intent that carries a
 * triggering location. job mocks JobParameters for a given id and extras. The tests expect job 2
 * to carry a location to send and job 1 to refresh the geofences around the device's location.
 */
package com.taltero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.PersistableBundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * _RadarReceiver and _RadarJobService, as Android calls them.
 */
public class RadarJobsTest extends SdkTestBase {

    private JobScheduler jobScheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Grants the permission, starts tracking for a user and idles until the startup work is done;
     * no device location is set yet.
     */
    private void startTracking() {
        grant();
        Radar.initialize(app);
        Radar.setUserId("user-10");
        Radar.startTracking();
        idle();
    }

    private static Intent transition(int transition, Location location) {
        return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition).putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
    }

    @Test
    public void bootAndAlarmRefreshTheGeofences() {
        startTracking();
        // Without a fix, tracking registers no geofences.
        assertTrue(geofences().isEmpty());
        setDeviceLocation(ROSSIO);
        app.sendBroadcast(new Intent("com.taltero.sdk._RadarReceiver.ALARM_TRIGGERED"));
        idle();
        // The alarm re-centres the geofences on the current location, radar_1600 included.
        assertEquals(ROSSIO.getLongitude(), geofences().get("radar_1600").getLongitude(), 1e-9);

        geofences().clear();
        // After the set is cleared, the boot broadcast alone registers the geofences again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(geofences().containsKey("radar_100"));
    }

    @Test
    public void exitSchedulesTheLocationJobAndOnlyTheFirstDwellDoes() throws Exception {
        startTracking();
        app.sendBroadcast(new Intent("com.taltero.sdk._RadarReceiver.GEOFENCE_TRANSITIONED").putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT));
        // An exit without a triggering location and an event carrying error code 1000 both leave
        // job 2 unscheduled.
        app.sendBroadcast(new Intent("com.taltero.sdk._RadarReceiver.GEOFENCE_TRANSITIONED").putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        idle();
        assertNull(jobScheduler().getPendingJob(2));
        setDeviceLocation(ROSSIO);
        app.sendBroadcast(new Intent("com.taltero.sdk._RadarReceiver.ALARM_TRIGGERED"));
        idle();
        // Fires the PendingIntent registered for radar_100, as the geofencing service would, with
        // an exit at OUTSIDE.
        LocationServices.GeofencingApi.getPendingIntent(app, "radar_100").send(app, 0, transition(Geofence.GEOFENCE_TRANSITION_EXIT, OUTSIDE));
        idle();
        // The exit's location becomes job 2's extras, with foreground and stopped both false, and
        // the geofences move to OUTSIDE.
        PersistableBundle extras = jobScheduler().getPendingJob(2).getExtras();
        assertEquals(OUTSIDE.getLatitude(), extras.getDouble("latitude"), 1e-9);
        assertEquals(OUTSIDE.getLongitude(), extras.getDouble("longitude"), 1e-9);
        assertEquals(10, extras.getDouble("accuracy"), 0);
        assertFalse(extras.getBoolean("foreground"));
        assertFalse(extras.getBoolean("stopped"));
        assertEquals(OUTSIDE.getLatitude(), geofences().get("radar_800").getLatitude(), 1e-9);

        // Cancelled so that the next check sees only what the dwell schedules.
        jobScheduler().cancel(2);
        Intent dwell = transition(Geofence.GEOFENCE_TRANSITION_DWELL, OUTSIDE).setAction("com.taltero.sdk._RadarReceiver.GEOFENCE_TRANSITIONED");
        app.sendBroadcast(dwell);
        idle();
        // The first dwell schedules job 2 again, this time marked as stopped.
        assertTrue(jobScheduler().getPendingJob(2).getExtras().getBoolean("stopped"));
        jobScheduler().cancel(2);
        app.sendBroadcast(dwell);
        idle();
        // A second identical dwell schedules nothing.
        assertNull(jobScheduler().getPendingJob(2));
    }

    @Test
    public void locationJobSendsItsExtrasAndOtherJobsRefreshTheGeofences() throws Exception {
        grant();
        Radar.initialize(app);
        Radar.setUserId("user-11");
        idle();
        _RadarJobService service = Robolectric.setupService(_RadarJobService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putDouble("latitude", ROSSIO.getLatitude());
        extras.putDouble("longitude", ROSSIO.getLongitude());
        extras.putDouble("accuracy", 10);
        extras.putBoolean("foreground", false);
        extras.putBoolean("stopped", true);
        // onStartJob returns true because the send goes on after it returns; await then polls the
        // server for the user.
        assertTrue(service.onStartJob(job(2, extras)));
        await(() -> server.getUser("user-11") != null);
        JSONObject user = server.getUser("user-11");
        assertTrue(user.getBoolean("stopped"));
        assertFalse(user.getBoolean("foreground"));
        // The server places Rossio inside two geofences.
        assertEquals(2, user.getJSONArray("geofences").length());

        setDeviceLocation(OUTSIDE);
        // Job 1 carries no extras, and the assertion that follows reads radar_100 at once without
        // idling.
        service.onStartJob(job(1, null));
        assertEquals(OUTSIDE.getLatitude(), geofences().get("radar_100").getLatitude(), 1e-9);
        // Returning false from onStopJob tells the scheduler not to reschedule the stopped job.
        assertFalse(service.onStopJob(job(1, null)));
    }

    /**
     * Mocks only the id and extras that the service reads.
     */
    private static JobParameters job(int id, PersistableBundle extras) {
        JobParameters params = mock(JobParameters.class);
        when(params.getJobId()).thenReturn(id);
        when(params.getExtras()).thenReturn(extras);
        return params;
    }
}
