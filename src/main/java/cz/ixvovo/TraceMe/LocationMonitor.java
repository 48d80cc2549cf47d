package cz.ixvovo.TraceMe;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import cz.ixvovo.TraceMe.View.FileLogger;
import cz.sherlogtrace.movistarcl.traceme.R;

public enum LocationMonitor
{
	INSTANCE;

	LocationManager locationManager;

	/**
	 * The mode is stored as its ordinal text. Monitoring is restarted only if it is running, so
	 * that the new mode takes effect.
	 */
	public void changeMode(Context context, ServiceGPSMonitor.MonitorMode newMode)
	{
		SettingsManager.INSTANCE.saveStringSetting(context.getString(R.string.gpsMode), newMode.ordinal() + "");

		if (SettingsManager.INSTANCE.isMonitoring(context))
		{
			stopMonitor(context, false);
			ServiceGPSMonitor.logger.write(FileLogger.LogLevel.INFO, "GPS Monitor - changeMode");
			startMonitor(context, false);
		}
	}

	public void startMonitor(Context context, boolean sendRequest)
	{
		ServiceGPSMonitor.logger.write(FileLogger.LogLevel.INFO, "GPS Monitor - startMonitor");

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		SettingsManager.INSTANCE.setMonitoringState(true, context);
		// Clearing the stored last location keeps sendFrame from reusing a fix taken before this
		// start.
		SettingsManager.INSTANCE.saveStringPref("LAST_LOCATION", "", context);
		SettingsManager.INSTANCE.saveBooleanSetting("BATTERY_LOW_SEND", false);
		context.startService(new Intent(context, ServiceGPSMonitor.class));

		// The start, rfid and low-battery requests are started here.
		if (sendRequest)
		{
			Intent intent = new Intent(context, RequestService.class);
			intent.putExtra("REQUEST", RequestService.RequestType.startMonitoring.ordinal());
			context.startService(intent);

			/** Start rfid listener */
			intent = new Intent(context, RequestService.class);
			intent.putExtra("REQUEST", RequestService.RequestType.rfid.ordinal());
			context.startService(intent);

			/** Start low battery listener */
			intent = new Intent(context, RequestService.class);
			intent.putExtra("REQUEST", RequestService.RequestType.batteryLow.ordinal());
			context.startService(intent);
		}

		context.startService(new Intent(context, ServiceUtilMonitor.class));
	}

	/**
	 * Sets the state before stopping the services. The end-of-monitoring request is sent only when
	 * sendRequest is set.
	 */
	public void stopMonitor(Context context, boolean sendRequest)
	{
		ServiceGPSMonitor.logger.write(FileLogger.LogLevel.INFO, "GPS Monitor - stopMonitoring");

		if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		SettingsManager.INSTANCE.setMonitoringState(false, context);
		context.stopService(new Intent(context, ServiceGPSMonitor.class));

		if (sendRequest)
		{
			Intent intent = new Intent(context, RequestService.class);
			intent.putExtra("REQUEST", RequestService.RequestType.endMonitoring.ordinal());
			context.startService(intent);
		}

		context.stopService(new Intent(context, ServiceUtilMonitor.class));
	}
}
