/*
 * Stand-in for Google Play Services (a service of the device, not rebuilt here).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
