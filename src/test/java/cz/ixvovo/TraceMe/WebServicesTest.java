package cz.ixvovo.TraceMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cz.ixvovo.TraceMe.geo.NtpClient;
import cz.ixvovo.TraceMe.receiver.LogReceiver;
import cz.sherlogtrace.movistarcl.traceme.R;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    private Application app;
    private HttpServer server;
    /** Each request the local server got: method, path and body. */
    private final List<String> requests = new ArrayList<>();
    /** The answers still to give, by the last part of the path. */
    private final Map<String, Deque<String>> answers = new HashMap<>();
    private DatagramSocket ntpSocket;
    /**
     * Volatile because the test thread sets it while the answerNtp thread reads it for every
     * reply.
     */
    private volatile long ntpOffsetMs;

    @Before
    public void setUp() throws IOException {
        app = AppHost.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        // Runs on the server's thread. The recorded line is "METHOD URI body", where the URI keeps
        // its query string, as the ZjistiNazevAPK?instanceId=7 check needs.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String answer;
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                // Picks the queue by the last path segment: "/TraceMe/verze.asmx/ZjistiVerziAPK"
                // gives ZjistiVerziAPK, and "/TraceMe/download/TraceMe_84.apk" gives
                // TraceMe_84.apk.
                Deque<String> queue = answers.get(path.substring(path.lastIndexOf('/') + 1));
                answer = queue == null ? null : queue.poll();
            }
            // An endpoint with no queue and one whose queue is used up both get 404.
            // failedDownloadToastsError relies on this for missing.apk.
            if (answer == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // The socket is bound before the thread starts, so answerNtp never reads a null socket.
        ntpSocket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        new Thread(this::answerNtp).start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ntpSocket.close();
    }

    /**
     * Replaces any earlier queue for the endpoint. The bodies are given out in order, one per
     * request, and then 404 follows.
     */
    private void answer(String endpoint, String... bodies) {
        synchronized (requests) {
            answers.put(endpoint, new ArrayDeque<>(Arrays.asList(bodies)));
        }
    }

    private int requestCount() {
        synchronized (requests) {
            return requests.size();
        }
    }

    @Test
    public void deviceIdIsAskedAgainUntilTheServiceGivesIt() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("351234567890123");
        // The first answer has Status 1 and an empty ServerID, the second Status 0 with the ID.
        // The test checks that the first leaves phoneStateImei empty and the second stores it.
        answer("JsVratServeroveID", "{\"d\":{\"Status\":1,\"ServerID\":\"\"}}", "{\"d\":{\"Status\":0,\"ServerID\":\"350000000000042\"}}");

        SettingsManager.INSTANCE.initDeviceId();
        AppHost.waitFor(() -> requestCount() == 1);
        assertEquals("", SettingsManager.INSTANCE.getStringSetting("phoneStateImei"));
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /TraceMe/JsVratServeroveID"));
        assertTrue(requests.get(0), requests.get(0).contains("\"heslo\":\"TraceMeApID\""));
        assertTrue(requests.get(0), requests.get(0).contains("\"zarizeni_id\":\"351234567890123\""));

        SettingsManager.INSTANCE.initDeviceId();
        AppHost.waitFor(() -> SettingsManager.INSTANCE.getStringSetting("phoneStateImei").equals("350000000000042"));
        SettingsManager.INSTANCE.initDeviceId();
        // No event marks a request that never comes, so the test sleeps and then checks that a
        // third initDeviceId, run with the ID already stored, sent nothing.
        Thread.sleep(300);
        assertEquals(2, requestCount());
    }

    @Test
    public void versionAbove83LeadsToApkNameAndDialog() throws Exception {
        // 84 is above 83, so the app must go on and ask for the APK name and then show the
        // newVersion dialog.
        answer("ZjistiVerziAPK", "<int>84</int>");
        answer("ZjistiNazevAPK", "<string>TraceMe_84.apk</string>");
        AppHost.launch();
        AppHost.waitFor(() -> app.getString(R.string.newVersion).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("GET /TraceMe/verze.asmx/ZjistiNazevAPK?instanceId=7"));
    }

    @Test
    public void version83AsksNoApkName() throws Exception {
        answer("ZjistiVerziAPK", "<int>83</int>");
        AppHost.launch();
        // Waits until the version answer has been taken, then sleeps and settles so that a
        // follow-up request, if there were one, would have arrived by the loop below.
        AppHost.waitFor(() -> answers.get("ZjistiVerziAPK").isEmpty());
        Thread.sleep(300);
        AppHost.settle();
        for (String request : requests) {
            assertFalse(request, request.contains("ZjistiNazevAPK"));
        }
    }

    @Test
    public void downloadIsStoredAndAnUnsignedArchiveIsRefused() throws Exception {
        ActivityMainScreen main = AppHost.launch();
        ShadowToast.reset();
        // The "APK" is plain text. It must be saved as download/TraceMe.apk, yet it must lead to
        // exactly one errorDownload toast and no started installer activity.
        answer("TraceMe_84.apk", "APK bytes");
        main.startDownload("TraceMe_84.apk");
        AppHost.runServices();
        assertTrue(requests.toString(), requests.contains("GET /TraceMe/download/TraceMe_84.apk "));
        File apk = new File(Environment.getExternalStorageDirectory(), "download/TraceMe.apk");
        assertEquals("APK bytes", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertEquals(app.getString(R.string.errorDownload), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadToastsError() {
        ActivityMainScreen main = AppHost.launch();
        ShadowToast.reset();
        // No answer is queued for missing.apk, so the server gives 404.
        main.startDownload("missing.apk");
        AppHost.runServices();
        assertEquals(app.getString(R.string.errorDownload), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Answers every NTP request on UDP 123 with this machine's clock shifted by ntpOffsetMs, so no
     * time request that a launch queues holds the app's AsyncTasks for its 10 s timeout.
     */
    private void answerNtp() {
        // 48 bytes is the NTP packet size. One buffer is reused for every request.
        byte[] buffer = new byte[48];
        DatagramPacket request = new DatagramPacket(buffer, 48);
        try {
            while (true) {
                ntpSocket.receive(request);
                byte[] reply = new byte[48];
                // Version 3 and mode 4 (server), as in NtpServer.
                reply[0] = 0x1C;
                // Copies the client's transmit time (bytes 40 to 47) into the originate field (24
                // to 31), so the client can match the reply to its request.
                System.arraycopy(buffer, 40, reply, 24, 8);
                // 2208988800 is the number of seconds from 1900 to 1970, the NTP epoch shift. The
                // fraction bytes stay zero, so times are cut to whole seconds.
                long seconds = (System.currentTimeMillis() + ntpOffsetMs) / 1000 + 2208988800L;
                for (int at : new int[]{32, 40}) {
                    for (int i = 0; i < 4; i++) {
                        // Writes the seconds big-endian into both the receive field (32) and the
                        // transmit field (40). For i = 0 the shift is 24, which gives the top
                        // byte.
                        reply[at + i] = (byte) (seconds >> (24 - 8 * i));
                    }
                }
                ntpSocket.send(new DatagramPacket(reply, 48, request.getAddress(), request.getPort()));
            }
        } catch (IOException e) {
            // tearDown closed the socket
        }
    }

    @Test
    public void ntpClientReadsTheServersTime() throws Exception {
        ntpOffsetMs = TimeUnit.HOURS.toMillis(1);
        NtpClient client = new NtpClient();
        assertTrue(client.requestTime("127.0.0.1", 5000));
        // The 3000 ms delta covers the cut to whole seconds and the round trip.
        assertEquals(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), client.getNtpTime(), 3000);
    }

    @Test
    public void timeOffsetIsStoredOnlyPastThirtyMinutes() throws Exception {
        ntpOffsetMs = TimeUnit.MINUTES.toMillis(45);
        // 1 is stored first as a marker, so the waits can tell when the app has written a new
        // offset.
        SettingsManager.INSTANCE.saveLongPref("time_offset", 1, app);
        NtpSync.INSTANCE.syncTime(app);
        // A time request left from an earlier launch may store 0 first.
        AppHost.waitFor(() -> NtpSync.INSTANCE.getTimeOffset(app) < 0);
        // The server runs 45 minutes ahead, and the stored offset is its negative, within 3 s.
        assertEquals(-TimeUnit.MINUTES.toMillis(45), NtpSync.INSTANCE.getTimeOffset(app), 3000);

        ntpOffsetMs = TimeUnit.MINUTES.toMillis(10);
        SettingsManager.INSTANCE.saveLongPref("time_offset", 1, app);
        // The "ntp_delay" broadcast makes the app sync again. A 10-minute difference is not past
        // 30 minutes, so 0 is stored.
        app.sendBroadcast(new Intent("ntp_delay"));
        AppHost.waitFor(() -> NtpSync.INSTANCE.getTimeOffset(app) != 1);
        assertEquals(0, NtpSync.INSTANCE.getTimeOffset(app));
    }

    @Test
    public void dailyAlarmZipsTheLogAndDropsWeekOldLogs() throws Exception {
        SettingsManager.INSTANCE.saveBooleanSetting("allowLog", true);
        // allowLog is on, so the line reaches TRACE_LOGGER/log.txt, as the check below reads.
        ServiceGPSMonitor.logger.write(cz.ixvovo.TraceMe.View.FileLogger.LogLevel.INFO, "logged line");
        File dir = new File(Environment.getExternalStorageDirectory(), "TRACE_LOGGER");
        File old = new File(dir, "log_01_01_2026.zip");
        try (FileWriter writer = new FileWriter(old)) {
            writer.write("old");
        }
        // A zip dated eight days back plays the week-old log that the alarm must delete.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        assertTrue(new String(Files.readAllBytes(new File(dir, "log.txt").toPath())).contains("INFO logged line"));

        new LogReceiver().scheduleDaily(app);
        // After 23 hours the daily alarm has not fired, and log.txt must still exist. One more
        // hour fires it.
        AppHost.jump(TimeUnit.HOURS.toMillis(23));
        assertTrue(new File(dir, "log.txt").exists());
        AppHost.jump(TimeUnit.HOURS.toMillis(1));

        assertFalse(new File(dir, "log.txt").exists());
        assertFalse(old.exists());
        // Afterwards the directory holds only the new zip: log.txt has been zipped and removed,
        // and the old zip is gone.
        String[] zips = dir.list();
        assertEquals(1, zips.length);
        assertTrue(zips[0], zips[0].matches("log_\\d\\d_\\d\\d_\\d{4}\\.zip"));
    }

    @Test
    public void crashReportIsPostedAsForm() throws Exception {
        // baseUrl is static, so it is set through reflection on a null instance to point the
        // sender at the local server.
        Field baseUrl = CrashReportSender.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(null, "http://127.0.0.1:8090/api/2/apps/");
        answer("crashes", "ok");
        CrashReportData report = new CrashReportData();
        report.put(ReportField.PACKAGE_NAME, app.getPackageName());
        report.put(ReportField.INSTALLATION_ID, "install-1");
        report.put(ReportField.USER_EMAIL, "user@example.com");
        report.put(ReportField.USER_COMMENT, "pressed SOS");
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");

        new CrashReportSender().send(report);

        // The body is form-encoded, so the whole record is decoded before matching. raw starts
        // with the Package line, and userID, contact and description come from INSTALLATION_ID,
        // USER_EMAIL and USER_COMMENT.
        String request = URLDecoder.decode(requests.get(requests.size() - 1), "UTF-8");
        assertTrue(request, request.startsWith("POST /api/2/apps/traceme/crashes "));
        assertTrue(request, request.contains("raw=Package: cz.sherlogtrace.movistarcl.traceme\n"));
        assertTrue(request, request.contains("java.lang.IllegalStateException: boom&userID=install-1&contact=user@example.com&description=pressed SOS"));
    }
}
