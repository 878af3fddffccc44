// Stand-in for Google Play services' ConnectionResult: the status codes the app switches on, and a readable message.
package com.google.android.gms.common;

/**
 * Status codes with Play services' values, plus a code-to-name text used by the dialog helper.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * In this stub this gives the code's name, such as SERVICE_MISSING; Play services returns the
     * message passed at construction.
     */
    public String getErrorMessage() {
        return describe(statusCode);
    }

    static String describe(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case SERVICE_MISSING:
                return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED:
                return "SERVICE_DISABLED";
            case SERVICE_INVALID:
                return "SERVICE_INVALID";
            default:
                return "UNKNOWN_ERROR_CODE(" + statusCode + ")";
        }
    }
}
