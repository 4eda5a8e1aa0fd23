/*
 * Drives the SDK's location tracking on top of Google Play Services through one shared instance
 * that owns the Play Services client. Locations come from a one-shot fused location fix, from
 * geofence transitions or from the caller. trackOnce and startTracking first check the saved
 * publishable key, the user ID and the location permission, and updateLocation checks the first
 * two. Every location ends up in sendLocation, which hands it to RadarApi; the result goes to the
 * given callback or to the queued trackOnce callbacks, and also out as an app-scoped broadcast.
 * Tracking keeps three geofences centred on a recent location and refreshes them by a periodic job
 * or alarm, while boot, alarm and geofence intents arrive through handleIntent. Work that needs a
 * connected client is put off with flags and replayed in onConnected, so initialize must run first
 * to create the client and the request list.
 */
package com.taltero.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class RadarManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Lazily created single instance shared by Radar's static methods, _RadarReceiver and
     * _RadarJobService.
     */
    private static RadarManager instance = null;

    /**
     * Application context stored by initialize; it is null until then, and checkSelfPermissions
     * and both broadcast helpers check for that.
     */
    private Context context;
    /**
     * Play Services client, built once in initialize with this object as its connection listener;
     * the geofence and location calls below need it connected.
     */
    private GoogleApiClient apiClient;
    /**
     * Listener for the one-shot fix, created on first use by requestSingleLocation and then
     * reused, so the listener itself and failPendingRequest unregister the same object.
     */
    private LocationListener singleLocationListener;
    /**
     * Set when a single fix was asked for while disconnected; onConnected clears it and asks
     * again.
     */
    private boolean singleUpdatePending;
    /**
     * Set when stopTracking ran while disconnected; onConnected clears it and calls stopTracking
     * again.
     */
    private boolean stopPending;
    /**
     * Marks that the geofences should be re-centred: onConnected does it with the last known
     * location, and the single-location listener does it with its own fix, whichever clears the
     * flag first.
     */
    private boolean geofenceUpdatePending;
    /**
     * trackOnce requests waiting for the next send that has no callback of its own; created in
     * initialize, emptied after each such send's result, and shrunk by failPendingRequest.
     */
    private List<PendingRequest> pendingRequests;

    /**
     * Synchronized so that concurrent first calls end up with the same instance.
     */
    static synchronized RadarManager getInstance() {
        if (instance == null) {
            instance = new RadarManager();
        }
        return instance;
    }

    /**
     * Can be called again and again, because each step only creates or connects what is missing;
     * the receiver and the job service call it on every wake-up with a null key, which keeps the
     * saved one. A null context makes the call do nothing.
     */
    void initialize(Context context, String publishableKey) {
        if (context == null) {
            return;
        }
        // Keeps the application context, so the long-lived singleton never holds an activity that
        // was passed in.
        this.context = context.getApplicationContext();

        // load the saved key or save the given one
        if (publishableKey == null) {
            RadarPrefs.initialize(context);
        } else {
            RadarPrefs.savePublishableKey(context, publishableKey);
        }

        // The client is built only on the first call; later calls reuse it.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this.context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        if (!apiClient.isConnected()) {
            // The flag makes onConnected re-centre the geofences on the last known location once
            // this connection completes.
            geofenceUpdatePending = true;
            apiClient.connect();
        }

        if (pendingRequests == null) {
            pendingRequests = new ArrayList<>();
        }

        // Marks initialization in prefs only after the client and the request list exist.
        RadarPrefs.markInitialized(this.context);
    }

    /**
     * These setters write straight to prefs through the stored context, so they need initialize to
     * have run first.
     */
    void setUserId(String userId) {
        RadarPrefs.saveUserId(context, userId);
    }

    void setDescription(String description) {
        RadarPrefs.saveDescription(context, description);
    }

    void setPlacesProvider(Radar.RadarPlacesProvider provider) {
        RadarPrefs.savePlacesProvider(context, provider);
    }

    /**
     * Below Android M the permission is granted at install, so the result is true; from M on it
     * needs a context and a granted ACCESS_FINE_LOCATION.
     */
    boolean checkSelfPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Shows the system prompt only on M and later, and only when the permission is not yet
     * granted; the answer comes back to the activity with request code 0.
     */
    void requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    /**
     * The checks run in a fixed order: publishable key, then user ID, then permission. The first
     * one that fails is reported to the callback, if there is one, and as an error broadcast, and
     * nothing is queued.
     */
    void trackOnce(RadarCallback callback) {
        String publishableKey = RadarPrefs.getPublishableKey(context);
        if (publishableKey == null || publishableKey.length() == 0) {
            if (callback != null) {
                callback.onCallback(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY, null, null, null);
            }
            sendErrorBroadcast(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY);
            return;
        }

        String userId = RadarPrefs.getUserId(context);
        if (userId == null || userId.length() == 0) {
            if (callback != null) {
                callback.onCallback(Radar.RadarStatus.ERROR_USER_ID, null, null, null);
            }
            sendErrorBroadcast(Radar.RadarStatus.ERROR_USER_ID);
            return;
        }

        if (!checkSelfPermissions()) {
            if (callback != null) {
                callback.onCallback(Radar.RadarStatus.ERROR_PERMISSIONS, null, null, null);
            }
            sendErrorBroadcast(Radar.RadarStatus.ERROR_PERMISSIONS);
            return;
        }

        // The callback is queued rather than called: the fix from requestSingleLocation is sent
        // with a null callback, and that send answers every queued request at once.
        PendingRequest pendingRequest = new PendingRequest(10000, callback);
        pendingRequests.add(pendingRequest);

        // Also asks the listener to re-centre the geofences on the coming fix.
        geofenceUpdatePending = true;
        requestSingleLocation();
    }

    /**
     * Runs the same checks as trackOnce, but reports failures only by broadcast. The tracking flag
     * is saved before the fix and the schedule are requested, because handleIntent drops the alarm
     * and geofence intents that arrive while the flag is off.
     */
    void startTracking() {
        String publishableKey = RadarPrefs.getPublishableKey(context);
        if (publishableKey == null || publishableKey.length() == 0) {
            sendErrorBroadcast(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY);
            return;
        }

        String userId = RadarPrefs.getUserId(context);
        if (userId == null || userId.length() == 0) {
            sendErrorBroadcast(Radar.RadarStatus.ERROR_USER_ID);
            return;
        }

        if (!checkSelfPermissions()) {
            sendErrorBroadcast(Radar.RadarStatus.ERROR_PERMISSIONS);
            return;
        }

        RadarPrefs.setTracking(context, true);
        geofenceUpdatePending = true;
        requestSingleLocation();
        scheduleTracking();
    }

    /**
     * While disconnected, only stopPending is set, and the tracking flag stays true until
     * onConnected calls this method again.
     */
    void stopTracking() {
        if (!apiClient.isConnected()) {
            stopPending = true;
            apiClient.connect();
        } else {
            // Clears the flag first, so that intents handled from now on are ignored, then removes
            // the three geofences and the periodic job or alarm.
            RadarPrefs.setTracking(context, false);
            removeGeofences();
            cancelScheduledJobs();
        }
    }

    boolean isTracking() {
        return RadarPrefs.isTracking(context);
    }

    /**
     * Unlike trackOnce, it does not check the permission, because the caller supplies the
     * location. The location is sent as a foreground update that is not stopped. With a null
     * callback the send is handled like an automatic one: it cancels the queued trackOnce
     * requests, answers them and clears them.
     */
    void updateLocation(Location location, RadarCallback callback) {
        String publishableKey = RadarPrefs.getPublishableKey(context);
        if (publishableKey == null || publishableKey.length() == 0) {
            if (callback != null) {
                callback.onCallback(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY, null, null, null);
            }
            sendErrorBroadcast(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY);
            return;
        }

        String userId = RadarPrefs.getUserId(context);
        if (userId == null || userId.length() == 0) {
            if (callback != null) {
                callback.onCallback(Radar.RadarStatus.ERROR_USER_ID, null, null, null);
            }
            sendErrorBroadcast(Radar.RadarStatus.ERROR_USER_ID);
            return;
        }

        sendLocation(location, true, false, callback);
    }

    /**
     * The shared path to RadarApi for caller, single-fix and geofence locations; foreground and
     * stopped are passed through unchanged. With a callback, only that callback hears the result.
     * Without one, every queued PendingRequest callback hears it and the queue is emptied. In both
     * cases a success or error broadcast follows.
     */
    void sendLocation(final Location location, final boolean foreground, final boolean stopped, final RadarCallback callback) {
        RadarLogger.log(context, "sending location");
        RadarLogger.logRemote(context, "sending location");

        // only a send without its own callback answers the pending requests, so only it ends their timeouts
        if (callback == null) {
            for (PendingRequest pendingRequest : pendingRequests) {
                pendingRequest.cancel();
            }
        }

        RadarPrefs.clearLastLocation(context);
        RadarApi.getInstance().sendLocation(context, location, foreground, stopped, new SendLocationCallback() {
            @Override
            void onLocationResult(Radar.RadarStatus status, JSONObject response, RadarEvent[] events, RadarUser user) {
                if (status == Radar.RadarStatus.SUCCESS) {
                    RadarLogger.log(context, "sent location");
                    RadarLogger.logRemote(context, "sent location");

                    if (callback != null) {
                        // The explicit callback receives the location it sent, together with the
                        // events and the user from the response.
                        callback.onCallback(status, location, events, user);
                    } else {
                        // Each queued trackOnce caller receives the same result, and the queue is
                        // then cleared so that no caller is answered twice.
                        for (PendingRequest pendingRequest : pendingRequests) {
                            RadarCallback radarCallback = pendingRequest.getCallback();
                            if (radarCallback != null) {
                                radarCallback.onCallback(status, location, events, user);
                            }
                        }
                        pendingRequests.clear();
                    }
                    // The raw response JSON goes out as the success broadcast.
                    RadarManager.getInstance().sendSuccessBroadcast(response);
                } else {
                    RadarLogger.log(context, "error sending location: " + status);
                    RadarLogger.logRemote(context, "error sending location: " + status);

                    if (callback != null) {
                        // On an error, the explicit callback still gets back the location it
                        // passed, while the queued callbacks below get null for it.
                        callback.onCallback(status, location, null, null);
                    } else {
                        for (PendingRequest pendingRequest : pendingRequests) {
                            RadarCallback radarCallback = pendingRequest.getCallback();
                            if (radarCallback != null) {
                                radarCallback.onCallback(status, null, null, null);
                            }
                        }
                        pendingRequests.clear();
                    }
                    // The error broadcast carries only the status ordinal.
                    RadarManager.getInstance().sendErrorBroadcast(status);
                }
            }
        });
    }

    void verifyEvent(String eventId, RadarEvent.RadarEventVerification verification) {
        RadarApi.getInstance().verifyEvent(context, eventId, verification);
    }

    boolean isWifiEnabled() {
        return WifiHelper.isEnabled(context);
    }

    /**
     * Ends one queued request with ERROR_LOCATION: the request is cancelled, answered, removed
     * from the queue and broadcast. The shared single-location listener is then unregistered,
     * which stops the one-shot fix for every request still queued.
     */
    void failPendingRequest(PendingRequest pendingRequest) {
        pendingRequest.cancel();
        RadarCallback callback = pendingRequest.getCallback();
        if (callback != null) {
            callback.onCallback(Radar.RadarStatus.ERROR_LOCATION, null, null, null);
        }
        pendingRequests.remove(pendingRequest);
        sendErrorBroadcast(Radar.RadarStatus.ERROR_LOCATION);
        if (singleLocationListener != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, singleLocationListener);
            RadarLogger.log(context, "stopped single location update");
        }
    }

    // global

    @Override
    public void onConnected(Bundle connectionHint) {
        // Replays the work put off while disconnected, in this order: the single fix, a stop, then
        // a geofence refresh with the last known location. stopTracking now finds the client
        // connected, so it finishes at once instead of deferring again.
        RadarLogger.log(context, "Play Services connected");
        if (singleUpdatePending) {
            singleUpdatePending = false;
            requestSingleLocation();
        }
        if (stopPending) {
            stopPending = false;
            stopTracking();
        }
        if (geofenceUpdatePending) {
            geofenceUpdatePending = false;
            updateGeofences(null);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        RadarLogger.log(context, "Play Services connection failed");
        // A failed or suspended connection is only reported as an ERROR_LOCATION broadcast; the
        // deferred flags stay set for the next connection that succeeds.
        sendErrorBroadcast(Radar.RadarStatus.ERROR_LOCATION);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        RadarLogger.log(context, "Play Services connection suspended");
        sendErrorBroadcast(Radar.RadarStatus.ERROR_LOCATION);
    }

    /**
     * Handles the broadcasts forwarded by _RadarReceiver. Null intents, and any intent that
     * arrives while tracking is off, are dropped. Boot and alarm intents both re-centre the
     * geofences on the last known location. Geofence transitions are split into exit and
     * everything else, which this code treats as dwell.
     */
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (!RadarPrefs.isTracking(context)) {
            return;
        }

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // reinstall geofences after boot
            RadarLogger.log(context, "boot completed");
            RadarLogger.logRemote(context, "boot completed");
            updateGeofences(null);
        } else if (intent.getAction().equals("com.taltero.sdk._RadarReceiver.ALARM_TRIGGERED")) {
            // refresh geofences
            RadarLogger.log(context, "alarm triggered");
            RadarLogger.logRemote(context, "alarm triggered");
            updateGeofences(null);
        } else if (intent.getAction().equals("com.taltero.sdk._RadarReceiver.GEOFENCE_TRANSITIONED")) {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // Events with an error or without a triggering location are ignored, because both
            // branches need its coordinates.
            if (geofencingEvent == null || geofencingEvent.hasError() || geofencingEvent.getTriggeringLocation() == null) {
                return;
            }
            Location location = geofencingEvent.getTriggeringLocation();
            if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // send location, update geofences
                RadarLogger.log(context, "exited geofence");
                RadarLogger.logRemote(context, "exited geofence");
                // Leaving a geofence ends the stopped state, so the next dwell sends a stopped
                // location again; the geofences are also re-centred on the exit point.
                RadarPrefs.clearStopped(context);
                updateGeofences(location);
                // From API 22 on, the send runs in a one-off job with ID 2, because
                // PersistableBundle.putBoolean needs that level; the job rebuilds the Location
                // from these extras. Older devices send directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    ComponentName componentName = new ComponentName(context, _RadarJobService.class);
                    PersistableBundle data = new PersistableBundle();
                    data.putDouble("latitude", location.getLatitude());
                    data.putDouble("longitude", location.getLongitude());
                    // Accuracy is stored as a double because PersistableBundle has no float
                    // setter; the job casts it back to float.
                    data.putDouble("accuracy", location.getAccuracy());
                    data.putBoolean("foreground", false);
                    data.putBoolean("stopped", false);
                    // A latency and a deadline of zero ask the scheduler to run the job as soon as
                    // it can. Scheduling ID 2 again replaces a location job that has not run yet.
                    JobInfo jobInfo = new JobInfo.Builder(2, componentName).setExtras(data).setMinimumLatency(0).setOverrideDeadline(0).build();
                    RadarLogger.log(context, "scheduled job");
                    RadarLogger.logRemote(context, "scheduled job");
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(jobInfo);
                } else {
                    sendLocation(location, false, false, null);
                }
            } else {
                // send a stopped location unless already stopped
                RadarLogger.log(context, "dwelled in geofence");
                RadarLogger.logRemote(context, "dwelled in geofence");
                // A null stopped state means not stopped. Saving the state before sending makes
                // repeated dwell events inside the same geofence send only one stopped location,
                // until an exit clears it.
                if (RadarPrefs.getStoppedState(context) == null) {
                    RadarLogger.log(context, "not stopped");
                    RadarLogger.logRemote(context, "not stopped");
                    RadarPrefs.setStopped(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        ComponentName componentName = new ComponentName(context, _RadarJobService.class);
                        PersistableBundle data = new PersistableBundle();
                        data.putDouble("latitude", location.getLatitude());
                        data.putDouble("longitude", location.getLongitude());
                        data.putDouble("accuracy", location.getAccuracy());
                        data.putBoolean("foreground", false);
                        // Here stopped is true, so the job sends this as a stopped location.
                        data.putBoolean("stopped", true);
                        JobInfo jobInfo = new JobInfo.Builder(2, componentName).setExtras(data).setMinimumLatency(0).setOverrideDeadline(0).build();
                        RadarLogger.log(context, "scheduled job");
                        RadarLogger.logRemote(context, "scheduled job");
                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        jobScheduler.schedule(jobInfo);
                    } else {
                        sendLocation(location, false, true, null);
                    }
                } else {
                    RadarLogger.log(context, "stopped");
                    RadarLogger.logRemote(context, "stopped");
                }
            }
        }
    }

    // helpers

    @SuppressWarnings({"ResourceType", "MissingPermission"})
    private void requestSingleLocation() {
        // Without a connection, the request is put off through singleUpdatePending and made again
        // from onConnected.
        if (!apiClient.isConnected()) {
            singleUpdatePending = true;
            apiClient.connect();
            return;
        }

        if (singleLocationListener == null) {
            // The listener acts on the first fix that is not null. It re-centres the geofences if
            // that was asked for, sends the fix with no callback, which answers the queued
            // trackOnce requests, and then unregisters itself, so only one fix is used.
            singleLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    RadarLogger.log(context, "location changed");
                    if (location == null) {
                        RadarLogger.log(context, "location is null");
                        return;
                    }
                    if (geofenceUpdatePending) {
                        RadarManager.getInstance().updateGeofences(location);
                        // Clearing the flag after the update means only the first fix re-centres
                        // the geofences.
                        geofenceUpdatePending = false;
                    }
                    RadarManager.getInstance().sendLocation(location, true, false, null);
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, singleLocationListener);
                    RadarLogger.log(context, "stopped single location update");
                }
            };
        }

        RadarLogger.log(context, "starting single location update");

        // Asks for high-accuracy updates every 5000 ms and no closer than 1000 ms apart; the
        // listener keeps only the first one.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            // Updates are delivered on the main looper, so the listener runs on the main thread
            // whatever thread made the request.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, singleLocationListener, Looper.getMainLooper());
        } catch (SecurityException ignore) {
            // A SecurityException from a missing permission is turned into an ERROR_LOCATION
            // broadcast.
            sendErrorBroadcast(Radar.RadarStatus.ERROR_LOCATION);
        }
    }

    /**
     * Success and error broadcasts share the com.taltero.sdk.RECEIVED action and are limited to
     * this app's package. A success carries the response JSON as a string extra, and an error
     * carries the status ordinal, which Radar.RadarStatus.fromOrdinal maps back to a status.
     */
    private void sendSuccessBroadcast(JSONObject response) {
        // Nothing is sent without a context or a response body.
        if (context == null || response == null) {
            return;
        }

        RadarLogger.log(context, "sending success broadcast");
        String responseStr = response.toString();
        Intent intent = new Intent("com.taltero.sdk.RECEIVED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("response", responseStr);
        context.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(Radar.RadarStatus status) {
        if (context == null) {
            return;
        }

        RadarLogger.log(context, "sending error broadcast");
        Intent intent = new Intent("com.taltero.sdk.RECEIVED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", status.ordinal());
        context.sendBroadcast(intent);
    }

    /**
     * Re-centres three geofences that never expire on the location: 100 m for exit and dwell, with
     * a 180000 ms loitering delay, and 800 m and 1600 m for exit only. A null location means the
     * last known one; if there is none, or the permission is missing, nothing changes. While
     * disconnected it only starts a connect, and the update happens in onConnected only if
     * geofenceUpdatePending is set.
     */
    void updateGeofences(Location location) {
        if (!apiClient.isConnected()) {
            apiClient.connect();
            return;
        }

        if (location == null) {
            try {
                location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if (location == null) {
                    RadarLogger.log(context, "error updating geofences: location is null");
                    RadarLogger.logRemote(context, "error updating geofences: location is null");
                    return;
                }
            } catch (SecurityException ignore) {
                return;
            }
        }

        RadarLogger.log(context, "updating geofences");
        RadarLogger.logRemote(context, "updating geofences");

        // one builder each, so that no request registers radar_100 again with another initial trigger
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Exit and dwell are combined with a bitwise OR, so the one 100 m geofence reports both
        // kinds of transition.
        int transitions100 = Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL;
        // The initial triggers make a device that is already outside, or already dwelling, when
        // the geofence is added fire the matching transition at once.
        GeofencingRequest request100 = builder.addGeofence(new Geofence.Builder().setRequestId("radar_100").setTransitionTypes(transitions100).setLoiteringDelay(180000).setCircularRegion(location.getLatitude(), location.getLongitude(), 100).setExpirationDuration(Geofence.NEVER_EXPIRE).build()).setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT | GeofencingRequest.INITIAL_TRIGGER_DWELL).build();
        GeofencingRequest request800 = new GeofencingRequest.Builder().addGeofence(new Geofence.Builder().setRequestId("radar_800").setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).setCircularRegion(location.getLatitude(), location.getLongitude(), 800).setExpirationDuration(Geofence.NEVER_EXPIRE).build()).setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT).build();
        GeofencingRequest request1600 = new GeofencingRequest.Builder().addGeofence(new Geofence.Builder().setRequestId("radar_1600").setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).setCircularRegion(location.getLatitude(), location.getLongitude(), 1600).setExpirationDuration(Geofence.NEVER_EXPIRE).build()).setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT).build();
        // All three PendingIntents share the same action, package and request code 0, so they
        // resolve to one PendingIntent. handleIntent therefore tells events apart by transition
        // type, not by geofence.
        Intent intent = new Intent("com.taltero.sdk._RadarReceiver.GEOFENCE_TRANSITIONED");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent100 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent800 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent1600 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            // Adding a geofence under an existing request ID replaces it, so each call moves the
            // three circles instead of adding more. Results are logged only when they fail.
            LocationServices.GeofencingApi.addGeofences(apiClient, request100, pendingIntent100).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    handleStatus(status);
                }

                public void handleStatus(@NonNull Status status) {
                    if (!status.isSuccess()) {
                        RadarLogger.log(context, "error adding geofence 100: " + status);
                        RadarLogger.logRemote(context, "error adding geofence 100");
                    }
                }
            });
            LocationServices.GeofencingApi.addGeofences(apiClient, request800, pendingIntent800).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    handleStatus(status);
                }

                public void handleStatus(@NonNull Status status) {
                    if (!status.isSuccess()) {
                        RadarLogger.log(context, "error adding geofence 800: " + status);
                        RadarLogger.logRemote(context, "error adding geofence 800");
                    }
                }
            });
            LocationServices.GeofencingApi.addGeofences(apiClient, request1600, pendingIntent1600).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    handleStatus(status);
                }

                public void handleStatus(@NonNull Status status) {
                    if (!status.isSuccess()) {
                        RadarLogger.log(context, "error adding geofence 1600: " + status);
                        RadarLogger.logRemote(context, "error adding geofence 1600");
                    }
                }
            });
        } catch (SecurityException e) {
            // If the permission is missing, the exception is logged and any requests after the
            // failing call are not added.
            RadarLogger.log(context, "exception adding geofences: " + e.getMessage());
            RadarLogger.logRemote(context, "exception adding geofences");
        }
    }

    /**
     * Removes the geofences by the three request IDs used in updateGeofences. While disconnected
     * it only starts a connect and removes nothing in this call.
     */
    private void removeGeofences() {
        if (!apiClient.isConnected()) {
            apiClient.connect();
            return;
        }

        try {
            final List<String> geofenceIds = new ArrayList<>();
            geofenceIds.add("radar_100");
            geofenceIds.add("radar_800");
            geofenceIds.add("radar_1600");
            LocationServices.GeofencingApi.removeGeofences(apiClient, geofenceIds).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    handleStatus(status);
                }

                public void handleStatus(@NonNull Status status) {
                    if (!status.isSuccess()) {
                        RadarLogger.log(context, "error removing geofences: " + status);
                        RadarLogger.logRemote(context, "error removing geofences: " + status);
                    } else {
                        RadarLogger.log(context, "removed geofences: " + geofenceIds);
                        RadarLogger.logRemote(context, "removed geofences: " + geofenceIds);
                    }
                }
            });
        } catch (SecurityException e) {
            RadarLogger.log(context, "exception removing geofences: " + e.getMessage());
            RadarLogger.logRemote(context, "exception removing geofences");
        }
    }

    /**
     * Cancels the periodic refresh: job ID 1 on API 22 and later, and otherwise the alarm whose
     * PendingIntent matches the one scheduleTracking made (same action, request code 0). A pending
     * location job with ID 2 is left alone.
     */
    private void cancelScheduledJobs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(1);
        } else {
            Intent intent = new Intent("com.taltero.sdk._RadarReceiver.ALARM_TRIGGERED");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Cancels first, so repeated startTracking calls leave a single schedule. API 22 and later use
     * a periodic job every fifteen minutes that persists across reboots. Older devices use an
     * inexact repeating wakeup alarm, whose broadcast handleIntent treats as a geofence refresh.
     */
    private void scheduleTracking() {
        cancelScheduledJobs();
        RadarLogger.log(context, "scheduling alarm");
        RadarLogger.logRemote(context, "scheduling alarm");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ComponentName componentName = new ComponentName(context, _RadarJobService.class);
            // Job ID 1 keeps this job apart from the one-off location job; _RadarJobService runs
            // updateGeofences for any ID other than 2.
            JobInfo jobInfo = new JobInfo.Builder(1, componentName).setPeriodic(AlarmManager.INTERVAL_FIFTEEN_MINUTES).setPersisted(true).build();
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.taltero.sdk._RadarReceiver.ALARM_TRIGGERED");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        }
    }

}
