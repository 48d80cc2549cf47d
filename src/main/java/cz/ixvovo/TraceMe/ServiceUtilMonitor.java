/*
 * Watches the battery and the serving cell while the service runs and reports both through
 * RequestService. A battery-low broadcast sends one batteryLow request and sets BATTERY_LOW_SEND,
 * and later broadcasts are ignored until that setting is cleared. The phone state listener keeps
 * the latest GSM cell and ASU signal value in fields. A change in either calls sendCell, which
 * builds a CellInfo from them and the operator code and starts a cellRfid request.
 */
package cz.ixvovo.TraceMe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cz.ixvovo.TraceMe.View.FileLogger.LogLevel;
import cz.ixvovo.TraceMe.geo.CellInfo;

/**
 * Runs with monitoring. Reports low battery once per monitoring run (BATTERY_LOW_SEND) and every
 * change of the serving cell or its signal as a cellRfid request.
 */
public class ServiceUtilMonitor extends Service {
    private TelephonyManager telephonyManager;
    private GsmCellLocation cellLocation;
    /**
     * ASU value as reported by getGsmSignalStrength. It holds 99 until the first report, the same
     * value that stands for unknown.
     */
    private int signalStrength = 99;

    private final BroadcastReceiver batteryLowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!SettingsManager.INSTANCE.getBooleanSetting("BATTERY_LOW_SEND")) {
                ServiceGPSMonitor.logger.write(LogLevel.INFO, "ServiceUtilMonitor - battery low");
                startService(new Intent(ServiceUtilMonitor.this, RequestService.class)
                        .putExtra("REQUEST", RequestService.RequestType.batteryLow.ordinal())
                        .putExtra("clear", false));
                SettingsManager.INSTANCE.saveBooleanSetting("BATTERY_LOW_SEND", true);
            }
        }
    };

    private final PhoneStateListener cellListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            if (location instanceof GsmCellLocation) {
                // Only GSM locations are kept; any other CellLocation type is ignored, so without
                // a GSM location no cell is sent.
                cellLocation = (GsmCellLocation) location;
                sendCell();
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            int asu = strength.getGsmSignalStrength();
            // Repeated reports of the same value send nothing. A new value sends the last known
            // cell again with it.
            if (asu != signalStrength) {
                signalStrength = asu;
                sendCell();
            }
        }
    };

    /**
     * MCC and MNC come from the network operator's numeric name, e.g. "23001" gives 230 and 1.
     */
    private void sendCell() {
        String operator = telephonyManager.getNetworkOperator();
        // Nothing is sent before a GSM cell is known, or while the operator code is shorter than 4
        // characters, such as an empty code.
        if (cellLocation == null || operator == null || operator.length() < 4) {
            return;
        }
        // The MNC is parsed to an int, so "01" and "1" both give 1. A code with non-digits throws
        // NumberFormatException.
        CellInfo cell = new CellInfo(Integer.parseInt(operator.substring(0, 3)), Integer.parseInt(operator.substring(3)),
                cellLocation.getLac(), cellLocation.getCid(), signalStrength);
        startService(new Intent(this, RequestService.class)
                .putExtra("REQUEST", RequestService.RequestType.cellRfid.ordinal())
                .putExtra("CELL_INFO", cell));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(batteryLowReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onDestroy() {
        telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(batteryLowReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
