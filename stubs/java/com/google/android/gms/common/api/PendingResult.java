/*
 * Stand-in for Google Play services' location API, not the real library: it plays the device's
 * Play services in the tests and the example. An app brings the real one; the SDK's jar leaves it out.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The stand-in's work is done when the call returns, so the callback gets the result at once.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
