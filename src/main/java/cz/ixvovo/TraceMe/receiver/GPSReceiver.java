/*
 * Starts the same status request as ConnectivityReceiver when it receives a broadcast and
 * notifyGPS is on.
 */
package cz.ixvovo.TraceMe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import cz.ixvovo.TraceMe.SettingsManager;
import cz.sherlogtrace.movistarcl.traceme.R;

/**
 * Tells the server of a GPS change with a status frame while notifyGPS is on.
 */
public class GPSReceiver extends BroadcastReceiver {

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when the GPS provider is switched on in the location settings, whether or not any
        // fix exists.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SettingsManager.INSTANCE.getBooleanPref(context.getString(R.string.notifyGPS), context)) {
            ConnectivityReceiver.sendStatus(context);
        }
    }
}
