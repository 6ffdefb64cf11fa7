/*
 * STAND-IN for com.google.android.gms.common.ConnectionResult (the Play services client cannot run under
 * Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        String name;
        switch (errorCode) {
            case SUCCESS: name = "SUCCESS"; break;
            case SERVICE_MISSING: name = "SERVICE_MISSING"; break;
            case SERVICE_VERSION_UPDATE_REQUIRED: name = "SERVICE_VERSION_UPDATE_REQUIRED"; break;
            case SERVICE_DISABLED: name = "SERVICE_DISABLED"; break;
            // Only four codes get names here; the real class also names other codes, such as
            // SIGN_IN_REQUIRED, in its string.
            default: name = "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
        return "ConnectionResult{statusCode=" + name + "}";
    }
}
