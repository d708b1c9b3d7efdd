package com.google.android.gms.common.api;

/** Stand-in for Play services' CommonStatusCodes: the status codes a call can end with. */
public class CommonStatusCodes {
    public static final int SUCCESS_CACHE = -1;
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int DEVELOPER_ERROR = 10;
    public static final int ERROR = 13;
    public static final int INTERRUPTED = 14;
    public static final int TIMEOUT = 15;
    public static final int CANCELED = 16;
    public static final int API_NOT_CONNECTED = 17;

    /**
     * Every code gives "unknown status code: N" in this stub, unlike Play services, which gives
     * known codes their name, such as "NETWORK_ERROR".
     */
    public static String getStatusCodeString(int statusCode) {
        return "unknown status code: " + statusCode;
    }
}
