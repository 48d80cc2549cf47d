/*
 * Sends an SOS with one fresh GPS fix when one can be had. onCreate asks the GPS provider for a
 * single update and arms noFix for FIX_WAIT_MS, and whichever comes first calls sendSos. The sent
 * flag lets sendSos through only once; it cancels the timeout and stops the service, and onDestroy
 * then removes both the timeout and the listener.
 */
package cz.ixvovo.TraceMe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cz.ixvovo.TraceMe.View.FileLogger.LogLevel;

/**
 * SOS while monitoring is off: asks the GPS for one fresh fix, stores it as LAST_LOCATION so that
 * the SOS frames carry it, and starts the sos request. Without a fix within a minute the SOS goes
 * out without it. Then the service stops itself.
 */
public class ServiceSOSLocation extends Service {
    private static final long FIX_WAIT_MS = 60 * 1000L;

    private final Handler handler = new Handler();
    private LocationManager locationManager;
    /**
     * Set on the first sendSos call, so a second call made by the other path returns early.
     */
    private boolean sent;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before sendSos, so the sos request started there already finds this fix.
            SettingsManager.INSTANCE.saveStringSetting("LAST_LOCATION", JsonHttpUtil.toJson(location));
            sendSos();
        }
    };

    private final Runnable noFix = new Runnable() {
        @Override
        public void run() {
            ServiceGPSMonitor.logger.write(LogLevel.INFO, "ServiceSOSLocation - no fix, SOS without position");
            // Cancels the pending single update so that a late fix can't write LAST_LOCATION after
            // the SOS has gone out. LAST_LOCATION then keeps whatever it held before.
            locationManager.removeUpdates(fixListener);
            sendSos();
        }
    };

    private void sendSos() {
        if (sent) {
            return;
        }
        sent = true;
        handler.removeCallbacks(noFix);
        startService(new Intent(this, RequestService.class).putExtra("REQUEST", RequestService.RequestType.sos.ordinal()));
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceGPSMonitor.logger.write(LogLevel.INFO, "ServiceSOSLocation - waiting for a fix");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, fixListener, Looper.getMainLooper());
        handler.postDelayed(noFix, FIX_WAIT_MS);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(noFix);
        locationManager.removeUpdates(fixListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
