/*
 * Exercises location monitoring under Robolectric: starting and stopping monitoring, turning a GPS
 * location into the stored last location, the adaptive sample interval and timeout, speed from two
 * timed points, and the battery, cell, GPS, Wi‑Fi and boot events that become RequestService
 * starts. Most tests check the intents started for RequestService, read from the Robolectric
 * application shadow and filtered by startedRequests, or values read back from SettingsManager.
 * Every test starts from AppHost.install() with gpsMode set to "1".
 */
package cz.ixvovo.TraceMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.ixvovo.TraceMe.geo.CellInfo;
import cz.ixvovo.TraceMe.geo.GeoPoint;
import cz.ixvovo.TraceMe.geo.GeoUtils;

@RunWith(RobolectricTestRunner.class)
public class GpsMonitorTest {
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
        SettingsManager.INSTANCE.saveStringSetting("gpsMode", "1");
    }

    /** Every RequestService start so far; other services are left out. */
    private List<Intent> startedRequests() {
        List<Intent> requests = new ArrayList<>();
        // getAllStartedServices also holds the monitor services started by LocationMonitor, so
        // only starts whose component class is RequestService are kept, in start order.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(RequestService.class.getName())) {
                requests.add(intent);
            }
        }
        return requests;
    }

    private static int type(Intent request) {
        // An intent with no REQUEST extra yields -1, which can never equal a request type, since
        // enum ordinals start at 0.
        return request.getIntExtra("REQUEST", -1);
    }

    /** The REQUEST types of every RequestService start so far. */
    private List<Integer> allRequestTypes() {
        List<Integer> types = new ArrayList<>();
        for (Intent request : startedRequests()) {
            types.add(type(request));
        }
        return types;
    }

    @Test
    public void fixWhileMonitoringBecomesLocationRequestAndLastLocation() {
        // Starting monitoring must queue exactly three requests, in this order: startMonitoring,
        // rfid, batteryLow. A different order or count fails the list comparison.
        LocationMonitor.INSTANCE.startMonitor(app, true);
        assertEquals(Arrays.asList(RequestService.RequestType.startMonitoring.ordinal(), RequestService.RequestType.rfid.ordinal(),
                RequestService.RequestType.batteryLow.ordinal()), allRequestTypes());
        // The requests only queue service starts. The monitor services are checked as running only
        // after AppHost.runServices() has run them.
        AppHost.runServices();
        assertTrue(AppHost.isRunning(ServiceGPSMonitor.class));
        assertTrue(AppHost.isRunning(ServiceUtilMonitor.class));

        AppHost.giveFix(50.0875, 14.4213, 250, 3, 5);
        AppHost.advance(66);

        // LAST_LOCATION holds the location as JSON, so latitude and longitude round-trip through
        // JsonHttpUtil. getLatitude returns a float, hence the looser 1e-4 tolerance.
        Location last = JsonHttpUtil.fromJson(SettingsManager.INSTANCE.getStringSetting("LAST_LOCATION"), Location.class);
        assertEquals(50.0875, last.getLatitude(), 1e-6);
        assertEquals(14.4213, last.getLongitude(), 1e-6);
        assertEquals(50.0875f, SettingsManager.INSTANCE.getLatitude(), 1e-4f);

        LocationMonitor.INSTANCE.stopMonitor(app, true);
        List<Integer> types = allRequestTypes();
        // Only the last entry is checked, because the list still holds the three start requests
        // ahead of it.
        assertEquals(RequestService.RequestType.endMonitoring.ordinal(), (int) types.get(types.size() - 1));
        AppHost.runServices();
        assertFalse(AppHost.isRunning(ServiceGPSMonitor.class));
        assertFalse(AppHost.isRunning(ServiceUtilMonitor.class));
    }

    @Test
    public void calculatorAdaptsIntervalAndTimeout() {
        // The numbers below pin the calculator's behaviour for argument 5. With no samples yet,
        // the interval is 65 and the timeout 60.
        GpsIntervalCalculator calculator = new GpsIntervalCalculator(5);
        assertEquals(65, calculator.getSampleInterval(0));
        assertEquals(60, calculator.getTimeout(0));

        // Three locations 10 seconds and 0.001° of latitude (about 111 m) apart. The interval is
        // 10 after the first one and 120 once a second one exists.
        long time = 1000000;
        for (int i = 0; i < 3; i++) {
            Location fix = new Location("kalman");
            fix.setLatitude(50 + i * 0.001);
            fix.setLongitude(14);
            fix.setTime(time + i * 10000);
            calculator.addLocation(fix);
            assertEquals(i == 0 ? 10 : 120, calculator.getSampleInterval(0));
        }
        // Two failed samples, passed as null, bring the timeout from 60 down to 28.
        calculator.addLocation(null);
        calculator.addLocation(null);
        assertEquals(28, calculator.getTimeout(0));

        // Ten more failures bring the interval back to the starting 65.
        for (int i = 0; i < 10; i++) {
            calculator.addLocation(null);
        }
        assertEquals(65, calculator.getSampleInterval(0));

        // After configure with these six values, the interval becomes 165 and the timeout 180,
        // replacing the values asserted at the start.
        calculator.configure(30, 300, 60, 180, 0, 1);
        assertEquals(165, calculator.getSampleInterval(0));
        assertEquals(180, calculator.getTimeout(0));
    }

    @Test
    public void speedKeepsTheFractionOfASecond() {
        GeoPoint from = new GeoPoint(50, 14, 0);
        // 0.001° of latitude, about 111 m, converted to metres for the expected speeds.
        double metres = GeoUtils.haversineDistance(50, 14, 50.001, 14, GeoUtils.DistanceUnit.Kilometers) * 1000;
        // The third GeoPoint argument is in milliseconds, so 1900 gives 1.9 s, about 210 km/h over
        // 111 m. Counting whole seconds would turn 1900 into 1 s and 500 into 0 s, and both
        // expectations would fail.
        assertEquals(metres / 1.9 * 3.6, GeoUtils.speedKmh(from, new GeoPoint(50.001, 14, 1900), GeoUtils.DistanceUnit.Kilometers), 1e-9);
        assertEquals(metres / 0.5 * 3.6, GeoUtils.speedKmh(from, new GeoPoint(50.001, 14, 500), GeoUtils.DistanceUnit.Kilometers), 1e-9);
    }

    @Test
    public void lowBatteryIsReportedOnce() {
        // Only the utility monitor service is created. Its receivers handle the broadcasts below
        // once the main looper is idled.
        Robolectric.buildService(ServiceUtilMonitor.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // The second ACTION_BATTERY_LOW must not add a second request, and BATTERY_LOW_SEND must
        // record that one was sent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        ShadowLooper.idleMainLooper();

        List<Intent> requests = startedRequests();
        assertEquals(1, requests.size());
        assertEquals(RequestService.RequestType.batteryLow.ordinal(), type(requests.get(0)));
        // With true as the default, this fails both when clear is true and when the extra is
        // missing.
        assertFalse(requests.get(0).getBooleanExtra("clear", true));
        assertTrue(SettingsManager.INSTANCE.getBooleanSetting("BATTERY_LOW_SEND"));
    }

    @Test
    public void cellChangeBecomesCellRequest() {
        Robolectric.buildService(ServiceUtilMonitor.class).create();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // "23001" must be split into mcc 230 and mnc 1, with the leading zeros of the mnc dropped.
        shadowOf(telephony).setNetworkOperator("23001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 9000);
        shadowOf(telephony).setCellLocation(cell);
        ShadowLooper.idleMainLooper();

        List<Intent> requests = startedRequests();
        assertEquals(1, requests.size());
        assertEquals(RequestService.RequestType.cellRfid.ordinal(), type(requests.get(0)));
        CellInfo info = (CellInfo) requests.get(0).getSerializableExtra("CELL_INFO");
        assertEquals(230, info.mcc);
        assertEquals(1, info.mnc);
        assertEquals(4660, info.lac);
        assertEquals(9000, info.cellId);
        assertEquals(99, info.signalStrength);
    }

    @Test
    public void gpsAndWifiChangesSendStatusOnlyWhileNotifyIsOn() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With notifyGPS and notifyInternetWifi unset, neither a GPS provider change nor a Wi‑Fi
        // state broadcast may start a request.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, startedRequests().size());

        SettingsManager.INSTANCE.saveBooleanSetting("notifyGPS", true);
        SettingsManager.INSTANCE.saveBooleanSetting("notifyInternetWifi", true);
        // With both flags on, each of the two changes starts one rfid request.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        ShadowLooper.idleMainLooper();
        List<Intent> requests = startedRequests();
        assertEquals(2, requests.size());
        assertEquals(RequestService.RequestType.rfid.ordinal(), type(requests.get(0)));
        assertEquals(RequestService.RequestType.rfid.ordinal(), type(requests.get(1)));
    }

    @Test
    public void bootStartsMonitoringOnlyWhenStartUponBootIsOn() {
        // startUponBoot is unset here, so boot completion leaves monitoring off. The second
        // broadcast, sent after it is set, turns monitoring on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.settle();
        assertFalse(SettingsManager.INSTANCE.getMonitoringState());

        SettingsManager.INSTANCE.saveBooleanSetting("startUponBoot", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.settle();
        assertTrue(SettingsManager.INSTANCE.getMonitoringState());
    }
}
