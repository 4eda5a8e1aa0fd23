package com.taltero.sdk;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltero.sdk.model.RadarEvent;

/**
 * Main class for using Radar.
 */
public class Radar {

    /**
     * Enumeration of potential SDK result statuses.
     */
    public enum RadarStatus {
        /**
         * Success
         */
        SUCCESS,

        /**
         * Publishable key missing.
         */
        ERROR_PUBLISHABLE_KEY,

        /**
         * User ID missing.
         */
        ERROR_USER_ID,

        /**
         * Location permissions missing.
         */
        ERROR_PERMISSIONS,

        /**
         * Location services error.
         */
        ERROR_LOCATION,

        /**
         * Network error.
         */
        ERROR_NETWORK,

        /**
         * Unauthorized.
         */
        ERROR_UNAUTHORIZED,

        /**
         * Server error.
         */
        ERROR_SERVER,

        /**
         * Undetermined error.
         */
        ERROR_UNKNOWN,

        /**
         * Undetermined status.
         */
        UNKNOWN;

        public static RadarStatus fromOrdinal(int ordinal) {
            switch (ordinal) {
                case 0:
                    return SUCCESS;

                case 1:
                    return ERROR_PUBLISHABLE_KEY;

                case 2:
                    return ERROR_USER_ID;

                case 3:
                    return ERROR_PERMISSIONS;

                case 4:
                    return ERROR_LOCATION;

                case 5:
                    return ERROR_NETWORK;

                case 6:
                    return ERROR_UNAUTHORIZED;

                case 7:
                    return ERROR_SERVER;

                case 8:
                    return ERROR_UNKNOWN;

                default:
                    return UNKNOWN;

            }
        }

    }

    /**
     * Enumeration of potential places providers.
     */
    public enum RadarPlacesProvider {
        NONE,
        FACEBOOK
    }

    /**
     * Initializes Radar.
     *
     * @param context The application context.
     */
    public static void initialize(@NonNull Context context) {
        RadarManager.getInstance().initialize(context, null);
    }

    /**
     * Initializes Radar with your publishable key.
     *
     * @param context The application context.
     * @param publishableKey Your Radar publishable key.
     */
    public static void initialize(@NonNull Context context, @NonNull String publishableKey) {
        RadarManager.getInstance().initialize(context, publishableKey);
    }

    /**
     * Sets a unique identifier for a user. You can use your application's user ID, device ID, or another unique identifier.
     *
     * @param userId The user ID.
     */
    public static void setUserId(@NonNull String userId) {
        RadarManager.getInstance().setUserId(userId);
    }

    public static void setDescription(@Nullable String description) {
        RadarManager.getInstance().setDescription(description);
    }

    /**
     * Sets the places provider.
     *
     * @param provider The places provider
     */
    public static void setPlacesProvider(RadarPlacesProvider provider) {
        RadarManager.getInstance().setPlacesProvider(provider);
    }

    /**
     * Checks whether location permissions are granted.
     *
     * @return Returns true if permissions are granted, false if permissions are denied or missing.
     */
    public static boolean checkSelfPermissions() {
        return RadarManager.getInstance().checkSelfPermissions();
    }

    /**
     * Requests location permissions.
     *
     * @param activity The calling activity.
     */
    public static void requestPermissions(@NonNull Activity activity) {
        RadarManager.getInstance().requestPermissions(activity);
    }

    /**
     * Tracks the user's location once. Requires location permissions.
     *
     * @param callback The callback from the SDK.
     */
    public static void trackOnce(@Nullable RadarCallback callback) {
        RadarManager.getInstance().trackOnce(callback);
    }

    /**
     * Starts tracking the user's location.
     */
    public static void startTracking() {
        RadarManager.getInstance().startTracking();
    }

    /**
     * Stops tracking the user's location.
     */
    public static void stopTracking() {
        RadarManager.getInstance().stopTracking();
    }

    /**
     * Returns the tracking state.
     *
     * @return Returns true if Radar is tracking; else false.
     */
    public static boolean isTracking() {
        return RadarManager.getInstance().isTracking();
    }

    /**
     * Updates the user's location.
     *
     * @param location The user's location.
     * @param callback The callback from the SDK.
     */
    public static void updateLocation(@NonNull Location location, @Nullable RadarCallback callback) {
        RadarManager.getInstance().updateLocation(location, callback);
    }

    /**
     * Verifies or rejects the place of an event.
     *
     * @param eventId The event ID.
     * @param verification The event's verification status.
     */
    public static void verifyEvent(@NonNull String eventId, @NonNull RadarEvent.RadarEventVerification verification) {
        RadarManager.getInstance().verifyEvent(eventId, verification);
    }

    /**
     * Returns whether Wi-Fi is enabled.
     *
     * @return Returns true if Wi-Fi is enabled; else false.
     */
    public static boolean isWifiEnabled() {
        return RadarManager.getInstance().isWifiEnabled();
    }

}
