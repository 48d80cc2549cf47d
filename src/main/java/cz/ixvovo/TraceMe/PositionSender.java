package cz.ixvovo.TraceMe;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.BatteryManager;
import android.util.Log;

import cz.ixvovo.TraceMe.connection.ConnectionManager;
import cz.ixvovo.TraceMe.geo.CellInfo;
import cz.ixvovo.TraceMe.provider.GpsDataStore;
import cz.ixvovo.TraceMe.receiver.ConnectivityReceiver;
import cz.ixvovo.TraceMe.receiver.GPSReceiver;
import cz.ixvovo.TraceMe.View.FileLogger.LogLevel;
import cz.sherlogtrace.movistarcl.traceme.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Singleton that builds the fixed 64-byte position packets, queues them in GpsDataStore and drains
 * the queue to the server socket.
 */
public enum PositionSender
{
	INSTANCE;

	/**
	 * Re-entrancy guard for processNotSent. It is non-zero while a queue pass runs, and it is
	 * reset to 0 before reconnect() so the next call can drain again.
	 */
	public static int sendDepth = 0;

	/**
	 * Copies bit sourceBit of sourceByte into bit finalBit of finalByte and leaves the other bits
	 * alone. Example: sourceByte 5 (101b), sourceBit 2, finalByte 0x80, finalBit 4 gives 0x90.
	 */
	private byte setBit(int sourceByte, int sourceBit, byte finalByte, int finalBit)
	{
		int sourceBitValue = ((sourceByte >> sourceBit) & 1);
		// The target bit is cleared first so that a 0 source bit can overwrite an earlier 1.
		finalByte = (byte) (finalByte & ~(1 << finalBit));
		finalByte |= (byte) (sourceBitValue << finalBit);
		return finalByte;
	}

	/**
	 * Stores the last fix in settings. Any failure is only printed, so sending still goes ahead.
	 */
	private void saveLocation(Location location)
	{
		try
		{
			// The format uses the device's default locale and time zone, not UTC.
			SimpleDateFormat dataFormatString = new SimpleDateFormat("dd.MM. yyyy HH:mm:ss", Locale.getDefault());

			SettingsManager.INSTANCE.saveLastTime(dataFormatString.format(location.getTime()));
			SettingsManager.INSTANCE.saveLatitude((float) location.getLatitude());
			SettingsManager.INSTANCE.saveLongitude((float) location.getLongitude());
			SettingsManager.INSTANCE.saveAltitude((float) location.getAltitude());
			SettingsManager.INSTANCE.saveSpeed(location.getSpeed());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A packet is never written directly. It is stored in the backup queue first, and
	 * processNotSent sends it from there. The packet carries the count from before the increment,
	 * and the calendar's time, which is also its queue row's packet_time.
	 */
	private void sendPacket(Location location, boolean forceSend, int countPositions, byte[] controlData, GregorianCalendar calendar)
	{
		byte[] data = buildPacket(location, calendar, forceSend, countPositions, controlData);

		GpsDataStore.saveToBackup(data, false, calendar);

		SettingsManager.INSTANCE.saveIntSetting("positionCount", ++countPositions);

		processNotSent();
	}

	private void sendFrame(byte[] controlData)
	{
		String lastRecordedLocationJson = SettingsManager.INSTANCE.getStringSetting("LAST_LOCATION");
		Location lastRecordedLocation = JsonHttpUtil.fromJson(lastRecordedLocationJson, Location.class);

		// The cut-off is 15 * 60 * 1000 = 900000 ms. A null last location takes the first branch
		// and also sends a packet without a position.
		Long nowMillis = System.currentTimeMillis();
		// the last location is used only if it is at most 15 minutes old
		if (lastRecordedLocation == null || lastRecordedLocation.getTime() >= (nowMillis - 15 * 60 * 1000))
			sendPacket(lastRecordedLocation, false, SettingsManager.INSTANCE.getIntSetting("positionCount"), controlData, new GregorianCalendar());
		else
			sendPacket(null, false, SettingsManager.INSTANCE.getIntSetting("positionCount"), controlData, new GregorianCalendar());
	}

	/**
	 * Returns true when the caller must reconnect. The packet is marked sent only after flush()
	 * succeeds. Any Throwable, including an empty array failing at the copy, counts as a failed
	 * write.
	 */
	private boolean writeToServer(byte[] data, Long mPacketTime)
	{
		boolean reconnect = false;

		if (ConnectionManager.INSTANCE == null || ConnectionManager.INSTANCE.output == null)
		{
			ServiceGPSMonitor.logger.write(LogLevel.INFO, "##### socketOutputStream is null = reconnect needed");
			reconnect = true;
		} else
		{

			try
			{
				byte[] firstPart = new byte[data.length - 1];
				System.arraycopy(data, 1, firstPart, 0, data.length - 1);

				ServiceGPSMonitor.logger.write(LogLevel.INFO, "sending first byte to server...");
				ConnectionManager.INSTANCE.output.write(data[0]);
				ServiceGPSMonitor.logger.write(LogLevel.INFO, "sending all bytes to server...");
				ConnectionManager.INSTANCE.output.write(firstPart);
				ConnectionManager.INSTANCE.output.flush();

				ServiceGPSMonitor.logger.write(LogLevel.INFO, "sending DONE");

				GpsDataStore.updateSent(true, mPacketTime);
			} catch (Throwable e)
			{
				ServiceGPSMonitor.logger.write(LogLevel.ERROR, "sending ERROR: " + e.getMessage());
				e.printStackTrace();
				Log.e("reconnect", "Write to server failed...");
				reconnect = true;
			}
		}

		return reconnect;
	}

	/**
	 * Fixed 64-byte layout. Most fields are big-endian, but hdop, battery and speed (bytes 5-10)
	 * are low byte first. With a null location, hdop, latitude, longitude, altitude and speed are
	 * all 0.
	 */
	private byte[] buildPacket(Location location, GregorianCalendar calendar, boolean forceSend, int countPositions,
							   byte[] controlData)
	{
		int latitudeInt = 0;
		int longtitudeInt = 0;
		int hdopInt = 0;
		int altitudeInt = 0;
		int speedInt = 0;
		final byte packetLength = 64;
		byte[] dataControl = new byte[packetLength];

		int batteryLevel = getBatteryLevel();

		int appVersion = 3305;
		try
		{
			PackageManager pm = TraceMeApp.getInstance().getPackageManager();
			String source = TraceMeApp.getInstance().getPackageName();
			String verze = pm.getPackageInfo(source, 0).versionName;
			String verzeCislo = verze.replaceAll(Pattern.quote("."), "");
			appVersion = Integer.valueOf(verzeCislo);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if (location != null)
		{
			// Accuracy is cut to whole metres, then scaled so that 1000 m maps to 65535. For
			// example, 10.7 m becomes 10, then 655. Only the low 16 bits are sent.
			hdopInt = (int) (location.hasAccuracy() ? 65535f * (int) location.getAccuracy() / 1000f : 0f);

			// 180 degrees maps to Integer.MAX_VALUE, so 45 degrees latitude becomes 536870911.
			// Longitude uses 360, so 90 degrees also becomes 536870911.
			latitudeInt = (int) (Integer.MAX_VALUE * location.getLatitude() / 180);
			longtitudeInt = (int) (Integer.MAX_VALUE * location.getLongitude() / 360);
			altitudeInt = (int) location.getAltitude();
			// Speed is counted in 0.005 m/s steps, so 1 m/s becomes 200. Only 16 bits are sent,
			// which gives 327.675 m/s at most.
			speedInt = (int) (location.getSpeed() / 0.005);
		}

		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		GregorianCalendar cal = new GregorianCalendar(1980, 0, 6, 0, 0, 0);
		// setTimeZone must come before getTimeInMillis, so that the 6 Jan 1980 midnight fields are
		// read as UTC. The NTP offset is then subtracted from the device clock.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		Long gpsEpoch = calendar.getTimeInMillis() - cal.getTimeInMillis() - NtpSync.INSTANCE.getTimeOffset(TraceMeApp.getInstance());

		// Example: a gpsEpoch of 8 days (691200000 ms) gives week 1 and a remainder of 86400000
		// ms. The remainder is always below 604800000, so 4 bytes hold it.
		short mGpsWeek = (short) (gpsEpoch / 1000 / 60 / 60 / 24 / 7);
		// get rid of all whole weeks (leave only the rest of the millis)
		Long gpsWeekMillis = gpsEpoch - mGpsWeek * 7L * 24L * 60L * 60L * 1000L;

		int imeiFirst = 0;
		int imeiSecond = 0;

		// the IMEI is sent as two numbers: the first 9 digits and the rest
		String imei = SettingsManager.INSTANCE.getStringSetting("phoneStateImei");
		// The first 9 digits fit in an int. This needs an IMEI of at least 9 digits. Leading zeros
		// of the second part do not survive parseInt.
		if (imei != null && !imei.equals(""))
		{
			String imeiPrevni = imei.substring(0, 9);
			String imeiDruhe = imei.substring(9);
			imeiFirst = Integer.parseInt(imeiPrevni);
			imeiSecond = Integer.parseInt(imeiDruhe);
		}
		// writeToServer sends this first byte in a separate write.
		dataControl[0] = (byte) 0x02; // controlByte
		dataControl[1] = (byte) (imeiFirst >> 24);
		dataControl[2] = (byte) (imeiFirst >> 16);
		dataControl[3] = (byte) (imeiFirst >> 8);
		dataControl[4] = (byte) (imeiFirst >> 0);

		dataControl[5] = (byte) (hdopInt);
		dataControl[6] = (byte) (hdopInt >> 8);

		dataControl[7] = (byte) (batteryLevel);
		dataControl[8] = (byte) (batteryLevel >> 8);

		dataControl[9] = (byte) (speedInt);
		dataControl[10] = (byte) (speedInt >> 8);

		dataControl[11] = (byte) (gpsWeekMillis >> 24);
		dataControl[12] = (byte) (gpsWeekMillis >> 16);
		dataControl[13] = (byte) (gpsWeekMillis >> 8);
		dataControl[14] = (byte) (gpsWeekMillis >> 0);

		dataControl[15] = (byte) (latitudeInt >> 24);
		dataControl[16] = (byte) (latitudeInt >> 16);
		dataControl[17] = (byte) (latitudeInt >> 8);
		dataControl[18] = (byte) (latitudeInt >> 0);

		dataControl[19] = (byte) (longtitudeInt >> 24);
		dataControl[20] = (byte) (longtitudeInt >> 16);
		dataControl[21] = (byte) (longtitudeInt >> 8);
		dataControl[22] = (byte) (longtitudeInt >> 0);

		dataControl[23] = (byte) (imeiSecond >> 24);
		dataControl[24] = (byte) (imeiSecond >> 16);
		dataControl[25] = (byte) (imeiSecond >> 8);
		dataControl[26] = (byte) (imeiSecond);
		dataControl[27] = (byte) 0;
		dataControl[28] = (byte) 0;
		dataControl[29] = (byte) 2;
		dataControl[30] = (byte) 0;
		dataControl[31] = (byte) 0;
		// Bit 0 of byte 31 marks a forced send.
		if (forceSend)
			dataControl[31] ^= 1;

		// GPS week number (weeks since 6th January 1980)
		dataControl[32] = (byte) (mGpsWeek >> 8);
		dataControl[33] = (byte) (mGpsWeek >> 0);

		// application version (version name without the dots)
		dataControl[34] = (byte) (appVersion >> 24);
		dataControl[35] = (byte) (appVersion >> 16);
		dataControl[36] = (byte) (appVersion >> 8);
		dataControl[37] = (byte) (appVersion >> 0);

		// Altitude is sent in whole metres, low 16 bits only.
		dataControl[38] = (byte) (altitudeInt >> 8);
		dataControl[39] = (byte) (altitudeInt >> 0);

		dataControl[40] = (byte) (0);
		// set BIT 0 to 1 if this is a lite build
		if (TraceMeApp.isLiteBuild()) dataControl[40] ^= 1;

		// The instanceID resource must parse as an integer. Only its low 8 bits are kept.
		dataControl[41] = (byte) Integer.parseInt(TraceMeApp.getInstance().getString(R.string.instanceID));

		dataControl[42] = (byte) 0;
		dataControl[43] = (byte) 0;
		dataControl[44] = (byte) 0;
		dataControl[45] = (byte) 0;
		dataControl[46] = (byte) 0;
		dataControl[47] = (byte) 0;

		// The first 10 bytes of controlData are copied and anything after them is ignored. Every
		// builder here yields at least 10 bytes.
		dataControl[48] = controlData[0];
		dataControl[49] = controlData[1];
		dataControl[50] = controlData[2];
		dataControl[51] = controlData[3];
		dataControl[52] = controlData[4];
		dataControl[53] = controlData[5];
		dataControl[54] = controlData[6];
		dataControl[55] = controlData[7];
		dataControl[56] = controlData[8];
		dataControl[57] = controlData[9];

		// number of positions
		dataControl[58] = (byte) (countPositions >> 24);
		dataControl[59] = (byte) (countPositions >> 16);
		dataControl[60] = (byte) (countPositions >> 8);
		dataControl[61] = (byte) (countPositions);

		dataControl[62] = (byte) 0;
		dataControl[63] = (byte) 0;

		return dataControl;
	}

	/**
	 * Builds a 10-byte 'G' message that holds 7 payload bits per byte. It changes
	 * cell.signalStrength in place.
	 */
	private byte[] buildCellFrame(CellInfo cell)
	{
		// 99 would not fit in the 5 signal bits, so it is sent as 0.
		if (cell.signalStrength == 99)
			cell.signalStrength = 0;
		int frameLength = 10;
		byte[] msg = new byte[frameLength];

		// Bit 7 is set on bytes 1-9. setBit never touches bit 7 here, so the bit survives the
		// packing.
		for (int i = 1; i < msg.length; i++)
			msg[i] = (byte) (msg[i] | 0x80);

		msg[0] = 'G';

		// MCC bits 0-2 go to msg[2] bits 4-6, and bits 3-9 go to msg[1]. Example: 230 gives 6 in
		// msg[2] bits 4-6 and 28 in msg[1], so msg[1] is 0x9C.
		msg[2] = setBit(cell.mcc, 0, msg[2], 4);
		msg[2] = setBit(cell.mcc, 1, msg[2], 5);
		msg[2] = setBit(cell.mcc, 2, msg[2], 6);

		msg[1] = setBit(cell.mcc, 3, msg[1], 0);
		msg[1] = setBit(cell.mcc, 4, msg[1], 1);
		msg[1] = setBit(cell.mcc, 5, msg[1], 2);
		msg[1] = setBit(cell.mcc, 6, msg[1], 3);
		msg[1] = setBit(cell.mcc, 7, msg[1], 4);
		msg[1] = setBit(cell.mcc, 8, msg[1], 5);
		msg[1] = setBit(cell.mcc, 9, msg[1], 6);

		msg[3] = setBit(cell.mnc, 0, msg[3], 0);
		msg[3] = setBit(cell.mnc, 1, msg[3], 1);
		msg[3] = setBit(cell.mnc, 2, msg[3], 2);
		msg[3] = setBit(cell.mnc, 3, msg[3], 3);
		msg[3] = setBit(cell.mnc, 4, msg[3], 4);
		msg[3] = setBit(cell.mnc, 5, msg[3], 5);

		// MNC bits 0-5 sit in msg[3] and bits 6-9 in msg[2] bits 0-3. Bits above 9 are dropped.
		msg[2] = setBit(cell.mnc, 6, msg[2], 0);
		msg[2] = setBit(cell.mnc, 7, msg[2], 1);
		msg[2] = setBit(cell.mnc, 8, msg[2], 2);
		msg[2] = setBit(cell.mnc, 9, msg[2], 3);

		// LAC and cell ID each keep 14 bits, low 7 in the later byte and high 7 in the earlier.
		// Higher bits are dropped.
		msg[5] = setBit(cell.lac, 0, msg[5], 0);
		msg[5] = setBit(cell.lac, 1, msg[5], 1);
		msg[5] = setBit(cell.lac, 2, msg[5], 2);
		msg[5] = setBit(cell.lac, 3, msg[5], 3);
		msg[5] = setBit(cell.lac, 4, msg[5], 4);
		msg[5] = setBit(cell.lac, 5, msg[5], 5);
		msg[5] = setBit(cell.lac, 6, msg[5], 6);

		msg[4] = setBit(cell.lac, 7, msg[4], 0);
		msg[4] = setBit(cell.lac, 8, msg[4], 1);
		msg[4] = setBit(cell.lac, 9, msg[4], 2);
		msg[4] = setBit(cell.lac, 10, msg[4], 3);
		msg[4] = setBit(cell.lac, 11, msg[4], 4);
		msg[4] = setBit(cell.lac, 12, msg[4], 5);
		msg[4] = setBit(cell.lac, 13, msg[4], 6);

		msg[7] = setBit(cell.cellId, 0, msg[7], 0);
		msg[7] = setBit(cell.cellId, 1, msg[7], 1);
		msg[7] = setBit(cell.cellId, 2, msg[7], 2);
		msg[7] = setBit(cell.cellId, 3, msg[7], 3);
		msg[7] = setBit(cell.cellId, 4, msg[7], 4);
		msg[7] = setBit(cell.cellId, 5, msg[7], 5);
		msg[7] = setBit(cell.cellId, 6, msg[7], 6);

		msg[6] = setBit(cell.cellId, 7, msg[6], 0);
		msg[6] = setBit(cell.cellId, 8, msg[6], 1);
		msg[6] = setBit(cell.cellId, 9, msg[6], 2);
		msg[6] = setBit(cell.cellId, 10, msg[6], 3);
		msg[6] = setBit(cell.cellId, 11, msg[6], 4);
		msg[6] = setBit(cell.cellId, 12, msg[6], 5);
		msg[6] = setBit(cell.cellId, 13, msg[6], 6);

		// Bit 0 of msg[8] is always 1. Signal strength fills bits 1-5, which covers 0-31.
		msg[8] = (byte) (msg[8] | 1);

		msg[8] = setBit(cell.signalStrength, 0, msg[8], 1);
		msg[8] = setBit(cell.signalStrength, 1, msg[8], 2);
		msg[8] = setBit(cell.signalStrength, 2, msg[8], 3);
		msg[8] = setBit(cell.signalStrength, 3, msg[8], 4);
		msg[8] = setBit(cell.signalStrength, 4, msg[8], 5);
		msg[8] = (byte) (msg[8] | 0x80);
		msg[9] = 0;
		return msg;
	}

	private byte[] buildBatteryFrame(boolean clear)
	{
		byte[] msg;
		if (clear)
			msg = "P000000000".getBytes();
		else
			msg = "P00000008L".getBytes();

		return msg;
	}

	/**
	 * connect(true) runs even if closing the old streams throws.
	 */
	private void reconnect()
	{
		Log.e("reconnect", "startConnect.............");
		ServiceGPSMonitor.logger.write(LogLevel.INFO, "tryReconnect - start");
		try
		{
			if (ConnectionManager.INSTANCE.output != null)
			{
				ConnectionManager.INSTANCE.output.close();
				ConnectionManager.INSTANCE.input.close();
			}
			ConnectionManager.INSTANCE.output = null;
			ConnectionManager.INSTANCE.input = null;

			Log.d("ProcessNotSent", "********* stopConnect *********");
			ConnectionManager.INSTANCE.disconnect();
			ServiceGPSMonitor.logger.write(LogLevel.INFO, "tryReconnect - old connection removed");
		} catch (IOException e)
		{
			ServiceGPSMonitor.logger.write(LogLevel.ERROR, e.getMessage());
			e.printStackTrace();
		}

		Log.d("ProcessNotSent", "********* startConnect *********");
		ConnectionManager.INSTANCE.connect(true);
	}

	/**
	 * Reads the sticky battery broadcast without registering a receiver. The result is a
	 * percentage, e.g. level 45 of scale 50 gives 90.
	 */
	private int getBatteryLevel()
	{
		Intent batteryIntent = TraceMeApp.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;

		int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;
		level = level * 100 / scale;
		return level;
	}

	private byte[] buildSosFrame()
	{
		return "P000010001".getBytes();
	}

	/**
	 * The layout is S, wifi, mobile data, GPS, a 3-digit battery level, monitoring, gpsMode, then
	 * 0. Example: "S110085120". Anything shorter than 10 bytes is replaced by zeros, because
	 * buildPacket copies 10 bytes.
	 */
	private byte[] buildStatusFrame()
	{
		String message = "S";

		message += ConnectivityReceiver.isWifiEnabled(TraceMeApp.getInstance()) ? "1" : "0";
		message += ConnectivityReceiver.isMobileDataEnabled(TraceMeApp.getInstance()) ? "1" : "0";
		message += GPSReceiver.isGpsEnabled(TraceMeApp.getInstance()) ? "1" : "0";
		message += String.format("%03d", getBatteryLevel());
		message += SettingsManager.INSTANCE.getMonitoringState() ? "1" : "0";
		message += SettingsManager.INSTANCE.getStringSetting("gpsMode");
		message += "0";

		if (message.getBytes().length < 10)
			return "S000000000".getBytes();
		else
			return message.getBytes();
	}

	public void sendLastLocation()
	{
		String lastRecordedLocationJson = SettingsManager.INSTANCE.getStringSetting("LAST_LOCATION");
		Location lastRecordedLocation = JsonHttpUtil.fromJson(lastRecordedLocationJson, Location.class);

		if (lastRecordedLocation != null)
			lastRecordedLocation.setTime(lastRecordedLocation.getTime() + 1);

		sendPacket(lastRecordedLocation, true, SettingsManager.INSTANCE.getIntSetting("positionCount"), buildStatusFrame(), new GregorianCalendar());
	}

	public void resetAndSend(Context context)
	{
		SettingsManager.INSTANCE.saveIntSetting("positionCount", 0);
		sendPacket(null, true, 0, buildStatusFrame(), new GregorianCalendar());
	}

	public void sendPosition(Location location, boolean isNewPosition)
	{
		GregorianCalendar calendar = new GregorianCalendar();
		if (location != null && isNewPosition)
		{
			saveLocation(location);
			calendar.setTimeInMillis(location.getTime());
		}

		sendPacket(location, false, SettingsManager.INSTANCE.getIntSetting("positionCount"), buildStatusFrame(), calendar);
	}

	/**
	 * While monitoring, the last fix (if recent) travels with the message. Otherwise it goes as a
	 * forced packet with count 0 and no position.
	 */
	public void sendCellFrame(CellInfo cell)
	{
		if (SettingsManager.INSTANCE.getMonitoringState())
			sendFrame(buildCellFrame(cell));
		else
			sendPacket(null, true, 0, buildCellFrame(cell), new GregorianCalendar());
	}

	public void sendBatteryFrame(boolean clear)
	{
		if (SettingsManager.INSTANCE.getMonitoringState())
			sendFrame(buildBatteryFrame(clear));
		else
			sendPacket(null, true, 0, buildBatteryFrame(clear), new GregorianCalendar());
	}

	public void sendStatus()
	{
		if (SettingsManager.INSTANCE.getMonitoringState())
			sendFrame(buildStatusFrame());
		else
			sendPacket(null, true, 0, buildStatusFrame(), new GregorianCalendar());
	}

	public void sendSosFrame()
	{
		sendFrame(buildSosFrame());
	}

	public void sendClearFrame()
	{
		sendFrame(buildBatteryFrame(true));
	}

	/**
	 * While connecting, nothing is sent. When offline, only a connect is started. Otherwise the
	 * queue is drained until the first failed write, and any rows after it stay queued.
	 */
	public void processNotSent()
	{
		if(ConnectionManager.INSTANCE.state == ConnectionManager.ConnectionState.Connecting)
		{
			ServiceGPSMonitor.logger.write(LogLevel.INFO, "ProcessNotSent() ==> connecting ==> return");
			return;
		}

		if(ConnectionManager.INSTANCE.state == ConnectionManager.ConnectionState.Offline)
		{
			ServiceGPSMonitor.logger.write(LogLevel.INFO, "ProcessNotSent() ==> offline ==> starting connect");
			ConnectionManager.INSTANCE.connect(true);
			return;
		}

		if (sendDepth > 0) return;
		sendDepth++;

		Long cutoff = new Date().getTime() - 889032704L;
		GpsDataStore.deleteOlderThan(cutoff);

		Cursor cur = GpsDataStore.getQueue();

		ServiceGPSMonitor.logger.write(LogLevel.INFO, "ProcessNotSent() - start odesilani dat, pocet zaznamu k odeslani: " + String.valueOf(cur.getCount()));

		boolean reconnect = false;
		boolean dataSent = false;

		if (cur.moveToFirst())
		{
			dataSent = true;
			do
			{
				// Rows without these columns are skipped and never marked sent.
				if (cur.getColumnIndex("data") != -1 && cur.getColumnIndex("packet_time") != -1)
				{
					byte[] data = cur.getBlob(cur.getColumnIndex("data"));
					GpsDataStore.Packet packet = new GpsDataStore.Packet(data, cur.getLong(cur.getColumnIndex("packet_time")));
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(packet.packetTime);
					Log.i("info", "Odesilani pozice na server, pozice ziskana v case " + calendar.getTime());
					ServiceGPSMonitor.logger.write(LogLevel.INFO, "Odesilani pozice na server, pozice ziskana v case " + calendar.getTime());

					reconnect = writeToServer(packet.data, packet.packetTime);

					if(reconnect)
					{
						Log.e("reconnect", "inCyklus");
						ServiceGPSMonitor.logger.write(LogLevel.ERROR, "ProcessNotSent - odeslani selhalo, zkusime reconnect...");
						break;
					}
				} else
				{
					ServiceGPSMonitor.logger.write(LogLevel.ERROR, "GpsDataMeta.DATA == -1 || GpsDataMeta.PACKET_TIME == -1");
				}
			} while (cur.moveToNext());
		} else
		{
			ServiceGPSMonitor.logger.write(LogLevel.INFO, "ProcessNotSent() - no data to send...");
		}
		cur.close();

		if (reconnect)
		{
			sendDepth = 0;
			reconnect();
		}
		else
		{
			if (dataSent)
				ServiceGPSMonitor.logger.write(LogLevel.INFO, "ProcessNotSent() - data odeslana...");

			// The connection is closed after every pass that had no failed write.
			sendDepth--;
			ConnectionManager.INSTANCE.disconnect();
			System.gc();
		}
	}
}
