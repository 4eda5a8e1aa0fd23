/*
 * Passes each received broadcast intent to the shared _Radar instance.
 */
package com.taltero.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RadarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Init runs with this broadcast's context before every intent hand-off.
        _Radar.getSharedInstance().init(context);
        _Radar.getSharedInstance().onHandleIntent(intent);
    }

}
