/*
 * Adapts how often, and how long, to wait for a GPS fix based on recent movement. addLocation
 * feeds each fix, or null for a failed one, into a short history of accepted points plus a holding
 * queue for slow-looking fixes. It then updates recentSpeed, and a step counter that grows on lost
 * fixes and shrinks after runs of good ones. getSampleInterval derives the next interval from
 * recentSpeed, and getTimeout derives the fix timeout from the step counter, unless manual mode
 * reads both from settings.
 */
package cz.ixvovo.TraceMe;

import android.location.Location;

import cz.ixvovo.TraceMe.geo.GeoPoint;
import cz.ixvovo.TraceMe.geo.GeoUtils;
import cz.sherlogtrace.movistarcl.traceme.R;

import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Queue;

class GpsIntervalCalculator {

    /**
     * Newest accepted fixes in arrival order, capped at maxAccepted; recentSpeed is measured
     * between its last two entries.
     */
    Queue<GeoPoint> acceptedPoints;
    /**
     * Fixes that implied less than a fifth of recentSpeed; they join acceptedPoints only once more
     * than maxPending pile up, and are discarded when a faster fix is accepted.
     */
    Queue<GeoPoint> pendingPoints;
    int minInterval;
    int maxInterval;
    int minTimeout;
    int maxTimeout;
    double speedCap;
    int lostFixCount;
    /**
     * Timeout step kept in 0..stepCount: +1 per lost fix, -1 after every resetCount valid fixes,
     * counted down in countdown.
     */
    int stepIndex;
    int stepCount;
    int maxAccepted;
    int maxPending;
    double speedExponent;
    double timeoutFactor;
    boolean manualMode;
    double recentSpeed;
    int countdown;
    int resetCount;
    /**
     * Snapshot of acceptedPoints taken at the end of each addLocation; the next call measures the
     * new fix's speed against its last element.
     */
    GeoPoint[] recentPoints;
    Boolean disabledFlag;

    public GpsIntervalCalculator(int maxPendingPoints) {

        this.acceptedPoints = new LinkedList<GeoPoint>();
        this.pendingPoints = new LinkedList<GeoPoint>();

        this.minInterval = 10;
        this.maxInterval = 120;
        this.minTimeout = 20;
        this.maxTimeout = 60;
        this.speedCap = 90.0;
        this.lostFixCount = 0;
        this.stepIndex = 0;
        this.stepCount = 10;
        this.maxAccepted = 6;
        this.countdown = 5;
        this.speedExponent = 0;
        this.timeoutFactor = 1;
        this.resetCount = 5;
        this.manualMode = false;
        this.maxPending = maxPendingPoints;
        this.disabledFlag = false;
    }

    private void updateSmoothedSpeed() {
        recentSpeed = GeoUtils.speedKmh(recentPoints[recentPoints.length - 2], recentPoints[recentPoints.length - 1], GeoUtils.DistanceUnit.Kilometers);
        // Clamping to 0..speedCap keeps ln(v+1)/ln(speedCap+1) in getSampleInterval within 0..1.
        recentSpeed = Math.min(Math.max(recentSpeed, 0), speedCap);
    }

    public int getSampleInterval(double speed) {
        if (manualMode)
            return SettingsManager.INSTANCE.getIntSetting(TraceMeApp.getInstance().getString(R.string.gpsManualInterval));
        else if (recentSpeed == 0 && acceptedPoints.size() >= 2)
            return maxInterval;
        else if (acceptedPoints.size() < 2) {
            // With one point there is no speed yet, so sampling is fast; with none, the midpoint
            // is used, 65 with the defaults.
            if (acceptedPoints.size() == 1) {
                return minInterval;
            }
            return (maxInterval + minInterval) / 2;
        } else {
            double decay = 1.0 / Math.log(speedCap + 1);
            // Falls from maxInterval toward minInterval as speed rises. With speedExponent 1 and
            // the defaults, v=9 gives 1 - ln10/ln91 ≈ 0.49, so 10 + 0.49*110 ≈ 63; v=90 gives 10.
            // With the default exponent 0 the power is 1, so the result is maxInterval.
            return (int) (minInterval + Math.pow(1 - Math.log(recentSpeed + 1) * decay, speedExponent) * (maxInterval - minInterval));
        }
    }

    /**
     * Leaves manual mode and stores the limits as given, with no check that each minimum is below
     * its maximum.
     */
    public void configure(int minInterval, int maxInterval, int minTimeout, int maxTimeout, double speedExponent, double timeoutFactor) {
        manualMode = false;
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        this.minTimeout = minTimeout;
        this.maxTimeout = maxTimeout;
        this.speedExponent = speedExponent;
        this.timeoutFactor = timeoutFactor;
    }

    public void addLocation(Location location) {

        GeoPoint coordinates;

        // A null location becomes a (0,0) point stamped with the current time, so it takes the
        // lost-fix branch below.
        if (location != null)
            coordinates = new GeoPoint(location.getLatitude(), location.getLongitude(), location.getTime());
        else
            coordinates = new GeoPoint(0.0, 0.0, new GregorianCalendar().getTimeInMillis());

        // A (0,0) point counts as a missing fix; before the first accepted point it changes
        // nothing.
        if (coordinates.latitude == 0 && coordinates.longitude == 0) {
            if (acceptedPoints.size() > 0) {
                stepIndex = Math.min(Math.max(stepIndex + 1, 0), stepCount);
                ++lostFixCount;
                countdown = resetCount;
            }
        } else {

            if (acceptedPoints.size() > 1) {

                // Speed from the last accepted point to this fix. For example, with recentSpeed 50
                // km/h the threshold is 10 km/h, so a fix implying 4 km/h is held in
                // pendingPoints.
                double speed = GeoUtils.speedKmh(recentPoints[recentPoints.length - 1], coordinates, GeoUtils.DistanceUnit.Kilometers);
                double maxSpeedDeviation = recentSpeed / 5;
                if (speed < maxSpeedDeviation)
                    pendingPoints.add(coordinates);
                else {
                    acceptedPoints.add(coordinates);
                    pendingPoints.clear();
                }
            } else {
                // With fewer than two points there is no speed to test against, so the fix is
                // accepted directly.
                acceptedPoints.add(coordinates);
            }

            // Every resetCount valid fixes (5 by default) lower stepIndex by one, shortening the
            // timeout; a lost fix while history exists restarts this count.
            --countdown;
            if (countdown == 0) {
                stepIndex = Math.min(Math.max(stepIndex - 1, 0), stepCount);
                countdown = resetCount;
            }
            lostFixCount = 0;
        }

        // More than maxPending slow fixes are taken as real slow movement, and all of them move to
        // acceptedPoints in arrival order.
        if (pendingPoints.size() > maxPending) {
            while (pendingPoints.size() > 0) {
                acceptedPoints.add(pendingPoints.remove());
            }
        }

        // Drops the oldest points first.
        while (acceptedPoints.size() > maxAccepted)
            acceptedPoints.remove();

        // After more than stepCount lost fixes in a row (11 with the defaults), the history is
        // discarded, so sampling restarts as for a fresh track.
        if (lostFixCount > stepCount) {
            lostFixCount = 0;
            acceptedPoints.clear();
        }

        recentPoints = acceptedPoints.toArray(new GeoPoint[0]);

        // recentSpeed is recomputed from the trimmed history, and reset to 0 when fewer than two
        // points remain.
        if (recentPoints.length > 1)
            updateSmoothedSpeed();
        else
            recentSpeed = 0;
    }

    public int getTimeout(double speed) {
        if (manualMode)
            return SettingsManager.INSTANCE.getIntSetting(TraceMeApp.getInstance().getString(R.string.gpsManualTimeout));
        else {
            // Until three fixes are accepted, the widest timeout is used, scaled by timeoutFactor:
            // 60 * 1 = 60 with the defaults.
            if (acceptedPoints.size() < 3) {
                return (int) (maxTimeout * timeoutFactor);
            } else {
                // stepIndex 0..stepCount maps linearly. With the defaults (60 - 20) * 3 / 10 = 12, so
                // stepIndex 3 gives 32.
                return (maxTimeout - minTimeout) * stepIndex / stepCount + minTimeout;
            }
        }
    }
}
