/*
 * Writes SDK messages to the verbose Android log, and sends remote messages to the server only
 * while a nonempty publishable key is saved.
 */
package com.taltero.sdk;

import android.content.Context;
import android.util.Log;

class RadarLogger {

    private static final String TAG = "RadarLogger";

    static void log(Context context, String message) {
        Log.v(TAG, message);
    }

    static void logRemote(Context context, String message) {
        String publishableKey = RadarPrefs.getPublishableKey(context);
        if (publishableKey != null && publishableKey.length() > 0) {
            RadarApi.getInstance().sendLog(context, message);
        }
    }

}
