/*
 * Robolectric tests of the SOS path, where a click on the SOS button, on the widget or in
 * ActivitySosDialog opens a countdown, and its end sends an SMS to the stored secure phone and
 * starts a service. setUp stores the settings the message is built from and clears the shadow SMS
 * manager, so each test reads only what it caused itself. waitSeconds moves the main looper's
 * clock in whole seconds. startedServices both reads and consumes the queue of started services,
 * so a bare call discards everything started so far.
 */
package cz.ixvovo.TraceMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.TimeUnit;

import cz.ixvovo.TraceMe.geo.SmsSender;
import cz.sherlogtrace.movistarcl.traceme.R;

@RunWith(RobolectricTestRunner.class)
public class SosTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The asserts below depend on these values: the destination must equal securePhone, and
        // the text must start with "SOS from " followed by phoneName.
        SettingsManager.INSTANCE.saveBooleanSetting("sosSms", true);
        SettingsManager.INSTANCE.saveStringSetting("securePhone", "+420123456789");
        SettingsManager.INSTANCE.saveStringSetting("phoneName", "Karel");
        // After this, a null last message means that this test sent nothing.
        sms().clearLastSentTextMessageParams();
    }

    /**
     * The shadow records the last text handed to the default SmsManager rather than sending it,
     * and the tests read that record.
     */
    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** Shows what a click started (the countdown dialog), then waits. */
    private static void waitSeconds(int seconds) {
        // The first idle runs what is due at once, such as the countdown dialog. The second moves
        // the clock and runs what falls due. The calls add up: waitSeconds(4) then waitSeconds(1)
        // makes 5 s, and the first test expects the SMS only after the second call.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The class names of the services started since the last call. */
    private String startedServices() {
        StringBuilder names = new StringBuilder();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop empties the queue. An
        // intent without a REQUEST extra is written as -1, as ServiceSOSLocation is.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each entry is "class:request " with a trailing space, and the asserts compare the
            // whole string exactly.
            names.append(intent.getComponent().getClassName()).append(':').append(intent.getIntExtra("REQUEST", -1)).append(' ');
        }
        return names.toString();
    }

    @Test
    public void countdownWhileMonitoringSendsSmsWithPositionAndSosRequest() {
        ActivityMainScreen activity = AppHost.launch();
        // Monitoring is on and a fix is given before the click, so the SMS can carry the position.
        activity.findViewById(R.id.monitoringBtn).performClick();
        AppHost.giveFix(50.0875, 14.4213, 250, 0, 5);
        activity.findViewById(R.id.sosBtn).performClick();
        waitSeconds(4);
        assertNull(sms().getLastSentTextMessageParams());
        // Drops the services started by launch, monitoring and the click, so the assert below sees
        // only what the end of the countdown started.
        startedServices();

        waitSeconds(1);
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals("+420123456789", sent.getDestinationAddress());
        assertTrue(sent.getText(), sent.getText().startsWith("SOS from Karel at "));
        assertTrue(sent.getText(), sent.getText().endsWith("Position: 50.087500, 14.421300"));
        assertEquals(RequestService.class.getName() + ":" + RequestService.RequestType.sos.ordinal() + " ", startedServices());
    }

    @Test
    public void countdownWithoutMonitoringStartsSosLocationWhichSendsSosWithFix() {
        ActivityMainScreen activity = AppHost.launch();
        // Without monitoring there is no fix, so the SMS says the position is unknown and
        // ServiceSOSLocation is started with no REQUEST extra.
        activity.findViewById(R.id.sosBtn).performClick();
        waitSeconds(6);
        assertEquals(ServiceSOSLocation.class.getName() + ":-1 ", startedServices());
        assertTrue(sms().getLastSentTextMessageParams().getText().endsWith("Position unknown."));

        // Robolectric records started services without running them, so the service is created by
        // hand. Its simulated fix must then start the SOS request and store LAST_LOCATION.
        Robolectric.buildService(ServiceSOSLocation.class).create();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(AppHost.fix(50.0875, 14.4213, 250, 0, 5));
        ShadowLooper.idleMainLooper();
        assertEquals(RequestService.class.getName() + ":" + RequestService.RequestType.sos.ordinal() + " ", startedServices());
        assertTrue(SettingsManager.INSTANCE.getStringSetting("LAST_LOCATION").contains("50.0875"));
    }

    @Test
    public void cancelOrBackSendsNothing() {
        ActivityMainScreen activity = AppHost.launch();
        activity.findViewById(R.id.sosBtn).performClick();
        waitSeconds(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Ten seconds is well past the countdown, so a missing SMS shows that the cancel stopped
        // it.
        waitSeconds(10);
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("", startedServices());

        SettingsManager.INSTANCE.saveBooleanSetting("showSos", true);
        // Repeats the check through ActivitySosDialog, this time dismissed with back instead of
        // the negative button.
        Robolectric.buildActivity(ActivitySosDialog.class).setup();
        waitSeconds(2);
        ShadowDialog.getLatestDialog().onBackPressed();
        waitSeconds(10);
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("", startedServices());
    }

    @Test
    public void recreatedScreenSendsOneSos() {
        AppHost.install();
        ActivityController<ActivityMainScreen> controller = Robolectric.buildActivity(ActivityMainScreen.class).setup();
        controller.get().findViewById(R.id.sosBtn).performClick();
        waitSeconds(2);
        // recreate destroys and rebuilds the activity in the middle of the countdown. The queue is
        // emptied right after it, so exactly one ServiceSOSLocation must come from the end of the
        // countdown, not one per activity instance.
        controller.recreate();
        startedServices();
        waitSeconds(10);
        assertEquals(ServiceSOSLocation.class.getName() + ":-1 ", startedServices());
    }

    @Test
    public void withGpsOffTheMainScreenAsksToTurnItOn() {
        ActivityMainScreen activity = AppHost.launch();
        // GPS is turned off after launch, so it is the click, with no waiting, that must show the
        // turnOnGPS message.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.sosBtn).performClick();
        assertEquals(app.getString(R.string.turnOnGPS), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void widgetOpensCountdownThatFinishesItsActivity() {
        AppHost.install();
        SettingsManager.INSTANCE.saveBooleanSetting("showSos", true);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(SosWidgetProvider.class, R.layout.sos_widget);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        widget.findViewById(R.id.sosBtn).performClick();
        // The activity the widget click started is read back, and that same intent builds the
        // dialog activity below, so it runs as the widget opened it.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySosDialog.class.getName(), opened.getComponent().getClassName());

        ActivityController<ActivitySosDialog> controller = Robolectric.buildActivity(ActivitySosDialog.class, opened).setup();
        waitSeconds(6);
        assertTrue(sms().getLastSentTextMessageParams().getText().startsWith("SOS from Karel"));
        // Once its countdown has sent the SMS, the dialog activity must finish itself.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sameSmsWithinThreeSecondsGoesOnce() {
        SmsSender.sendAlert(app, "text", true, null, true);
        sms().clearLastSentTextMessageParams();
        // The same text sent again at once is dropped.
        SmsSender.sendAlert(app, "text", true, null, true);
        assertNull(sms().getLastSentTextMessageParams());

        // A different text goes out straight away.
        SmsSender.sendAlert(app, "other", true, null, true);
        assertEquals("other", sms().getLastSentTextMessageParams().getText());

        sms().clearLastSentTextMessageParams();
        // Setting LAST_TIME 3000 ms back puts the last send just outside the window, so the same
        // text "other" is sent again.
        SettingsManager.INSTANCE.saveLongPref("LAST_TIME", System.currentTimeMillis() - 3000, app);
        SmsSender.sendAlert(app, "other", true, null, true);
        assertEquals("other", sms().getLastSentTextMessageParams().getText());
        assertFalse(sms().getLastSentTextMessageParams().getDestinationAddress().isEmpty());
    }
}
