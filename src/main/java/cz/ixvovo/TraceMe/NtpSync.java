/*
 * Measures the device clock against an NTP server on a background thread and stores the difference
 * in preferences as "time_offset", which getTimeOffset returns. When the query yields no time, a
 * wake-up broadcast is scheduled 30 minutes later.
 */
package cz.ixvovo.TraceMe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cz.ixvovo.TraceMe.geo.NtpClient;

public enum NtpSync {
	INSTANCE;

	private void applyOffset(Context context, long ntpTime) {

		// A non-positive NTP time is treated as no answer and clears the offset.
		if (ntpTime <= 0)
			SettingsManager.INSTANCE.saveLongPref("time_offset", 0, context);
		else {
			// shift time only if differs by more then 30 minutes
			long offset = System.currentTimeMillis() - ntpTime;

			// For example, a clock 45 minutes fast stores 2,700,000 ms, while one 10 minutes fast
			// stores 0.
			if (Math.abs(offset) > 0.5 * 1000 * 60 * 60)
				SettingsManager.INSTANCE.saveLongPref("time_offset", offset, context);
			else
				SettingsManager.INSTANCE.saveLongPref("time_offset", 0, context);
		}
	}

	public void syncTime(final Context context) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				NtpClient client = new NtpClient();
				client.requestTime("0.pool.ntp.org", 10000);

				applyOffset(context, client.getNtpTime());

				// Only a result of exactly 0 schedules the "ntp_delay" broadcast, while any
				// non-positive result clears the offset above.
				if (client.getNtpTime() == 0) {

					Intent intent = new Intent("ntp_delay");
					PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);
					AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

					manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 60000, alarmSender);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * A positive value means the device clock is ahead of NTP time; the value is 0 when nothing
	 * has been stored.
	 */
	public long getTimeOffset(Context context) {
		return SettingsManager.INSTANCE.getLongPref("time_offset", context);
	}
}
