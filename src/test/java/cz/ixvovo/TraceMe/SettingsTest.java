/*
 * Covers the settings screen and the PIN-guarded way into it. ActivitySettings is built through
 * its full lifecycle, preferences are clicked by key, and multi-step text dialogs are answered
 * with enter(). Each step is checked through the latest toast, the value saved in SettingsManager,
 * or the next started activity. Several flows keep one dialog across steps, so the same Dialog is
 * answered repeatedly. Main-menu items, the registration line, device admin, new account and
 * uninstall are checked by the intents they start and the state they change.
 */
package cz.ixvovo.TraceMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cz.ixvovo.TraceMe.receiver.AdminReceiver;
import cz.sherlogtrace.movistarcl.traceme.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        // The IMEI is fixed so its summary and the URLs built from it can be matched exactly.
        // gpsMode "0" gives the Power saving summary.
        app = AppHost.install();
        SettingsManager.INSTANCE.saveStringSetting("gpsMode", "0");
        SettingsManager.INSTANCE.saveStringSetting("phoneStateImei", "350000000000001");
    }

    private ActivitySettings settings() {
        // setup() runs create, start, post-create, resume and visible, so the preference screen
        // exists before any key is looked up.
        return Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    private static void click(ActivitySettings activity, String key) {
        // A click may show its dialog through the main looper, so the looper is idled before
        // latestDialog() is read.
        activity.getPreferenceScreen().findPreference(key).performClick(activity.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Types text into the showing dialog's field and presses its OK button. */
    private static void enter(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editDialogEdit)).setText(text);
        dialog.findViewById(R.id.editBtnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent nextActivity() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // and returns null once none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pinDialogGuardsSettingsAndRecoverySmsSendsThePin() {
        SettingsManager.INSTANCE.saveBooleanSetting("secureMenu", true);
        SettingsManager.INSTANCE.saveStringSetting("pin", "1234");
        SettingsManager.INSTANCE.saveStringSetting("securePhone", "+420123456789");
        ActivityMainScreen main = AppHost.launch();
        // Discards the activity started during launch, so later calls see only starts caused by
        // the test.
        nextActivity();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainSettings));
        ShadowLooper.idleMainLooper();
        Dialog pin = latestDialog();
        // An empty PIN and a wrong PIN each leave the dialog up with a toast and start nothing.
        // Only the stored PIN opens ActivitySettings.
        enter(pin, "");
        assertEquals(app.getString(R.string.enterPIN), toast());
        enter(pin, "9999");
        assertEquals(app.getString(R.string.wrongPIN), toast());
        assertEquals(null, nextActivity());
        enter(pin, "1234");
        assertEquals(ActivitySettings.class.getName(), nextActivity().getComponent().getClassName());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainSettings));
        ShadowLooper.idleMainLooper();
        // The recovery button leads to a confirmation whose OK sends an SMS to securePhone, with
        // text that includes the stored PIN.
        latestDialog().findViewById(R.id.recoverySMS).performClick();
        ShadowLooper.idleMainLooper();
        latestDialog().findViewById(R.id.editBtnOk).performClick();
        assertEquals("+420123456789", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("TraceMe My phone: your PIN is 1234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void menuExitAboutAndRegistrationLine() {
        ActivityMainScreen main = AppHost.launch();
        nextActivity();
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // onCreateOptionsMenu has to run before onPrepareOptionsMenu, which sets item visibility.
        assertTrue(menu.findItem(R.id.itemMainWeb).isVisible());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainAbout));
        assertEquals("3.3.0.5 TraceMe GPS tracking", shadowOf((AlertDialog) latestDialog()).getMessage().toString());

        // The registration line must open a VIEW intent whose URL carries the IMEI and lang=en as
        // query parameters.
        main.findViewById(R.id.registrationLayout).performClick();
        Intent registration = nextActivity();
        assertEquals(Intent.ACTION_VIEW, registration.getAction());
        assertTrue(registration.getDataString(), registration.getDataString().endsWith("registrace.aspx?imei=350000000000001&lang=en"));

        // Monitoring is switched on first, so the web item can be seen to switch it off and finish
        // the screen.
        main.findViewById(R.id.monitoringBtn).performClick();
        assertTrue(SettingsManager.INSTANCE.getMonitoringState());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainWeb));
        assertFalse(SettingsManager.INSTANCE.getMonitoringState());
        assertTrue(main.isFinishing());
    }

    @Test
    public void gpsModeListShowsItsEntryAndRestartsGps() {
        ActivitySettings activity = settings();
        ListPreference gpsMode = (ListPreference) activity.getPreferenceScreen().findPreference("gpsMode");
        // The summary shows the list entry, not the stored value: "0" reads Power saving and "2"
        // reads Intensive.
        assertEquals("Power saving", gpsMode.getSummary());
        assertEquals("350000000000001", activity.getPreferenceScreen().findPreference("phoneImei").getSummary());

        // With monitoring on, changing the mode has to restart GPS monitoring. This is checked
        // after the queued services have run.
        SettingsManager.INSTANCE.setMonitoringState(true, app);
        gpsMode.setValue("2");
        assertEquals("Intensive", gpsMode.getSummary());
        AppHost.runServices();
        assertTrue(AppHost.isRunning(ServiceGPSMonitor.class));
    }

    @Test
    public void secureMenuAsksPhoneThenNewPinTwice() {
        ActivitySettings activity = settings();
        click(activity, "secureMenu");
        Dialog dialog = latestDialog();
        // Turning secureMenu on asks for the phone first. The letter in "12a4567890" gets it
        // refused, and the dialog stays on the same step.
        enter(dialog, "12a4567890");
        assertEquals(app.getString(R.string.securePhoneError), toast());
        enter(dialog, "+420123456789");
        assertEquals("+420123456789", SettingsManager.INSTANCE.getStringSetting("securePhone"));
        // Next the new PIN is entered twice. After the mismatch the checkbox stays unchecked, and
        // the single matching 1111 that follows completes the flow, so only the repeat is asked
        // again.
        enter(dialog, "1111");
        enter(dialog, "2222");
        assertEquals(app.getString(R.string.newPINSecondTypeWrong), toast());
        assertFalse(((CheckBoxPreference) activity.getPreferenceScreen().findPreference("secureMenu")).isChecked());
        enter(dialog, "1111");
        assertTrue(SettingsManager.INSTANCE.getBooleanSetting("secureMenu"));
        assertEquals("1111", SettingsManager.INSTANCE.getStringSetting("pin"));

        // Turning it off asks for the current PIN, and only the correct one clears secureMenu.
        click(activity, "secureMenu");
        enter(latestDialog(), "0000");
        assertEquals(app.getString(R.string.wrongPIN), toast());
        enter(latestDialog(), "1111");
        assertFalse(SettingsManager.INSTANCE.getBooleanSetting("secureMenu"));
    }

    @Test
    public void pinChangeChecksOldPinLengthAndMatch() {
        SettingsManager.INSTANCE.saveStringSetting("pin", "1111");
        ActivitySettings activity = settings();
        click(activity, "pin");
        Dialog dialog = latestDialog();
        // The old PIN is checked first and a three-digit new PIN is refused as too short. After a
        // mismatched repeat, the single 5678 that follows completes the change.
        enter(dialog, "2222");
        assertEquals(app.getString(R.string.wrongPIN), toast());
        enter(dialog, "1111");
        enter(dialog, "123");
        assertEquals(app.getString(R.string.tooShortPIN), toast());
        enter(dialog, "5678");
        enter(dialog, "5679");
        assertEquals(app.getString(R.string.newPINSecondTypeWrong), toast());
        enter(dialog, "5678");
        assertEquals("5678", SettingsManager.INSTANCE.getStringSetting("pin"));
    }

    @Test
    public void phoneAndPhoneNameAreChecked() {
        ActivitySettings activity = settings();
        click(activity, "securePhone");
        Dialog dialog = latestDialog();
        // A number that is too short, and one with a trailing letter, are both refused with the
        // same toast. Only a valid number is saved.
        enter(dialog, "12345");
        assertEquals(app.getString(R.string.securePhoneError), toast());
        enter(dialog, "0042012345x");
        assertEquals(app.getString(R.string.securePhoneError), toast());
        enter(dialog, "+420123456789");
        assertEquals("+420123456789", SettingsManager.INSTANCE.getStringSetting("securePhone"));

        click(activity, "phoneName");
        // An empty name is refused. Any other text is saved as phoneName.
        enter(latestDialog(), "");
        assertEquals(app.getString(R.string.enterPhoneName), toast());
        enter(latestDialog(), "Karel");
        assertEquals("Karel", SettingsManager.INSTANCE.getStringSetting("phoneName"));
    }

    @Test
    public void sosSmsAsksForThePhone() {
        ActivitySettings activity = settings();
        // Turning sosSms on asks for a phone, which is saved as securePhone, and sosSms is set
        // along with it.
        click(activity, "sosSms");
        enter(latestDialog(), "+420987654321");
        assertEquals("+420987654321", SettingsManager.INSTANCE.getStringSetting("securePhone"));
        assertTrue(SettingsManager.INSTANCE.getBooleanSetting("sosSms"));
    }

    @Test
    public void turningDisableMonitoringOffStartsMonitoring() {
        SettingsManager.INSTANCE.saveBooleanSetting("disableMonitoring", true);
        ActivitySettings activity = settings();
        // The click turns disableMonitoring off, and that change starts monitoring.
        click(activity, "disableMonitoring");
        assertTrue(SettingsManager.INSTANCE.getMonitoringState());
    }

    @Test
    public void deviceAdminOnOffNewAccountAndUninstall() {
        ActivitySettings activity = settings();
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // With no active admin, the click asks the system to add AdminReceiver as device admin.
        click(activity, "admin");
        Intent request = nextActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the admin is active, the same click removes it and resets the title to adminTitle.
        shadowOf(policy).setActiveAdmin(admin);
        click(activity, "admin");
        assertFalse(policy.isAdminActive(admin));
        assertEquals(app.getString(R.string.adminTitle), activity.getPreferenceScreen().findPreference("admin").getTitle());

        click(activity, "newAccount");
        // The new-account page is opened with the IMEI as a query parameter.
        assertTrue(nextActivity().getDataString().contains("imei=350000000000001"));

        // The admin is made active again so the uninstall click can be seen to remove it and then
        // start ACTION_DELETE for the app's own package.
        shadowOf(policy).setActiveAdmin(admin);
        click(activity, "unintall");
        assertFalse(policy.isAdminActive(admin));
        Intent uninstall = nextActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }
}
