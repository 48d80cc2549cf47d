/*
 * Runs the fused-location updates for monitoring and adapts their rate to the speed. onCreate sets
 * up the GpsIntervalCalculator for the stored gpsMode, connects the GoogleApiClient and calls
 * updateInterval once. Every fix then goes to onLocationChanged, which feeds the calculator,
 * stores and sends the fix, and calls updateInterval with the speed. updateInterval rebuilds the
 * KalmanLocationThread only when the sample interval changes, and it always rearms the lostFix
 * timeout, so lostFix runs only after a full timeout with no fix.
 */
package cz.ixvovo.TraceMe;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import cz.ixvovo.TraceMe.View.FileLogger;
import cz.ixvovo.TraceMe.View.FileLogger.LogLevel;
import cz.ixvovo.TraceMe.tracking.KalmanLocationThread;
import cz.sherlogtrace.movistarcl.traceme.R;

/**
 * Takes fixes while monitoring runs. Fused-location fixes are smoothed on a KalmanLocationThread
 * whose interval comes from a GpsIntervalCalculator set up for the GPS mode; each smoothed fix is
 * stored as LAST_LOCATION and sent through RequestService.
 */
public class ServiceGPSMonitor extends Service implements LocationListener {
    /**
     * Static and public: ServiceSOSLocation, ServiceUtilMonitor and ConnectionManager write their
     * log lines through this same logger.
     */
    public static FileLogger logger = new FileLogger();

    /**
     * The gpsMode preference stores the ordinal, so the order must stay.
     */
    public enum MonitorMode {
        Setrici, Optimalni, Intezivni
    }

    private final Handler handler = new Handler();
    private GoogleApiClient client;
    private GpsIntervalCalculator calculator;
    private KalmanLocationThread locationThread;
    /**
     * The last interval in seconds given to a LocationRequest. It starts at 0, and each new
     * calculator result is compared with it to decide whether the updates must be restarted.
     */
    private int interval;

    /**
     * Runs when no fix came within the calculator's timeout.
     */
    private final Runnable lostFix = new Runnable() {
        @Override
        public void run() {
            logger.write(LogLevel.INFO, "ServiceGPSMonitor - no fix within timeout");
            // The calculator receives null in place of a fix. Speed 0 is then used for both the
            // interval and the next timeout, which updateInterval rearms, so with no fixes this
            // repeats once per timeout.
            calculator.addLocation(null);
            updateInterval(0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        calculator = new GpsIntervalCalculator(5);
        String mode = SettingsManager.INSTANCE.getStringSetting(getString(R.string.gpsMode));
        // The setting holds the ordinal as a string, e.g. "2" selects Intezivni; a value that
        // isn't a whole number from 0 to 2 throws in onCreate. Optimalni keeps the calculator as
        // constructed.
        switch (MonitorMode.values()[Integer.valueOf(mode)]) {
            case Setrici:
                calculator.configure(30, 300, 60, 180, 0, 1);
                break;
            case Intezivni:
                calculator.configure(5, 30, 10, 30, 0, 1);
                break;
            default:
                break;
        }
        client = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        client.connect();
        logger.write(LogLevel.INFO, "ServiceGPSMonitor - start, mode " + mode);
        updateInterval(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, and onCreate then
        // repeats the whole setup.
        return START_STICKY;
    }

    /**
     * Restarts the updates when the calculator's interval changed, and rearms the lost-fix
     * timeout.
     */
    private void updateInterval(double speed) {
        // Takes the speed in km/h and returns an interval in seconds; the request and the thread
        // take it in milliseconds, multiplied by 1000L so it can't overflow an int.
        int newInterval = calculator.getSampleInterval(speed);
        if (newInterval != interval) {
            interval = newInterval;
            if (locationThread != null) {
                // The old thread's updates stop before the new thread is built, so the old request
                // doesn't keep delivering beside the new one.
                locationThread.stopUpdates();
            }
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(interval * 1000L)
                    .setSmallestDisplacement(SettingsManager.INSTANCE.getIntSetting(getString(R.string.distanceInterval)));
            locationThread = new KalmanLocationThread(client, request, this, interval * 1000L, this, false);
        }
        // Removing first keeps a single pending timeout, and every fix pushes it back by the full
        // timeout for the current speed.
        handler.removeCallbacks(lostFix);
        handler.postDelayed(lostFix, calculator.getTimeout(speed) * 1000L);
    }

    @Override
    public void onLocationChanged(Location location) {
        calculator.addLocation(location);
        SettingsManager.INSTANCE.saveStringSetting("LAST_LOCATION", JsonHttpUtil.toJson(location));
        startService(new Intent(this, RequestService.class)
                .putExtra("REQUEST", RequestService.RequestType.location.ordinal())
                .putExtra("LOCATION", location)
                .putExtra("SHOW", true));
        // Location speed is in m/s and multiplying by 3.6 gives km/h, e.g. 10 m/s gives 36. A fix
        // without a speed reports 0.
        updateInterval(location.getSpeed() * 3.6);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(lostFix);
        locationThread.stopUpdates();
        client.disconnect();
        logger.write(LogLevel.INFO, "ServiceGPSMonitor - stop");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
