/*
 * Stand-in for Google Play Services (a service of the device, not rebuilt here): how often and
 * after what displacement fixes are wanted.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The platform's GPS provider serves every priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * A negative interval is kept here, whereas Play services throw IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
