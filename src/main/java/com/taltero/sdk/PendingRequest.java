/*
 * Holds one callback that waits for a location and arms a main-looper timeout when it is
 * constructed; unless cancel runs first, the timeout hands this request to RadarManager's
 * failPendingRequest.
 */
package com.taltero.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * A callback waiting for a location; it fails with ERROR_LOCATION unless cancelled in time.
 */
class PendingRequest {

    private final RadarCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            RadarManager.getInstance().failPendingRequest(PendingRequest.this);
        }
    };

    PendingRequest(long timeoutMillis, RadarCallback callback) {
        this.callback = callback;
        // Armed immediately, so an answered request must be cancelled or it will still fail.
        handler.postDelayed(timeout, timeoutMillis);
    }

    RadarCallback getCallback() {
        return callback;
    }

    void cancel() {
        handler.removeCallbacks(timeout);
    }

}
