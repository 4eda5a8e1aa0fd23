/*
 * Runs the location-tracking singleton. It keeps a Google Play services client, asks for fused
 * location fixes, sends each accepted fix to a web API, and mirrors the geofences the API returns
 * into the Geofencing API. Entry points such as trackOnce, startTracking and onHandleIntent call
 * requestLocationOnce, requestLocationMultiple, checkSignificantLocationChange or
 * restoreGeofences. When the client is not connected, each of these sets a pending flag and
 * connects, and onConnected replays the flagged work. Fixes reach onLocationChanged, which
 * rate-limits them, issues a PUT of the location and a GET of nearby geofences, and calls
 * tryStopUpdatingLocation on every response. Tracking state, user id, last location, send time and
 * the geofence list persist in the RadarSDK SharedPreferences file, so they outlive the process.
 */
package com.taltero.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the connection callback, failure listener and location listener of its own
 * client, so every fused fix requested here comes back to onLocationChanged on the main looper.
 */
class _Radar implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "_Radar";

    // Shared instance

    private static class _RadarHolder {
        /**
         * Holder idiom: the JVM initializes this nested class, and so creates the shared instance,
         * on the first getSharedInstance call, and class initialization is thread-safe. Callbacks
         * in this file reach the instance through getSharedInstance, so they act on the same state
         * as this.
         */
        static final _Radar INSTANCE = new _Radar();
    }

    static _Radar getSharedInstance() {
        return _RadarHolder.INSTANCE;
    }

    // Properties

    private Context mContext;

    /**
     * Built in init. Methods such as requestLocationOnce dereference it without a null check, so
     * init with a non-null context must run first.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Read from the radar_pk string resource in init and sent as the Authorization header. While
     * it is null, trackOnce and startTracking do nothing.
     */
    private String mPublishableKey;

    /**
     * Each flag marks work asked for while the client was disconnected; onConnected clears the
     * flag and runs the work.
     */
    private boolean mCheckSignificantLocationChangePending;
    private boolean mRequestLocationOncePending;
    private boolean mRequestLocationMultiplePending;
    private boolean mRestoreGeofencesPending;

    /**
     * End of the current multiple-update window, four minutes after requestLocationMultiple, or
     * null when no window is open. Until this time passes, tryStopUpdatingLocation keeps updates
     * running.
     */
    private Date mRequestedLocationEndsAt;
    /**
     * Set by requestLocationOnce so the next fix bypasses the 30-second rate limit.
     * onLocationChanged clears it once a fix passes the limit check.
     */
    private boolean mIgnoreRateLimit;

    /**
     * Volley queue created lazily on the first sent fix and reused for every later request.
     */
    private RequestQueue mRequestQueue;
    /**
     * Daemon timer created on the first requestLocationMultiple. Its tasks run on the timer
     * thread, not the main thread.
     */
    private Timer mTimer;

    // Public methods

    void init(Context context) {
        if (isDebug()) {
            Log.v(TAG, "init()");
        }

        // Without a context nothing can be stored and the client cannot be built, so init simply
        // returns and the later methods that need them cannot work.
        if (context == null) {
            return;
        }

        mContext = context;

        // init publishable key

        if (mPublishableKey == null) {
            // Looks up the string resource named radar_pk in the host app's package at runtime.
            // Because the key is only read while null, it is loaded once per process.
            mPublishableKey = mContext.getResources().getString(mContext.getResources().getIdentifier("radar_pk", "string", mContext.getPackageName()));
        }

        // init Google Play services client

        if (mGoogleApiClient == null) {
            // The client is built only once; a later init with another context replaces mContext
            // but keeps the first client.
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // connect, pending location request

        if (!mGoogleApiClient.isConnected()) {
            // When the client is not yet connected, one single-fix request is queued, so the
            // connection made here yields a fix through onConnected.
            mRequestLocationOncePending = true;

            mGoogleApiClient.connect();
        }
    }

    /**
     * Reports whether fine location is granted, and returns false when there is no context yet.
     */
    boolean checkSelfPermissions() {
        if (isDebug()) {
            Log.v(TAG, "checkSelfPermissions()");
        }

        return mContext != null && (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    void requestPermissions(Activity activity) {
        if (isDebug()) {
            Log.v(TAG, "requestPermissions()");
        }

        // only request if not already granted

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks only for fine location, with request code 0. The result goes to the activity's
            // onRequestPermissionsResult, not to this class.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    /**
     * Stores the user id and description and asks for one fix without enabling tracking. No alarm
     * is set, and onHandleIntent still ignores broadcasts unless tracking was already on.
     */
    void trackOnce(String userId, String description) {
        if (isDebug()) {
            Log.v(TAG, "trackOnce()");
        }

        // Here and in startTracking, a null or empty user id or a missing key makes the call a
        // no-op. The description may be null.
        if (mPublishableKey == null || userId == null || userId.length() == 0) {
            return;
        }

        // set userId and description

        setUserId(userId);
        setDescription(description);

        // request location once

        requestLocationOnce();
    }

    /**
     * Persists the tracking flag first, so that broadcasts handled by onHandleIntent are acted on.
     * It then stores the user, asks for one fix and starts the 15-minute alarm.
     */
    void startTracking(String userId, String description) {
        if (isDebug()) {
            Log.v(TAG, "startTracking()");
        }

        if (mPublishableKey == null || userId == null || userId.length() == 0) {
            return;
        }

        // start tracking

        setTracking(true);

        // set userId and description

        setUserId(userId);
        setDescription(description);

        // request location once

        requestLocationOnce();

        // schedule alarm

        scheduleAlarm();
    }

    /**
     * Turns tracking off, unregisters every geofence in the stored list, and cancels the alarm set
     * by scheduleAlarm.
     */
    void stopTracking() {
        if (isDebug()) {
            Log.v(TAG, "stopTracking()");
        }

        // stop tracking

        setTracking(false);

        // remove geofences

        final JSONArray oldGeofences = getLastGeofences();

        // The stored list is read before it is cleared, so the loop still knows which ids to
        // remove while preferences now hold an empty array.
        clearLastGeofences();

        for (int i = 0; i < oldGeofences.length(); i++) {
            try {
                JSONObject geofence = oldGeofences.getJSONObject(i);
                final String _id = geofence.getString("_id");

                try {
                    // Each id is removed in its own call. A SecurityException, or an entry without
                    // a string _id, skips just that geofence.
                    PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, Arrays.asList(_id));

                    result.setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                if (_Radar.getSharedInstance().isDebug()) {
                                    Log.v(TAG, "stopTracking() / removed geofence " + _id);
                                }
                            } else {
                                if (_Radar.getSharedInstance().isDebug()) {
                                    Log.v(TAG, "stopTracking() / error removing geofence " + _id + ": " + status.getStatusMessage());
                                }
                            }
                        }
                    });
                } catch (SecurityException e) {
                }
            } catch (JSONException e) {
            }
        }

        // cancel alarm

        Intent intent = new Intent("com.taltero.sdk.RadarReceiver.ALARM_TRIGGERED");
        // Matches the PendingIntent built in scheduleAlarm (same action, request code 0, no
        // flags), which is what lets cancel find that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Reads the persisted flag, so the answer survives process restarts.
     */
    boolean isTracking() {
        return getTracking();
    }

    // GooglePlay ConnectionCallbacks methods

    @Override
    public void onConnected(Bundle connectionHint) {
        if (isDebug()) {
            Log.v(TAG, "onConnected()");
        }

        // Pending work runs in a fixed order: geofences, significant-change check, single request,
        // multiple request. Both location requests first remove this listener's updates, so when
        // both are pending, the multiple request runs last and replaces the single one.
        if (mRestoreGeofencesPending) {
            mRestoreGeofencesPending = false;

            restoreGeofences();
        }

        if (mCheckSignificantLocationChangePending) {
            mCheckSignificantLocationChangePending = false;

            checkSignificantLocationChange();
        }

        if (mRequestLocationOncePending) {
            mRequestLocationOncePending = false;

            requestLocationOnce();
        }

        if (mRequestLocationMultiplePending) {
            mRequestLocationMultiplePending = false;

            requestLocationMultiple();
        }
    }

    /**
     * Only logged. The pending flags stay set, so the queued work runs on the next successful
     * connection made by any later call.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (isDebug()) {
            Log.v(TAG, "onConnectionFailed()");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (isDebug()) {
            Log.v(TAG, "onConnectionSuspended()");
        }
    }

    // GooglePlay LocationListener methods

    @Override
    public void onLocationChanged(Location location) {
        // Handles each fused fix and each location passed in by sendLocation. It drops nulls and
        // fixes inside the rate limit, then sends the location with a PUT and fetches nearby
        // geofences with a GET. Every response, success or error, ends in tryStopUpdatingLocation,
        // so updates stop after the first reply unless a multiple-update window is still open.
        if (isDebug()) {
            Log.v(TAG, "onLocationChanged()");
            notify(0, "location changed");
        }

        if (location == null) {
            if (isDebug()) {
                Log.v(TAG, "onLocationChanged() / location is null, returning");
            }

            return;
        }

        // apply rate limit (max every 30 seconds)

        Date now = new Date(); // current date
        Date sentAt = getSentAt();

        // Example: a fix 20 seconds after the stored send time gives 20000 < 30000 and is dropped,
        // while one 31 seconds after is sent. If nothing was ever sent, getSentAt returns the
        // epoch, so the gap is huge and the fix passes.
        if (!mIgnoreRateLimit && sentAt != null && now.getTime() - sentAt.getTime() < 30 * 1000) {
            if (isDebug()) {
                Log.v(TAG, "onLocationChanged() / rate limit, returning");
            }

            return;
        }

        // The send time is stored and the bypass cleared before the user id is checked, so even a
        // fix dropped below starts a new 30-second window.
        updateSentAt();
        mIgnoreRateLimit = false;

        // get userId and description

        final String userId = getUserId();

        // Without a stored userId no request can be addressed, so the location is dropped after
        // the rate-limit time was already updated, and updates stop as after a send.
        if (userId == null || userId.length() == 0) {
            if (isDebug()) {
                Log.v(TAG, "onLocationChanged() /  userId is null, returning");
            }

            tryStopUpdatingLocation();

            return;
        }

        final String description = getDescription();

        // collect properties

        String longitude = Double.toString(location.getLongitude());
        String latitude = Double.toString(location.getLatitude());
        String accuracy = Float.toString(location.getAccuracy());

        // The same map becomes the JSON body of both requests. When description is null it is left
        // out entirely rather than sent as null.
        Map<String, String> params = new HashMap<>();

        params.put("deviceType", "Android");
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("accuracy", accuracy);

        if (description != null) {
            params.put("description", description);
        }

        // init request queue (one for the process)

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }

        if (isDebug()) {
            Log.v(TAG, "onLocationChanged() / starting location request");
        }

        // create JSON object request

        String locationURL = isLocal() ? "http://10.0.2.2:8081/api/v1/users/" + userId + "/location" : "https://www.location-api.example/api/v1/users/" + userId + "/location";
        // The URL, local or remote according to the persisted local flag, is passed through
        // RadarPrefs.hostUrl, and that result is the URL actually used.
        locationURL = RadarPrefs.hostUrl(mContext, locationURL);

        // PUT of the location. It carries the publishable key as the Authorization header, added
        // below before the request is queued.
        JsonObjectRequestWithHeaders locationRequest = new JsonObjectRequestWithHeaders(Request.Method.PUT, locationURL,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (_Radar.getSharedInstance().isDebug()) {
                            Log.v(TAG, "onLocationChanged() / completed location request");
                            _Radar.getSharedInstance().notify(1, "sent updated location");
                        }

                        _Radar.getSharedInstance().tryStopUpdatingLocation();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (_Radar.getSharedInstance().isDebug()) {
                            Log.v(TAG, "onLocationChanged() / error completing location request: " + error);
                            _Radar.getSharedInstance().notify(1, "error sending updated location");
                        }

                        _Radar.getSharedInstance().tryStopUpdatingLocation();
                    }
                });

        // add headers

        locationRequest.addHeader("Authorization", mPublishableKey);

        // add request

        mRequestQueue.add(locationRequest);

        // get geofences

        if (isDebug()) {
            Log.v(TAG, "onLocationChanged() / starting geofences request");
        }

        // Final copy so the geofences response handler can cache this fix as the last location.
        final Location lastLocation = location;

        // create JSON object request

        String geofencesURL = isLocal() ? "http://10.0.2.2:8081/api/v1/users/" + userId + "/geofences?latitude=" + latitude + "&longitude=" + longitude : "https://www.location-api.example/api/v1/users/" + userId + "/geofences?latitude=" + latitude + "&longitude=" + longitude;
        geofencesURL = RadarPrefs.hostUrl(mContext, geofencesURL);

        // Latitude and longitude travel both in the query string and in the JSON body built from
        // params.
        JsonObjectRequestWithHeaders geofencesRequest = new JsonObjectRequestWithHeaders(Request.Method.GET, geofencesURL,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (_Radar.getSharedInstance().isDebug()) {
                            Log.v(TAG, "onLocationChanged() / completed geofences request");
                        }

                        // set geofences (if they changed)

                        try {
                            JSONArray geofences = response.getJSONArray("geofences");

                            // With force false, only differences from the stored list are applied.
                            // A response without a geofences array skips this step, but the
                            // location is still cached below.
                            _Radar.getSharedInstance().setGeofences(geofences, false);
                        } catch (JSONException e) {
                        }

                        // cache last location (for checkSignificantLocationChange)

                        _Radar.getSharedInstance().setLastLocation(lastLocation);

                        _Radar.getSharedInstance().tryStopUpdatingLocation();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (_Radar.getSharedInstance().isDebug()) {
                            Log.v(TAG, "onLocationChanged() / error completing geofences request: " + error);
                        }

                        _Radar.getSharedInstance().tryStopUpdatingLocation();
                    }
                });

        // add headers

        geofencesRequest.addHeader("Authorization", mPublishableKey);

        // add request

        mRequestQueue.add(geofencesRequest);
    }

    // Methods - DOMAIN LOGIC

    void onHandleIntent(Intent intent) {
        // Handles broadcast intents passed in by the caller. It does nothing for a null intent or
        // while tracking is off, and otherwise dispatches on the action.
        if (isDebug()) {
            Log.v(TAG, "onHandleIntent()");
        }

        // check for intent

        if (intent == null) {
            if (isDebug()) {
                Log.v(TAG, "onHandleIntent() / no intent");
            }

            return;
        }

        // check if tracking is enabled

        if (!getTracking()) {
            if (isDebug()) {
                Log.v(TAG, "onHandleIntent() / not tracking");
            }

            return;
        }

        // Geofences and alarms registered with the system do not survive a reboot, so after boot
        // both are set up again from stored state and one fix is requested. Connectivity changes
        // and alarm ticks only run the cheaper significant-change check.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            if (isDebug()) {
                Log.v(TAG, "onHandleIntent() / android.intent.action.BOOT_COMPLETED");
            }

            restoreGeofences();
            scheduleAlarm();

            requestLocationOnce();
        } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            if (isDebug()) {
                Log.v(TAG, "onHandleIntent() / android.net.conn.CONNECTIVITY_CHANGE");
            }

            checkSignificantLocationChange();
        } else if (intent.getAction().equals("com.taltero.sdk.RadarReceiver.ALARM_TRIGGERED")) {
            if (isDebug()) {
                Log.v(TAG, "onHandleIntent() / com.taltero.sdk.RadarReceiver.ALARM_TRIGGERED");
            }

            checkSignificantLocationChange();
        } else if (intent.getAction().equals("com.taltero.sdk.RadarReceiver.GEOFENCE_TRANSITIONED")) {
            if (isDebug()) {
                Log.v(TAG, "onHandleIntent() / com.taltero.sdk.RadarReceiver.GEOFENCE_TRANSITIONED");
            }

            // get geofencing event

            GeofencingEvent event = GeofencingEvent.fromIntent(intent);

            // Only enter, exit and dwell transitions go on; a null event or any other transition
            // value ends handling.
            if (event == null || (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER && event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT && event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_DWELL)) {
                if (isDebug()) {
                    Log.v(TAG, "onHandleIntent() / no geofencing event");
                }

                return;
            }

            if (event.hasError()) {
                if (isDebug()) {
                    Log.v(TAG, "onHandleIntent() / geofencing event error: " + event.getErrorCode());
                }

                return;
            }

            if (isDebug()) {
                String transition = "unknown";

                switch (event.getGeofenceTransition()) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        transition = "enter";
                        break;

                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        transition = "exit";
                        break;

                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        transition = "dwell";
                        break;
                }

                List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

                if (triggeringGeofences != null) {
                    for (Geofence geofence : triggeringGeofences) {
                        String _id = geofence.getRequestId();

                        Log.v(TAG, "onHandleIntent() / " + transition + " transition for geofence " + _id);
                        notify(4, transition + " transition for geofence " + _id);
                    }
                }
            }

            // Entering a geofence opens a four-minute window of repeated fixes. Exit or dwell
            // sends the fix that triggered the event, or asks for a fresh one when the event
            // carries none. sendLocation stays subject to the 30-second rate limit, while
            // requestLocationOnce bypasses it.
            if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                requestLocationMultiple();
            } else {
                Location triggeringLocation = event.getTriggeringLocation();

                if (triggeringLocation != null) {
                    sendLocation(triggeringLocation);
                } else {
                    requestLocationOnce();
                }
            }
        }
    }

    /**
     * Re-registers every geofence in the stored list; it is called after boot.
     */
    void restoreGeofences() {
        if (!mGoogleApiClient.isConnected()) {
            mRestoreGeofencesPending = true;

            mGoogleApiClient.connect();

            return;
        }

        if (isDebug()) {
            Log.v(TAG, "restoreGeofences()");
            notify(5, "restoring geofences");
        }

        final JSONArray geofences = getLastGeofences();

        // force true leaves the old-id set empty, so every stored geofence is added again and none
        // is removed.
        setGeofences(geofences, true);
    }

    /**
     * Sets the repeating alarm whose broadcasts onHandleIntent turns into significant-change
     * checks.
     */
    void scheduleAlarm() {
        if (isDebug()) {
            Log.v(TAG, "scheduleAlarm()");
            notify(6, "scheduling alarm");
        }

        // set repeating alarm every 15 minutes, replacing any existing alarm

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.taltero.sdk.RadarReceiver.ALARM_TRIGGERED");
        // Uses the same action, request code 0 and flags 0 as stopTracking. A second call
        // therefore replaces the alarm instead of adding another, and cancel there finds it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
        // With ELAPSED_REALTIME_WAKEUP this value is a time since boot, so the first trigger is
        // due fifteen minutes after boot. The system may shift inexact repeats to batch them.
        long triggerAt = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        long intervalMillis = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

        alarmManager.setInexactRepeating(alarmType, triggerAt, intervalMillis, pendingIntent);
    }

    /**
     * Sends the current fix only if it is at least 500 metres from the cached last location.
     */
    void checkSignificantLocationChange() {
        if (!mGoogleApiClient.isConnected()) {
            mCheckSignificantLocationChangePending = true;

            mGoogleApiClient.connect();

            return;
        }

        if (isDebug()) {
            Log.v(TAG, "checkSignificantLocationChange()");
            notify(7, "checking significant location change");
        }

        // Example: a cached fix 499 m from the current one sends nothing, and 500 m sends. If
        // either location is null (no cached fix yet, or no last known location), nothing is sent.
        // A SecurityException is ignored. The cached fix is written only by a successful geofences
        // response.
        try {
            // Get current location

            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Get last location from cache

            Location lastLocation = getLastLocation();

            // Check for significant location change

            if (currentLocation != null && lastLocation != null && lastLocation.distanceTo(currentLocation) >= 500) {
                if (isDebug()) {
                    Log.v(TAG, "checkSignificantLocationChange() / significant location change");
                    notify(7, "significant location change");
                }

                sendLocation(currentLocation);
            } else if (isDebug()) {
                Log.v(TAG, "checkSignificantLocationChange() / not significant location change");
                notify(7, "not significant location change");
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * Feeds a location into onLocationChanged directly, so it goes through the same rate limit and
     * requests as a fused fix.
     */
    void sendLocation(Location location) {
        if (isDebug()) {
            Log.v(TAG, "sendLocation()");
            notify(2, "sending location");
        }

        onLocationChanged(location);
    }

    /**
     * Starts a repeating high-accuracy request. tryStopUpdatingLocation ends it after the first
     * server reply, unless a multiple-update window is still open, in which case updates continue
     * until that window closes.
     */
    void requestLocationOnce() {
        if (!mGoogleApiClient.isConnected()) {
            mRequestLocationOncePending = true;

            mGoogleApiClient.connect();

            return;
        }

        if (isDebug()) {
            Log.v(TAG, "requestLocationOnce()");
            notify(2, "requesting single location update");
        }

        // Lets the next fix through even if the last send was under 30 seconds ago.
        mIgnoreRateLimit = true;

        // Clears any request this listener already has, so a running multiple request is replaced
        // by this one.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setInterval(60 * 1000); // preferred interval of 60 seconds
        locationRequest.setFastestInterval(5 * 1000); // no more often than every 5 seconds
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // Fixes arrive on the main looper. Without the permission, the SecurityException is
            // swallowed and no updates start.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this, Looper.getMainLooper());
        } catch (SecurityException e) {
        }
    }

    /**
     * Asks for balanced-power updates for four minutes. Each reply inside that window leaves
     * updates running, and a timer stops them 30 seconds after the window closes.
     */
    void requestLocationMultiple() {
        if (!mGoogleApiClient.isConnected()) {
            mRequestLocationMultiplePending = true;

            mGoogleApiClient.connect();

            return;
        }

        if (isDebug()) {
            Log.v(TAG, "requestLocationMultiple()");
            notify(2, "requesting multiple location updates");
        }

        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setInterval(60 * 1000); // preferred interval of 60 seconds
        locationRequest.setFastestInterval(5 * 1000); // no more often than every 5 seconds
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this, Looper.getMainLooper());
        } catch (SecurityException e) {
        }

        Date now = new Date();

        // Window end = now + 240000 ms. Calling again moves the end later, so an open window is
        // extended.
        now.setTime(now.getTime() + 4 * 60 * 1000); // 4 minutes

        mRequestedLocationEndsAt = now;

        if (mTimer == null) {
            mTimer = new Timer(true);
        }

        // Runs 270000 ms from now, 30 s past the window end, so now - end > 0 and updates stop.
        // Example: calls at 0 s and 60 s set the end to 300 s. The first task, at 270 s, sees -30
        // s and does nothing; the second, at 330 s, stops updates.
        mTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        _Radar.getSharedInstance().tryStopUpdatingLocation();
                    }
                },
                4 * 60 * 1000 + 30 * 1000
        );
    }

    /**
     * Stops updates unless a multiple-update window is still open. It is called after each server
     * reply and by the window timer.
     */
    void tryStopUpdatingLocation() {
        if (isDebug()) {
            Log.v(TAG, "tryStopUpdatingLocation()");
        }

        Date now = new Date();

        // Example: with the end at 300 s, a reply at 200 s gives -100000 ms and keeps updates,
        // while one at 301 s gives 1000 ms and stops them. Null means no window, so updates stop
        // at once.
        if (mRequestedLocationEndsAt == null || now.getTime() - mRequestedLocationEndsAt.getTime() > 0) {
            if (isDebug()) {
                Log.v(TAG, "tryStopUpdatingLocation() / stopping location updates");
                notify(3, "stopping location updates");
            }

            // Clearing the end makes later calls stop updates immediately until
            // requestLocationMultiple opens a new window.
            mRequestedLocationEndsAt = null;

            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Makes the system geofences follow the given list and stores it as the last list. With force
     * false, old ids missing from the new list are removed and new ids missing from the old list
     * are added. Example: old {a, b} and new {b, c} removes a, adds c, and leaves b untouched.
     */
    void setGeofences(final JSONArray geofences, boolean force) {
        // No pending flag is set here, so when disconnected this list is neither applied nor
        // stored; only the connection attempt is made.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();

            return;
        }

        if (isDebug()) {
            Log.v(TAG, "setGeofences()");
        }

        // A null list does nothing. An empty array removes all old geofences when not forced, and
        // stores the empty list.
        if (geofences == null) {
            return;
        }

        // populate _ids from new

        Set<String> newGeofenceIdsSet = new HashSet<String>();

        // Entries without a string _id are skipped, here and in the loops below.
        for (int i = 0; i < geofences.length(); i++) {
            try {
                JSONObject geofence = geofences.getJSONObject(i);
                String _id = geofence.getString("_id");

                newGeofenceIdsSet.add(_id);
            } catch (JSONException e) {
            }
        }

        // populate _ids from old

        final JSONArray oldGeofences = getLastGeofences();

        Set<String> oldGeofenceIdsSet = new HashSet<String>();

        // remove old geofences

        if (!force) { // if force is true, skip and re-add everything
            for (int i = 0; i < oldGeofences.length(); i++) {
                try {
                    JSONObject geofence = oldGeofences.getJSONObject(i);
                    final String _id = geofence.getString("_id");

                    oldGeofenceIdsSet.add(_id);

                    // Removal is only requested. The result callback just logs success or failure,
                    // and the stored list is replaced regardless.
                    if (!newGeofenceIdsSet.contains(_id)) {
                        try {
                            // remove geofence

                            PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, Arrays.asList(_id));

                            result.setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (status.isSuccess()) {
                                        if (_Radar.getSharedInstance().isDebug()) {
                                            Log.v(TAG, "setGeofences() / removed geofence " + _id);
                                        }
                                    } else {
                                        if (_Radar.getSharedInstance().isDebug()) {
                                            Log.v(TAG, "setGeofences() / error removing geofence " + _id + ": " + status.getStatusMessage());
                                        }
                                    }
                                }
                            });
                        } catch (SecurityException e) {
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        // add new geofences

        for (int i = 0; i < geofences.length(); i++) {
            try {
                JSONObject geofence = geofences.getJSONObject(i);
                final String _id = geofence.getString("_id");

                // In forced mode the old-id set is empty, so every entry is added. An entry
                // missing geometryCenter, its coordinates or geometryRadius throws JSONException
                // and is skipped.
                if (!oldGeofenceIdsSet.contains(_id)) {
                    JSONObject geometryCenter = geofence.getJSONObject("geometryCenter");
                    JSONArray geometryCenterCoordinates = geometryCenter.getJSONArray("coordinates");

                    // Coordinates are read longitude first, then latitude, and passed to
                    // setCircularRegion in latitude, longitude order.
                    double longitude = geometryCenterCoordinates.getDouble(0);
                    double latitude = geometryCenterCoordinates.getDouble(1);
                    float radius = (float) geofence.getDouble("geometryRadius");

                    // Radius floor of 100 m: a 60 m radius becomes 100, and a 150 m radius stays
                    // 150.
                    if (radius <= 100) {
                        radius = 100;
                    }

                    // Dwell fires after ten minutes inside. The geofence never expires, so it
                    // stays until it is removed here or by stopTracking.
                    Geofence newGeofence = new Geofence.Builder()
                            .setRequestId(_id)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                            .setLoiteringDelay(10 * 60 * 1000) // 10 minutes
                            .setCircularRegion(
                                    latitude,
                                    longitude,
                                    radius
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build();

                    // create geofencing request

                    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

                    // With an initial trigger of enter, a device already inside the region gets an
                    // enter transition as soon as the geofence is registered.
                    GeofencingRequest request =
                        builder.addGeofence(newGeofence)
                                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                                .build();

                    // add geofencing request

                    Intent intent = new Intent("com.taltero.sdk.RadarReceiver.GEOFENCE_TRANSITIONED");
                    intent.setPackage(mContext.getPackageName());
                    // All geofences share one PendingIntent (same action and package, request
                    // code 0), delivered only to this app.
                    // FLAG_UPDATE_CURRENT keeps it the same PendingIntent, and which geofences
                    // fired is read from the GeofencingEvent.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    try {
                        PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, request, pendingIntent);

                        result.setResultCallback(new ResultCallback<Status>() {
                             @Override
                             public void onResult(Status status) {
                                 if (status.isSuccess()) {
                                     if (_Radar.getSharedInstance().isDebug()) {
                                         Log.v(TAG, "setGeofences() / added geofence " + _id);
                                     }
                                 } else {
                                     if (_Radar.getSharedInstance().isDebug()) {
                                         Log.v(TAG, "setGeofences() / error adding geofence " + _id + ": " + status.getStatusMessage());
                                     }
                                 }
                             }
                        });
                    } catch (SecurityException e) {
                    }
                }
            } catch (JSONException e) {
            }
        }

        // The whole new list is stored, even if some adds or removes failed or were skipped.
        setLastGeofences(geofences);
    }

    // Methods - DATA FUNCTIONS

    // SharedPreferences

    void setTracking(boolean tracking) {
        // The same pattern holds for the accessors below: with no context, setters do nothing and
        // getters return false or null. Values live in the private RadarSDK preferences file.
        if (mContext == null) {
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("radar-tracking", tracking);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    boolean getTracking() {
        if (mContext == null) {
            return false;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);

        return preferences.getBoolean("radar-tracking", false);
    }

    void setUserId(String userId) {
        if (mContext == null) {
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("radar-userId", userId);
        editor.commit();
    }

    String getUserId() {
        if (mContext == null) {
            return null;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);

        return preferences.getString("radar-userId", null);
    }

    void setDescription(String description) {
        if (mContext == null) {
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("radar-description", description);
        editor.commit();
    }

    String getDescription() {
        if (mContext == null) {
            return null;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);

        return preferences.getString("radar-description", null);
    }

    void setLastLocation(Location location) {
        if (mContext == null) {
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Coordinates are stored as floats, so they come back rounded to float precision.
        editor.putFloat("radar-lastLocationLongitude", (float) location.getLongitude());
        editor.putFloat("radar-lastLocationLatitude", (float) location.getLatitude());
        editor.putFloat("radar-lastLocationAccuracy", location.getAccuracy());
        editor.putString("radar-lastLocationProvider", location.getProvider());
        editor.commit();
    }

    Location getLastLocation() {
        if (mContext == null) {
            return null;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);

        double longitude = preferences.getFloat("radar-lastLocationLongitude", 0);
        double latitude = preferences.getFloat("radar-lastLocationLatitude", 0);
        float accuracy = preferences.getFloat("radar-lastLocationAccuracy", 0);
        String provider = preferences.getString("radar-lastLocationProvider", null);

        // Any zero field or missing provider counts as no cached location, so a fix with exactly
        // zero latitude, longitude or accuracy reads back as null.
        if (longitude == 0 || latitude == 0 || accuracy == 0 || provider == null) {
            return null;
        }

        Location location = new Location(provider);

        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);

        return location;
    }

    void updateSentAt() {
        if (mContext == null) {
            return;
        }

        Date now = new Date();
        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong("radar-sentAt", now.getTime());
        editor.commit();
    }

    Date getSentAt() {
        if (mContext == null) {
            return null;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        // A default of 0 means never sent. The result is then the epoch date, not null, whenever a
        // context exists.
        long milliseconds = preferences.getLong("radar-sentAt", 0);

        return new Date(milliseconds);
    }

    /**
     * Writes an empty JSON array. Unlike the other setters, it has no context check.
     */
    void clearLastGeofences() {
        String lastGeofencesString = "[]";

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("radar-lastGeofences", lastGeofencesString);
        editor.commit();
    }

    void setLastGeofences(JSONArray lastGeofences) {
        if (mContext == null) {
            return;
        }

        String lastGeofencesString = lastGeofences.toString();

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("radar-lastGeofences", lastGeofencesString);
        editor.commit();
    }

    JSONArray getLastGeofences() {
        if (mContext == null) {
            return null;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        String lastGeofencesString = preferences.getString("radar-lastGeofences", "[]");

        try {
            // An unparsable stored string yields an empty array, and a missing key also parses as
            // empty.
            return new JSONArray(lastGeofencesString);
        } catch (JSONException e) {}

        return new JSONArray();
    }

    // Debug

    void setDebug(boolean debug) {
        if (mContext == null) {
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("radar-debug", debug);
        editor.commit();
    }

    /**
     * Read from preferences on every call, so debug logging and notifications switch at once, and
     * they are off before init sets a context.
     */
    boolean isDebug() {
        if (mContext == null) {
            return false;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);

        return preferences.getBoolean("radar-debug", false);
    }

    // Local

    void setLocal(boolean local) {
        if (mContext == null) {
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("radar-local", local);
        editor.commit();
    }

    /**
     * When true, onLocationChanged builds its URLs from the local base URL instead of the remote
     * one.
     */
    boolean isLocal() {
        if (mContext == null) {
            return false;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);

        return preferences.getBoolean("radar-local", false);
    }

    // Methods - UI

    void notify(int id, String text) {
        if (mContext == null) {
            return;
        }

        // Debug notification using the app's notification drawable. The ids group messages: 0 fix
        // received, 1 send result, 2 request started, 3 updates stopped, 4 transitions, 5 restore,
        // 6 alarm, 7 significant-change check.
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle("DEBUG")
                .setContentText(text)
                .setSmallIcon(R.drawable.notification)
                .build();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling the same tag and id first leaves one notification per id, showing the newest
        // text.
        notificationManager.cancel(TAG, id);
        notificationManager.notify(TAG, id, notification);
    }
}
