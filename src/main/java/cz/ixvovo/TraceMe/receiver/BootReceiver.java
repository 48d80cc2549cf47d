/*
 * Starts monitoring from the boot broadcast when the startUponBoot preference is on; with it off,
 * the broadcast is ignored.
 */
package cz.ixvovo.TraceMe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.ixvovo.TraceMe.LocationMonitor;
import cz.ixvovo.TraceMe.SettingsManager;
import cz.sherlogtrace.movistarcl.traceme.R;

/**
 * Starts monitoring after boot while startUponBoot is on.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SettingsManager.INSTANCE.getBooleanPref(context.getString(R.string.startUponBoot), context)) {
            LocationMonitor.INSTANCE.startMonitor(context, true);
        }
    }
}
