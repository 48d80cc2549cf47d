/*
 * Stand-in for Google Play Services (a service of the device, not rebuilt here): only the
 * members that TraceMe calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
