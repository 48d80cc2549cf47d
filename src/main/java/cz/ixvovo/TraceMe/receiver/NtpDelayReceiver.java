/*
 * Starts a new time sync whenever the retry alarm's broadcast arrives, using the application
 * context, which outlives this receiver.
 */
package cz.ixvovo.TraceMe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.ixvovo.TraceMe.NtpSync;

/**
 * Retries the time sync when the "ntp_delay" alarm that NtpSync sets after a failure fires.
 */
public class NtpDelayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NtpSync.INSTANCE.syncTime(context.getApplicationContext());
    }
}
