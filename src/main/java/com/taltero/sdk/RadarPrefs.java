/*
 * Keeps the SDK's persistent state as typed save/get pairs over one private SharedPreferences
 * file, each under a key prefixed with radar-. Writes use apply, so they are visible in memory at
 * once and reach disk in the background. initialize loads a publishable key from the host app's
 * resources only when no key is saved. hostUrl lets a saved host replace the production base of a
 * URL.
 */
package com.taltero.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's state in the "RadarSDK" preferences. Values that _Radar reads too stay under its keys.
 */
class RadarPrefs {

    /**
     * Looked up on every call; the same name and mode return the same shared instance.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE);
    }

    static void initialize(Context context) {
        // A key saved earlier, even an empty one, is never replaced from resources.
        if (getPublishableKey(context) != null) {
            return;
        }

        // the host app's radar_pk string, as _Radar.init reads it
        int id = context.getResources().getIdentifier("radar_pk", "string", context.getPackageName());
        // getIdentifier returns 0 when the app defines no radar_pk string, and the key then stays
        // unset.
        if (id != 0) {
            savePublishableKey(context, context.getString(id));
        }
    }

    static void savePublishableKey(Context context, String publishableKey) {
        getPreferences(context).edit().putString("radar-publishableKey", publishableKey).apply();
    }

    static String getPublishableKey(Context context) {
        return getPreferences(context).getString("radar-publishableKey", null);
    }

    static void markInitialized(Context context) {
        getPreferences(context).edit().putBoolean("radar-initialized", true).apply();
    }

    static void saveUserId(Context context, String userId) {
        getPreferences(context).edit().putString("radar-userId", userId).apply();
    }

    static String getUserId(Context context) {
        return getPreferences(context).getString("radar-userId", null);
    }

    static void saveDescription(Context context, String description) {
        getPreferences(context).edit().putString("radar-description", description).apply();
    }

    static String getDescription(Context context) {
        return getPreferences(context).getString("radar-description", null);
    }

    static void savePlacesProvider(Context context, Radar.RadarPlacesProvider provider) {
        // Stores the name of the enum constant; a null provider clears the entry.
        getPreferences(context).edit().putString("radar-placesProvider", provider == null ? null : provider.name()).apply();
    }

    static String getPlacesProvider(Context context) {
        return getPreferences(context).getString("radar-placesProvider", null);
    }

    static void setTracking(Context context, boolean tracking) {
        getPreferences(context).edit().putBoolean("radar-tracking", tracking).apply();
    }

    static boolean isTracking(Context context) {
        // Reads false when tracking was never set.
        return getPreferences(context).getBoolean("radar-tracking", false);
    }

    /**
     * Removes all four parts of the last location in one edit, so none of them is left behind on
     * its own.
     */
    static void clearLastLocation(Context context) {
        getPreferences(context).edit()
                .remove("radar-lastLocationLongitude")
                .remove("radar-lastLocationLatitude")
                .remove("radar-lastLocationAccuracy")
                .remove("radar-lastLocationProvider")
                .apply();
    }

    static void setStopped(Context context) {
        getPreferences(context).edit().putBoolean("radar-stopped", true).apply();
    }

    /**
     * @return true once stopped, null when not stopped.
     */
    static Boolean getStoppedState(Context context) {
        // A missing key reads as false, which gives null.
        return getPreferences(context).getBoolean("radar-stopped", false) ? Boolean.TRUE : null;
    }

    static void clearStopped(Context context) {
        getPreferences(context).edit().remove("radar-stopped").apply();
    }

    /**
     * With "radar-host" set (e.g. http://127.0.0.1:8081), the url's /api/... path goes to that host;
     * unset, the url stays as it is.
     */
    static String hostUrl(Context context, String url) {
        String host = getPreferences(context).getString("radar-host", null);
        // Example: a host value H turns a URL ending in /api/v1/logs into H/api/v1/logs. The URL
        // must contain /api/.
        return host == null ? url : host + url.substring(url.indexOf("/api/"));
    }

}
