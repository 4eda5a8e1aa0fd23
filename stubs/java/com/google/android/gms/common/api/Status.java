/*
 * Stand-in for Google Play services' location API, not the real library: it plays the device's
 * Play services in the tests and the example. An app brings the real one; the SDK's jar leaves it out.
 */
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public String getStatusMessage() {
        return null;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
