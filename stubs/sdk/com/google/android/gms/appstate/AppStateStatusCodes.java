// Stand-in for Google Play services' app-state status codes that GameCenter compares.
package com.google.android.gms.appstate;

public final class AppStateStatusCodes {
    public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
    public static final int STATUS_WRITE_OUT_OF_DATE_VERSION = 2000;
    public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;
}
