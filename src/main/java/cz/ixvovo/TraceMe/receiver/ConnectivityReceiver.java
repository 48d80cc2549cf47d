/*
 * Reports connectivity changes to the server by starting the rfid request, gated by a preference.
 * It also offers static checks of the Wi-Fi and mobile data state.
 */
package cz.ixvovo.TraceMe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import cz.ixvovo.TraceMe.RequestService;
import cz.ixvovo.TraceMe.SettingsManager;
import cz.sherlogtrace.movistarcl.traceme.R;

/**
 * Tells the server of a mobile data change while notifyInternet is on, and of a Wi-Fi change
 * while notifyInternetWifi is on, with a status frame.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public static boolean isWifiEnabled(Context context) {
        // Uses the application context's WifiManager. True means Wi-Fi is switched on, not that it
        // is connected.
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    public static boolean isMobileDataEnabled(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.isDataEnabled reports the user's mobile data switch, not an active
        // connection.
        return manager.isDataEnabled();
    }

    /**
     * Starts the rfid request, whose S frame carries the Wi-Fi, mobile data and GPS states.
     */
    static void sendStatus(Context context) {
        // Package-private so that GPSReceiver can send the same status.
        context.startService(new Intent(context, RequestService.class)
                .putExtra("REQUEST", RequestService.RequestType.rfid.ordinal()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The Wi-Fi state action is gated by notifyInternetWifi, and every other action this
        // receiver gets falls to notifyInternet.
        String key = WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
                ? context.getString(R.string.notifyInternetWifi) : context.getString(R.string.notifyInternet);
        if (SettingsManager.INSTANCE.getBooleanPref(key, context)) {
            sendStatus(context);
        }
    }
}
