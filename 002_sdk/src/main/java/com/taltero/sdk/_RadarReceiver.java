package com.taltero.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class _RadarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RadarLog.debug(context, "intent received");
        // A broadcast can arrive before anything else has set up the core, so initialize runs
        // before handleIntent.
        RadarCore.getInstance().initialize(context, null);
        RadarCore.getInstance().handleIntent(intent);
    }
}
