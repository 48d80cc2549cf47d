/*
 * Schedules a daily alarm. When it fires, a wake lock is held while LogService handles the alarm
 * intent.
 */
package cz.ixvovo.TraceMe.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cz.ixvovo.TraceMe.LogService;

/**
 * Daily alarm for the log rotation. The wake lock taken in onReceive is released by LogService
 * through handleAlarm.
 */
public class LogReceiver extends BroadcastReceiver {
    /**
     * Static so that the static handleAlarm can release the lock taken by whichever receiver
     * instance got the alarm.
     */
    private static PowerManager.WakeLock wakeLock;

    public void scheduleDaily(Context context) {
        // The same request code and an equal intent make a second call replace the earlier alarm
        // rather than add one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LogReceiver.class), 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires first one day from now, then daily; the timing is inexact, and RTC_WAKEUP wakes
        // the device.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TraceMe:log");
        // Bounded, as LogService releases it only when logging is allowed.
        wakeLock.acquire(10 * 60 * 1000L);
        // Copies the alarm intent's action and extras but sends the intent to LogService.
        context.startService(new Intent(intent).setClass(context, LogService.class));
    }

    public static void handleAlarm(Intent intent) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
