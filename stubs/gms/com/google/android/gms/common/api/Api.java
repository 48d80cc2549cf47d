/*
 * Stand-in for Google Play Services (a service of the device, not rebuilt here): names an API
 * that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
