/*
 * Drives the app's lifecycle from one test method. main turns the command-line flags into system
 * properties and runs start under JUnit; start stores the prefs, launches, clicks and feeds fixes,
 * and then prints what the app shows. Time moves only through jump, which idles the main looper,
 * fires due alarms and calls settle. settle idles the background loopers and calls runServices,
 * which creates, restarts and destroys services the way the system would. runningServices and
 * advancedMs are static state shared by these helpers, and install resets them.
 */
package cz.ixvovo.TraceMe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cz.ixvovo.TraceMe.connection.ConnectionManager;

/**
 * The start: plays the Android system's part for TraceMe under Robolectric. It installs the app
 * (permissions, a battery, GPS on), launches ActivityMainScreen as the launcher does, runs the
 * services the app starts, fires due alarms, advances the clock and gives the GPS provider fixes.
 * Then it prints the main screen and any dialog showing and saves a screenshot under target/.
 *
 * mvn -q test-compile exec:exec@start -Dargs="[--agree] [--update] [--monitoring] [--sos] [--seconds N] [--fixes FILE] [--pref key=value]..."
 * --pref stores a setting before the start, as the user would have set it in Settings.
 * A fixes file has one fix a line: seconds from start, lat, lon[, altitude, speed, accuracy].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * One controller per service class, as Android keeps one instance per service. An entry lives
     * from the first start until a stop or stopSelf is seen.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> runningServices = new HashMap<>();
    /** How far the device's clock runs ahead of the wall time that the app reads. */
    private static long advancedMs;

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // Every argument is taken as a flag with its two leading dashes cut off, e.g.
            // --seconds gives seconds.
            String name = args[i].substring(2);
            if (name.equals("pref")) {
                // Splits at the first '=' only, so a value may itself contain '='. A pair without
                // '=' throws.
                String[] pref = args[++i].split("=", 2);
                System.setProperty("apphost.pref." + pref[0], pref[1]);
                continue;
            }
            // Only seconds and fixes consume the next argument; any other flag is stored as
            // "true". E.g. --seconds 30 --sos gives apphost.seconds=30 and apphost.sos=true.
            boolean hasValue = name.equals("seconds") || name.equals("fixes");
            System.setProperty("apphost." + name, hasValue ? args[++i] : "true");
        }
        // Runs start in this same JVM, so the test reads the properties just set.
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Installs the app on a device as a phone would have it: permissions granted, a battery, GPS on. */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Grants every permission the manifest requests, so the app's permission checks pass.
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        setBattery(app, 80);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Creates the download folder under the emulated external storage before the app starts.
        new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
        // A new process: no connection is left from an earlier run.
        ConnectionManager.INSTANCE.disconnect();
        // Static state would otherwise carry over from an earlier test in the same JVM.
        PositionSender.sendDepth = 0;
        runningServices.clear();
        advancedMs = 0;
        return app;
    }

    public static void setBattery(Context context, int level) {
        // Sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED returns it at once. Level
        // 80 with scale 100 reads as 80 %.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Runs every service that the app started or stopped, until none is left, and idles the main looper. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // At most 100 rounds, which bounds services that keep starting each other. Each round
        // handles one started intent.
        for (int round = 0; round < 100; round++) {
            // Idling first runs pending main-looper work, which may start or stop more services.
            ShadowLooper.idleMainLooper();
            Intent stopped;
            // Services stopped with stopService are destroyed first, so a start that follows in
            // the same round builds a fresh instance.
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                destroyService(stopped.getComponent().getClassName());
            }
            // Iterates over a copy, because destroyService removes entries from the map.
            for (ServiceController<? extends Service> controller : new ArrayList<>(runningServices.values())) {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    destroyService(controller.get().getClass().getName());
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                // An IntentService gets a fresh instance per intent, which is handled and
                // destroyed at once, so it never enters runningServices.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, started).create().handleIntent().destroy();
                } else if (runningServices.containsKey(type)) {
                    // A running service gets only onStartCommand with the new intent, and the
                    // round number serves as startId.
                    runningServices.get(type).withIntent(started).startCommand(0, round);
                } else {
                    runningServices.put(type, Robolectric.buildService(type, started).create().startCommand(0, round));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void destroyService(String className) {
        // Matches by class name because the stop intent carries only the component name. destroy
        // runs the service's onDestroy.
        for (Class<?> type : new ArrayList<>(runningServices.keySet())) {
            if (type.getName().equals(className)) {
                runningServices.remove(type).destroy();
            }
        }
    }

    public static boolean isRunning(Class<? extends Service> type) {
        // True only for services started through runServices and not yet destroyed.
        return runningServices.containsKey(type);
    }

    /** Lets the background loopers and the main looper work, then runs the started services. */
    public static void settle() {
        // Three passes let work that a background looper hands to a service run, and then the work
        // that the service posts back. Longer chains of hand-offs need another settle.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is left to runServices, and the loopers of dead threads are
                // skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException e) {
                        // the looper quit meanwhile
                    }
                }
            }
            runServices();
        }
    }

    /** Advances the clock second by second, running what falls due. */
    public static void advance(int seconds) {
        // One-second steps fire alarms and delayed tasks close to their due second, with settling
        // in between. E.g. advance(3) makes three jump(1000) calls.
        for (int i = 0; i < seconds; i++) {
            jump(1000);
        }
    }

    /** Advances the clock at once, then fires the alarms that fell due and runs what they start. */
    public static void jump(long millis) {
        // Runs every main-looper task due within millis and moves the looper clock, and
        // SystemClock with it, forward.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        advancedMs += millis;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Iterates over a copy, since a fired alarm's receiver may schedule or cancel alarms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            // Wall-clock alarms are compared with real time plus advancedMs, elapsed alarms with
            // SystemClock. E.g. once advancedMs reaches 5000, an RTC alarm due 3 s after the
            // current real time fires.
            long now = wallClock ? System.currentTimeMillis() + advancedMs : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
            }
        }
        // settle runs the services that the receivers started and anything those post to
        // background loopers.
        settle();
    }

    /** Waits in real time, up to 30 s, for work on the app's own threads (connections, AsyncTasks queued behind an NTP request). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // The condition is checked before any sleep, so a condition that is already true returns
        // at once without settling.
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Real sleeps give the app's own threads time, and settle then runs what they handed
            // back to loopers and services.
            Thread.sleep(20);
            settle();
        }
    }

    /** The device's GPS gives a fix. */
    public static void giveFix(double latitude, double longitude, double altitude, float speed, float accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        // Delivered to listeners registered with LocationManager for the GPS provider, such as
        // ServiceSOSLocation's single update.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(latitude, longitude, altitude, speed, accuracy));
        settle();
    }

    public static Location fix(double latitude, double longitude, double altitude, float speed, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        fix.setAccuracy(accuracy);
        // Both times come from the clocks at the moment of this call, so a fix built early and
        // given later looks older than it is.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The visible texts under root, the views of a horizontal row on one line. */
    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Views that aren't VISIBLE, INVISIBLE and GONE alike, are skipped along with their whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView also covers its subclasses such as Button, so button labels appear too. Other
        // leaf views add nothing.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean row = group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL;
            StringBuilder inner = new StringBuilder();
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), inner);
            }
            // A horizontal row joins its children's lines with spaces onto one line, e.g. "GPS:"
            // and "On" give "GPS: On". Other groups pass their lines through unchanged.
            text.append(row ? inner.toString().trim().replace('\n', ' ') + "\n" : inner);
        }
    }

    public static String dialogText() {
        // Only the latest dialog counts. A dismissed dialog gives an empty result, the same as no
        // dialog at all.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        return screenText(dialog.getWindow().getDecorView());
    }

    private static void pressOk(Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view. The NATIVE graphics mode set on the class makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static List<double[]> readFixes(String path) throws IOException {
        List<double[]> fixes = new ArrayList<>();
        // Without --fixes the list is empty, and no fix is given.
        if (path == null) {
            return fixes;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Fields are split on commas, spaces or both, e.g. "3, 50.08 14.42" gives 3, 50.08
                // and 14.42.
                String[] parts = line.trim().split("[,\\s]+");
                // Missing fields default to altitude 0, speed 0 and accuracy 5, and fields past
                // the sixth are ignored. So "3,50.08,14.42" is a fix at second 3 with accuracy 5.
                double[] fix = {0, 0, 0, 0, 0, 5};
                for (int i = 0; i < parts.length && i < fix.length; i++) {
                    fix[i] = Double.parseDouble(parts[i]);
                }
                fixes.add(fix);
            }
        }
        return fixes;
    }

    /** Installs the app and launches the main screen as the launcher does. */
    public static ActivityMainScreen launch() {
        install();
        // setup runs create, start, postCreate and resume and makes the activity visible, as a
        // start from the launcher does.
        ActivityMainScreen activity = Robolectric.buildActivity(ActivityMainScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("apphost.pref.")) {
                String value = System.getProperty(name);
                String key = name.substring("apphost.pref.".length());
                // Only "true" and "false" become booleans. Anything else, numbers included, is
                // stored as a string: a mode value 2 is stored as "2", the form in which
                // ServiceGPSMonitor reads its mode.
                if (value.equals("true") || value.equals("false")) {
                    SettingsManager.INSTANCE.saveBooleanSetting(key, Boolean.valueOf(value));
                } else {
                    SettingsManager.INSTANCE.saveStringSetting(key, value);
                }
            }
        }
        // The prefs are stored before launch, so the app reads them from its first screen on.
        Activity activity = launch();
        if (Boolean.getBoolean("apphost.agree")) {
            // Presses OK on the first dialog shown at launch. Without --agree, that dialog is left
            // as it is.
            pressOk(ShadowDialog.getShownDialogs().get(0));
        }
        if (Boolean.getBoolean("apphost.monitoring")) {
            activity.findViewById(cz.sherlogtrace.movistarcl.traceme.R.id.monitoringBtn).performClick();
        }
        if (Boolean.getBoolean("apphost.sos")) {
            activity.findViewById(cz.sherlogtrace.movistarcl.traceme.R.id.sosBtn).performClick();
        }
        settle();
        List<double[]> fixes = readFixes(System.getProperty("apphost.fixes"));
        int seconds = Integer.getInteger("apphost.seconds", 10);
        // Runs seconds + 1 steps, e.g. 11 for the default 10. Each step gives the fixes due at
        // that second and then advances one second.
        for (int second = 0; second <= seconds; second++) {
            for (double[] fix : fixes) {
                // A fix's second is truncated, so 2.7 is given at second 2. Fixes timed past the
                // last step are never given.
                if ((int) fix[0] == second) {
                    giveFix(fix[1], fix[2], fix[3], (float) fix[4], (float) fix[5]);
                }
            }
            advance(1);
            // Gives the app's own threads, such as the connect thread, real time between the
            // simulated seconds.
            Thread.sleep(50);
        }
        advance(1);
        if (Boolean.getBoolean("apphost.update")) {
            // Waits until more than one dialog has been shown, then presses OK on the latest one.
            waitFor(() -> ShadowDialog.getShownDialogs().size() > 1);
            pressOk(ShadowDialog.getLatestDialog());
            advance(2);
        }
        System.out.println("== Main screen ==");
        System.out.print(screenText(activity.findViewById(android.R.id.content)));
        String dialog = dialogText();
        if (!dialog.isEmpty()) {
            System.out.println("== Dialog ==");
            System.out.print(dialog);
        }
        // The last message the app sent through the default SmsManager, if there was one.
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        if (sms != null) {
            System.out.println("== Last SMS to " + sms.getDestinationAddress() + " ==\n" + sms.getText());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== Last toast ==\n" + ShadowToast.getTextOfLatestToast());
        }
        File file = new File("target/main-screen.png");
        screenshot(activity, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
