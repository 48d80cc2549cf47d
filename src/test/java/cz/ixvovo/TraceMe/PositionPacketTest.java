/*
 * Checks what RequestService sends to the tracking server and what GpsDataStore keeps. A
 * ServerSocket on local port 5050 accepts the app's connection and reads fixed 64-byte packets,
 * whose fields are decoded with int32 or by hand and compared one by one. Requests are started
 * directly as RequestService intents carrying a REQUEST ordinal and run through
 * AppHost.runServices(). Sent and queued counts are then read from GpsDataStore, which keeps the
 * packets while no server is reachable. JSON date parsing and the queue's sent, resend and
 * age-based delete operations are covered too.
 */
package cz.ixvovo.TraceMe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import cz.ixvovo.TraceMe.connection.ConnectionManager;
import cz.ixvovo.TraceMe.geo.CellInfo;
import cz.ixvovo.TraceMe.provider.GpsDataStore;

@RunWith(RobolectricTestRunner.class)
public class PositionPacketTest {
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
        SettingsManager.INSTANCE.saveStringSetting("phoneStateImei", "350000000000001");
        SettingsManager.INSTANCE.saveStringSetting("gpsMode", "1");
    }

    private static ServerSocket trackingServer() throws IOException {
        // The socket is bound before the request starts, so the app's connection finds a listener.
        // The 10 s timeout makes accept throw instead of blocking forever when nothing connects.
        ServerSocket server = new ServerSocket(5050);
        server.setSoTimeout(10000);
        return server;
    }

    private static byte[][] receive(ServerSocket server, int count) throws IOException {
        // All packets are read from the one accepted connection. readFully blocks until all 64
        // bytes of each packet arrive and throws EOFException if the stream ends first.
        byte[][] packets = new byte[count][64];
        try (Socket socket = server.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
            for (byte[] packet : packets) {
                in.readFully(packet);
            }
        }
        return packets;
    }

    private static int int32(byte[] packet, int from) {
        // Reads four bytes big-endian. The & 0xFF keeps negative bytes from sign-extending. For
        // example, bytes 0, 0, 0x0C, 0xE9 give 12 × 256 + 233 = 3305.
        return ((packet[from] & 0xFF) << 24) | ((packet[from + 1] & 0xFF) << 16) | ((packet[from + 2] & 0xFF) << 8) | (packet[from + 3] & 0xFF);
    }

    private void request(RequestService.RequestType type, Intent extras) {
        // setClass targets RequestService, and REQUEST carries the ordinal of the wanted type. The
        // extras may otherwise be empty.
        app.startService(extras.setClass(app, RequestService.class).putExtra("REQUEST", type.ordinal()));
        AppHost.runServices();
    }

    @Test
    public void locationRequestArrivesAtServerWithItsFields() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(50.0875);
        fix.setLongitude(14.4213);
        fix.setAltitude(250);
        fix.setSpeed(3);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        try (ServerSocket server = trackingServer()) {
            request(RequestService.RequestType.location, new Intent().putExtra("LOCATION", fix).putExtra("SHOW", true));
            byte[] packet = receive(server, 1)[0];

            assertEquals(2, packet[0]);
            assertEquals(350000000, int32(packet, 1));
            assertEquals(1, int32(packet, 23));
            // Latitude is scaled by Integer.MAX_VALUE / 180 and longitude by Integer.MAX_VALUE /
            // 360, then truncated, so 50.0875 gives about 597.6 million.
            assertEquals((int) (Integer.MAX_VALUE * 50.0875 / 180), int32(packet, 15));
            assertEquals((int) (Integer.MAX_VALUE * 14.4213 / 360), int32(packet, 19));
            // Bytes 38–39 are read high byte first, while the 600 at bytes 9–10 is read low byte
            // first.
            assertEquals(250, ((packet[38] & 0xFF) << 8) | (packet[39] & 0xFF));
            assertEquals(600, (packet[9] & 0xFF) | ((packet[10] & 0xFF) << 8));
            assertEquals(80, packet[7]);
            assertEquals("S101080010", new String(packet, 48, 10));
            assertEquals(3305, int32(packet, 34));
            assertEquals(0, int32(packet, 58));
        }
        // The sent total changes only after the packet has gone out, so it is polled instead of
        // read at once.
        AppHost.waitFor(() -> GpsDataStore.getTotalSent() == 1);
        assertEquals(0, GpsDataStore.getQueueCount());
        assertEquals("50.0875", String.valueOf(SettingsManager.INSTANCE.getLatitude()));
    }

    @Test
    public void jsonDateDropsEitherOffset() {
        // Parsing keeps only the milliseconds of /Date(ms±hhmm)/, so both offsets give
        // 1500000000000.
        assertEquals(1500000000000L, JsonHttpUtil.fromJson("\"/Date(1500000000000+0100)/\"", Date.class).getTime());
        assertEquals(1500000000000L, JsonHttpUtil.fromJson("\"/Date(1500000000000-0300)/\"", Date.class).getTime());
    }

    @Test
    public void cellRequestSendsTheGFrame() throws Exception {
        try (ServerSocket server = trackingServer()) {
            // Only bytes 48 to 57 are compared, as one run of ten bytes.
            request(RequestService.RequestType.cellRfid, new Intent().putExtra("CELL_INFO", new CellInfo(230, 1, 4660, 9000, 20)));
            byte[] packet = receive(server, 1)[0];
            assertArrayEquals(new byte[]{'G', (byte) 0x9C, (byte) 0xE0, (byte) 0x81, (byte) 0xA4, (byte) 0xB4, (byte) 0xC6, (byte) 0xA8, (byte) 0xA9, 0},
                    Arrays.copyOfRange(packet, 48, 58));
        }
    }

    @Test
    public void packetsStayQueuedUntilTheServerIsUpAndOldRowsAreDropped() throws Exception {
        // An unsent row eleven days old is queued before anything is sent.
        GregorianCalendar elevenDaysAgo = new GregorianCalendar();
        elevenDaysAgo.add(GregorianCalendar.DAY_OF_YEAR, -11);
        GpsDataStore.saveToBackup(new byte[64], false, elevenDaysAgo);

        // No listener is bound yet, so the rfid request cannot connect. Once the state is Offline,
        // the queue holds the old row plus the rfid packet.
        request(RequestService.RequestType.rfid, new Intent());
        AppHost.waitFor(() -> isOffline());
        assertEquals(2, GpsDataStore.getQueueCount());

        try (ServerSocket server = trackingServer()) {
            request(RequestService.RequestType.batteryLow, new Intent());
            // With the server up, exactly two packets arrive. A sent total of 2 and an empty queue
            // then show that the eleven-day-old row was removed rather than sent.
            byte[][] packets = receive(server, 2);
            assertEquals('S', packets[0][48]);
            assertEquals("P000000000", new String(packets[1], 48, 10));
        }
        AppHost.waitFor(() -> GpsDataStore.getTotalSent() == 2);
        assertEquals(0, GpsDataStore.getQueueCount());
    }

    /**
     * Reads ConnectionManager's shared state field directly. waitFor uses it to detect that the
     * failed send attempt has ended.
     */
    private static boolean isOffline() {
        return ConnectionManager.INSTANCE.state == ConnectionManager.ConnectionState.Offline;
    }

    @Test
    public void queueCountsResendAndDeleteOlderThan() {
        for (int day = 1; day <= 3; day++) {
            // Each one-byte row is dated on one of three consecutive days, so its data byte
            // identifies it.
            GpsDataStore.saveToBackup(new byte[]{(byte) day}, false, new GregorianCalendar(2026, 0, day));
        }
        long day1 = new GregorianCalendar(2026, 0, 1).getTimeInMillis();
        // After this call the first day's row counts as sent: total 1, queue 2.
        GpsDataStore.updateSent(true, day1);
        assertEquals(1, GpsDataStore.getTotalSent());
        assertEquals(2, GpsDataStore.getQueueCount());

        Cursor queue = GpsDataStore.getQueue();
        // The queue's first row is the second day's, so unsent rows come back oldest first, with
        // the packet_time they were saved with.
        queue.moveToFirst();
        assertEquals(2, queue.getBlob(queue.getColumnIndex("data"))[0]);
        assertEquals(new GregorianCalendar(2026, 0, 2).getTimeInMillis(), queue.getLong(queue.getColumnIndex("packet_time")));
        queue.close();

        // resendAll makes every row unsent again: queue 3, sent 0.
        GpsDataStore.resendAll();
        assertEquals(3, GpsDataStore.getQueueCount());
        assertEquals(0, GpsDataStore.getTotalSent());

        // Only the first day's row is removed. The row stamped exactly at the cut-off stays,
        // leaving 2.
        GpsDataStore.deleteOlderThan(new GregorianCalendar(2026, 0, 2).getTimeInMillis());
        assertEquals(2, GpsDataStore.getQueueCount());
    }
}
