/*
 * Forwards each broadcast it receives to RadarManager.handleIntent after initializing the manager
 * from saved prefs, so boot, alarm and geofence intents are handled even in a new process.
 */
package com.taltero.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Do not use.
 */
public final class _RadarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RadarLogger.log(context, "intent received");
        RadarManager.getInstance().initialize(context, null);
        RadarManager.getInstance().handleIntent(intent);
    }

}
