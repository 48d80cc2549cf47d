package cz.ixvovo.TraceMe.geo;

public class GeoUtils {

    public static double toRadians(double degrees) {
        return degrees * (Math.PI / 180.0);
    }

    public static double deltaRadians(double lon1, double lon2) {
        return toRadians(lon2) - toRadians(lon1);
    }

    /**
     * Great-circle distance between two points (haversine formula).
     *
     * @param lat1 latitude of the first point in degrees
     * @param lon1 longitude of the first point in degrees
     * @param lat2 latitude of the second point in degrees
     * @param lon2 longitude of the second point in degrees
     * @param unit Kilometers or Miles
     * @return Distance in Kilometers or Miles
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2, DistanceUnit unit) {
        // Any unit other than Kilometers uses the radius in miles.
        double radius = unit == DistanceUnit.Kilometers ? 6367.0 : 3956.0;

        double deltaLat = deltaRadians(lat1, lat2);
        double deltaLon = deltaRadians(lon1, lon2);

        double a = Math.pow(Math.sin(deltaLat / 2.0), 2.0)
                + Math.cos(toRadians(lat1))
                * Math.cos(toRadians(lat2))
                * Math.pow(Math.sin(deltaLon / 2.0), 2.0);

        // Clamped to 1 so that rounding cannot push asin outside its domain and give NaN.
        double c = 2 * Math.asin(Math.min(1, Math.sqrt(a)));

        return radius * c;
    }

    public static double speedKmh(GeoPoint point1, GeoPoint point2, DistanceUnit unit) {
        // The time difference in seconds keeps its fraction, e.g. 1 km over 60000 ms gives
        // 1000 / 60 * 3.6 = 60 km/h.
        return (haversineDistance(point1.latitude, point1.longitude, point2.latitude, point2.longitude, unit) * 1000) / (Math.abs(point1.time - point2.time) / 1000d) * 3.6d;
    }

    public static enum DistanceUnit {
        Miles, Kilometers;
    }
}
