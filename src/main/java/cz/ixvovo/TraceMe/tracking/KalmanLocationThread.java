/*
 * Receives fused location updates on its own Looper thread and smooths each accepted fix with
 * separate Kalman filters for latitude, longitude and altitude. Fixes arrive through
 * locationListener and correct the filters. A Handler timer on the same Looper then predicts
 * forward every intervalMs and emits a synthetic "kalman" location, so positions keep flowing
 * between fixes. Both callbacks run on that one Looper, so the filters, lastLocation and predicted
 * are used from a single thread.
 */
package cz.ixvovo.TraceMe.tracking;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class KalmanLocationThread extends Thread {

    private GoogleApiClient client;
    private LocationRequest locationRequest;
    private final Context context;
    private Looper looper;
    private final Handler mainHandler;
    private KalmanFilter latFilter;
    private KalmanFilter lonFilter;
    private KalmanFilter altFilter;
    private Handler handler;
    // Set when the timer has already advanced the filters since the last fix
    private boolean predicted;
    private Location lastLocation;
    private final long intervalMs;
    private final LocationListener listener;
    /**
     * When false, only the timer's predicted locations reach the listener; raw fixes are not
     * forwarded.
     */
    private final boolean deliverUpdates;

    public KalmanLocationThread(GoogleApiClient client, LocationRequest locationRequest, Context context, long intervalMs, LocationListener listener, boolean deliverUpdates) {
        this.client = client;
        this.locationRequest = locationRequest;
        this.context = context;
        // Handler() binds to the Looper of the thread running the constructor, so that thread
        // needs a Looper, and all listener calls are delivered there.
        this.mainHandler = new Handler();
        this.intervalMs = intervalMs;
        this.listener = listener;
        this.deliverUpdates = deliverUpdates;

        // The thread starts as soon as it is constructed.
        start();
    }

    /**
     * Waits until run() has prepared the Looper and requested the updates.
     */
    public void stopUpdates() {
        synchronized (this) {
            // The loop re-checks looper after every wakeup, and an interrupt is only logged while
            // the wait goes on.
            while (looper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Quitting the Looper makes Looper.loop() in run() return, which ends the thread; pending
        // timer messages are dropped with it.
        LocationServices.FusedLocationApi.removeLocationUpdates(client, locationListener);
        looper.quit();
    }

    @Override
    public void run() {
        setPriority(NORM_PRIORITY);
        Looper.prepare();
        // stopUpdates wakes only once this block has let go of the lock, so it follows the request
        // even when the request throws.
        synchronized (this) {
            looper = Looper.myLooper();
            notifyAll();
            LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, locationListener, looper);
        }
        Looper.loop();
    }

    /**
     * These callbacks run on this thread's Looper because that Looper was passed to
     * requestLocationUpdates.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            Log.e("TEST", "TEST - location.getAccuracy - " + location.getAccuracy());
            // Fixes whose accuracy is 100 m or worse are ignored completely: they touch no filter
            // and do not start the timer.
            if (location.getAccuracy() < 100) {
                // Accuracy in meters converted to degrees of latitude (1 / 111225)
                double measurementNoise = location.getAccuracy() * 8.99078444594291E-06;
                double lat = location.getLatitude();
                if (latFilter == null) {
                    latFilter = new KalmanFilter(1.00, 3.596313778377164E-05);
                    latFilter.init(lat, 0.0D, measurementNoise);
                }
                // If the timer has already predicted since the last fix, the filters are corrected
                // without a second prediction, so each interval advances them only once.
                if (!predicted) {
                    latFilter.predict(0.0D);
                }
                latFilter.correct(lat, measurementNoise);
                // For example, an accuracy of 20 m at latitude 60° gives about 1.8e-4 degrees of
                // noise for latitude. For longitude it gives 20 / 0.5 × 8.99e-6 ≈ 3.6e-4 degrees,
                // because cos 60° = 0.5.
                double lng = location.getLongitude();
                // A degree of longitude spans cos(latitude) times the meters of a degree of latitude
                measurementNoise = location.getAccuracy() / Math.cos(Math.toRadians(location.getLatitude())) * 8.99078444594291E-06;
                if (lonFilter == null) {
                    lonFilter = new KalmanFilter(1.00, 3.596313778377164E-05);
                    lonFilter.init(lng, 0.0D, measurementNoise);
                }
                if (!predicted) {
                    lonFilter.predict(0.0D);
                }
                lonFilter.correct(lng, measurementNoise);

                if (location.hasAltitude()) {
                    double alt = location.getAltitude();
                    // Altitude is filtered in meters, so the accuracy is used as it is.
                    measurementNoise = location.getAccuracy();
                    if (altFilter == null) {
                        altFilter = new KalmanFilter(1.00D, 10);
                        altFilter.init(alt, 0.0D, measurementNoise);
                    }
                    if (!predicted) {
                        altFilter.predict(0.0D);
                    }
                    altFilter.correct(alt, measurementNoise);
                }
                // Clearing the flag makes the next fix predict, unless a timer tick runs first.
                predicted = false;

                if (deliverUpdates) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A copy is posted, because the listener runs later on another thread.
                            listener.onLocationChanged(new Location(location));
                        }
                    });
                }

                // Видимо локация передана с интегрированным алгоритмом
                if (location.getProvider().equals("fused")
                        || lastLocation == null) {
                    lastLocation = new Location(location);
                }

                // The timer starts only after the first accepted fix, which is why latFilter,
                // lonFilter and lastLocation are set whenever handleMessage runs.
                if (handler == null) {
                    handler = new Handler(looper, timeoutCallback);
                    handler.sendEmptyMessageDelayed(0, intervalMs);
                }
            }
        }
    };

    private Handler.Callback timeoutCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final Location result = new Location("kalman");
            latFilter.predict(0.0D);
            result.setLatitude(latFilter.getEstimate());
            lonFilter.predict(0.0D);
            result.setLongitude(lonFilter.getEstimate());
            // altFilter exists here whenever lastLocation has altitude, because lastLocation is
            // only set from fixes that already went through the altitude block.
            if (lastLocation.hasAltitude()) {
                altFilter.predict(0.0D);
                result.setAltitude(altFilter.getEstimate());
            }
            if (lastLocation.hasSpeed()) {
                result.setSpeed(lastLocation.getSpeed());
            }
            if (lastLocation.hasBearing()) {
                result.setBearing(lastLocation.getBearing());
            }
            // Degrees of latitude converted back to meters
            result.setAccuracy((float) (latFilter.getStandardDeviation() * 111225.0));
            result.setTime(System.currentTimeMillis());
            // The wall-clock time is always set, but setElapsedRealtimeNanos is called only on API
            // 17 and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                result.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(result);
                }
            });

            // Any tick already queued is dropped before the next one is scheduled, so only one
            // timer message waits at a time.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, intervalMs);
            // This tells the next fix that prediction for the current interval has already been
            // done.
            predicted = true;
            return true;
        }
    };
}
