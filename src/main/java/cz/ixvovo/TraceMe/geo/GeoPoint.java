/*
 * Holds one immutable fix: latitude, longitude and the fix time, all set at construction.
 */
package cz.ixvovo.TraceMe.geo;

/**
 * A position in degrees with the time of the fix in milliseconds since the epoch.
 */
public class GeoPoint {
    public final double latitude;
    public final double longitude;
    public final long time;

    public GeoPoint(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }
}
