/*
 * Runs the tracker's main screen. It shows the last stored position, speed and sent/queued counts,
 * and it lets the user toggle location monitoring, start an SOS countdown, open settings (behind a
 * PIN if configured) and fetch an app update. onCreate wires the listeners, seeds default
 * preferences and checks Play Services. onResume registers a content observer on GpsDataStore and
 * a shared-preference listener, and onPause removes both together with any pending refresh, so
 * views refresh only while the screen is in the foreground. Monitoring state is read from
 * SettingsManager and changed through the LocationMonitor and ConnectionManager singletons. An
 * update runs from a version request, through the SettingsManager.RequestListener callbacks, to
 * DownloadService; its result receiver installs the APK only if the package name and signatures
 * match the installed app.
 */
package cz.ixvovo.TraceMe;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import cz.ixvovo.TraceMe.View.FileLogger.LogLevel;
import cz.ixvovo.TraceMe.connection.ConnectionManager;
import cz.ixvovo.TraceMe.provider.GpsDataStore;
import cz.ixvovo.TraceMe.receiver.AdminReceiver;
import cz.ixvovo.TraceMe.receiver.LogReceiver;
import cz.sherlogtrace.movistarcl.traceme.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityMainScreen extends FragmentActivity implements OnSharedPreferenceChangeListener, OnClickListener, OnCheckedChangeListener,
        SettingsManager.RequestListener {

    /**
     * Speed is shown with exactly one decimal. The static block forces '.' as the separator so the
     * text does not follow the device locale, e.g. 18.0 rather than 18,0.
     */
    private static final DecimalFormat speedFormat = new DecimalFormat("#0.0");
    static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        speedFormat.setDecimalFormatSymbols(symbols);
    }

    /**
     * Key under which onSaveInstanceState stores the current monitoring flag.
     */
    private final String stateKey = "state";
    private boolean conditionsEnabled;
    private boolean upgradeManual;

    private DataStoreObserver dataStoreObserver;
    /**
     * Created during construction on the main thread, so refreshRunnable and the observer's
     * delayed posts run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted by DataStoreObserver with a delay and removed in onPause, so no refresh runs while the
     * screen is paused.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateViews();
        }
    };

    /**
     * Returns true only when Play Services reports SUCCESS. For errors the user can resolve, it
     * shows Google's own dialog with request code 1. Any exception is logged and yields false.
     */
    private boolean checkPlayServices() {
        boolean result = false;
        try {
            ServiceGPSMonitor.logger.write(LogLevel.INFO,
                    "Checking Google Play Services...");

            GoogleApiAvailability gp = GoogleApiAvailability.getInstance();
            int statusCode = gp.isGooglePlayServicesAvailable(this);

            if (statusCode != ConnectionResult.SUCCESS) {

                ServiceGPSMonitor.logger.write(LogLevel.INFO,
                        "RESULT: " + statusCode);

                if (gp.isUserResolvableError(statusCode)) {
                    gp.getErrorDialog(this, statusCode,
                            1)
                            .show();
                }
            } else {
                ServiceGPSMonitor.logger.write(LogLevel.INFO, "RESULT: SUCCESS");
                result = true;
            }

        } catch (Exception e) {
            ServiceGPSMonitor.logger.write(LogLevel.ERROR, "checkPlayServices: " + e.getMessage());
        }
        return result;
    }

    /**
     * Walks the full installed-package list and stops at the first package named like the lite
     * build.
     */
    private boolean isLiteInstalled() {
        List<PackageInfo> packList = getPackageManager().getInstalledPackages(0);
        boolean found = false;
        for (int i = 0; i < packList.size(); i++) {
            PackageInfo packInfo = packList.get(i);
            if (packInfo.packageName.equals("cz.sherlogtrace.movistarpe.tracemelite")) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Only opens the system uninstall screen; the user still has to confirm, so the lite package
     * may remain installed after this returns.
     */
    private void uninstallLite() {
        Uri packageURI = Uri.parse("package:cz.sherlogtrace.movistarpe.tracemelite");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    /**
     * Shown on every start until the user accepts. OK persists "agreed" so the dialog never
     * appears again, Cancel finishes the activity, and setCancelable(false) prevents dismissing it
     * without a choice.
     */
    private void showAgreementDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean agreed = prefs.getBoolean("agreed", false);
        if (!agreed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Editor edit = prefs.edit();
                    edit.putBoolean("agreed", true);
                    edit.commit();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setMessage(R.string.startDialog).show();
        }
    }

    /**
     * The distance default is applied on every start whenever the stored value is 0 or missing,
     * e.g. absent -> 10. The firstRun block runs once, because it stores firstRun as true.
     * commit() writes synchronously before the screen continues.
     */
    private void initDefaultPreferences() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        Editor edit = pref.edit();
        int distance = pref.getInt(getString(R.string.distanceInterval), 0);

        if (distance == 0) {
            edit.putInt(getString(R.string.distanceInterval), 10);
        }
        boolean firstRun = pref.getBoolean(getString(R.string.firstRun), false);

        if (!firstRun) {
            if (isLiteInstalled() && !TraceMeApp.isLiteBuild()) {
                uninstallLite();
            }
            // gpsMode is stored as a string index that updateViews parses into
            // MonitorMode.values(). "2" selects the third enum constant in lite builds and "0" the
            // first otherwise.
            edit.putString(getString(R.string.gpsMode), TraceMeApp.isLiteBuild() ? "2" : "0");
            edit.putBoolean(getString(R.string.firstRun), true);
            edit.putBoolean(getString(R.string.disableMonitoring), true);
            edit.putBoolean(getString(R.string.notifyGPS), false);
            edit.putBoolean(getString(R.string.notifyInternet), false);
            edit.putBoolean(getString(R.string.allowLog), false);

            if (!TraceMeApp.isLiteBuild()) {
                edit.putBoolean(getString(R.string.showSos), true);
            }
        }
        edit.commit();
    }

    /**
     * Pulls every value fresh from SettingsManager and GpsDataStore on each call. Coordinates are
     * rounded to four decimals, e.g. 50.087654 * 10000 = 500876.54, which rounds to 500877 and
     * gives 50.0877. The factor 3.6 turns metres per second into km/h, e.g. 5 becomes "18.0 km/h".
     * The final setChecked fires onCheckedChanged whenever the toggle differs from the stored
     * state.
     */
    private void updateViews() {

        TextView textTotal = (TextView) findViewById(R.id.TextViewMainTotal);
        TextView textQueue = (TextView) findViewById(R.id.TextViewMainQueue);
        TextView textLongitude = (TextView) findViewById(R.id.TextViewMainLongitude);
        TextView textLatitude = (TextView) findViewById(R.id.TextViewMainLatitude);
        TextView textAltitude = (TextView) findViewById(R.id.TextViewMainAltitude);
        TextView textTime = (TextView) findViewById(R.id.TextViewMainTime);
        TextView textSpeed = (TextView) findViewById(R.id.TextViewMainSpeed);
        double value;
        value = (double) Math
                .round(SettingsManager.INSTANCE.getLatitude() * 10000) / 10000;
        textLatitude.setText(String.valueOf(value));
        value = (double) Math
                .round(SettingsManager.INSTANCE.getLongitude() * 10000) / 10000;
        textLongitude.setText(String.valueOf(value));
        value = (double) Math
                .round(SettingsManager.INSTANCE.getAltitude() * 10000) / 10000;
        textAltitude.setText(String.valueOf(value));

        textTime.setText(SettingsManager.INSTANCE.getLastTime());
        textSpeed.setText(speedFormat.format(SettingsManager.INSTANCE.getSpeed() * 3.6f) + " km/h");

        textTotal.setText(String.valueOf(GpsDataStore.getTotalSent()));
        textQueue.setText(String.valueOf(GpsDataStore.getQueueCount()));

        String gmode = SettingsManager.INSTANCE.getStringSetting(getString(R.string.gpsMode));
        // gpsMode must hold a numeric string within the enum's index range for this lookup.
        ServiceGPSMonitor.MonitorMode mode = ServiceGPSMonitor.MonitorMode.values()[Integer.valueOf(gmode)];

        switch (mode) {
            case Setrici:
                ((TextView) findViewById(R.id.mode)).setText(R.string.saveGPSMode);
                break;
            case Optimalni:
                ((TextView) findViewById(R.id.mode)).setText(R.string.optimalGPSMode);
                break;
            case Intezivni:
                ((TextView) findViewById(R.id.mode)).setText(R.string.intensiveGPSMode);
                break;
        }

        ((ToggleButton) findViewById(R.id.monitoringBtn)).setChecked(SettingsManager.INSTANCE.getMonitoringState());
    }

    /**
     * Not cancelable. Yes opens the system location-source settings and Cancel only dismisses, so
     * monitoring is not started from here either way.
     */
    private void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.turnOnGPS))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Drops any existing connection first when LocationMonitor already holds a location manager,
     * then reconnects. With GPS off, the monitor is stopped and the user is prompted; with GPS on,
     * the monitor starts and receives the inverse of the stored monitoring state.
     */
    private void startMonitoring() {

        if (LocationMonitor.INSTANCE.locationManager != null) {
            ConnectionManager.INSTANCE.disconnect();
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Log.d("startMonitoring", "********* startConnect *********");
        ConnectionManager.INSTANCE.connect(true);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationMonitor.INSTANCE.stopMonitor(this, true);
            showGpsDisabledDialog();
        }

        // The provider is queried a second time, so if GPS comes on between the two checks, the
        // monitor is both stopped and then started.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ServiceGPSMonitor.logger.write(LogLevel.INFO, "ActivityMainScreen startMonitoring");
            LocationMonitor.INSTANCE.startMonitor(this, !SettingsManager.INSTANCE.getMonitoringState());
        }
    }

    private void stopMonitoring() {
        LocationMonitor.INSTANCE.stopMonitor(this, true);
    }

    /**
     * The message combines the package version name, a " lite" suffix for lite builds and a
     * shortcut string. An underlined TextView below it opens the privacy-policy address from
     * resources in a browser.
     */
    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionCode = info.versionName;

        builder.setTitle(getString(R.string.aboutTitle));
        builder.setMessage(versionCode + (TraceMeApp.isLiteBuild() ? " lite" : "") + " " + getString(R.string.shortcut));

        TextView policyTV = new TextView(getApplicationContext());
        policyTV.setPadding(40, 0, 0, 30);
        policyTV.setPaintFlags(policyTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        policyTV.setText(getString(R.string.privacyPolicy));
        policyTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacyPolicyUrl)));
                startActivity(browserIntent);
            }
        });
        builder.setView(policyTV);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Back-cancelling the about dialog also closes any ProgressHelper dialog still showing.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ProgressHelper.dismissDialog();
            }
        });
        builder.create().show();
    }

    /**
     * Closes any progress dialog first. With the secure menu enabled, settings are reached only
     * through the PIN fragment, which is looked up by its "dialog" tag so repeated menu taps do
     * not stack several PIN dialogs.
     */
    private void openSettingsOrPin() {
        ProgressHelper.dismissDialog();
        boolean secure = SettingsManager.INSTANCE.getBooleanSetting(getString(R.string.secureMenu));
        if (secure) {
            FragmentManager manager = getSupportFragmentManager();
            Fragment frag = manager.findFragmentByTag("dialog");
            if (frag == null) {
                PinDialogFragment.newInstance(getString(R.string.enterPIN)).show(manager, "dialog");
            }
        } else {
            startActivity(new Intent(this, ActivitySettings.class));
        }

    }

    /**
     * Shows the admin info line only while AdminReceiver is an active device admin. It runs in
     * both onCreate and onResume, so returning from the system admin screen updates it.
     */
    private void updateAdminIndicator() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminReceiver = new ComponentName(this, AdminReceiver.class);
        if (devicePolicyManager.isAdminActive(adminReceiver)) {
            findViewById(R.id.adminInfoLine).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adminInfoLine).setVisibility(View.GONE);
        }
    }

    /**
     * Only a reported version above 83 leads to an APK name request; any other value ends the
     * update flow here.
     */
    @Override
    public void onVersionReceived(int version) {

        if (version > 83) {
            SettingsManager.INSTANCE.requestApkName(this);
        }

    }

    /**
     * Non-cancelable prompt. OK starts the download of the given name, and Cancel ends the update
     * flow.
     */
    @Override
    public void onApkNameReceived(final String apkName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(apkName);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setMessage(R.string.newVersion).show();
    }

    /**
     * The name travels as the "url" extra. The DownloadReceiver's Handler belongs to the calling
     * thread, so progress callbacks come back on it.
     */
    public void startDownload(String apkName) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", apkName);
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));

        startService(intent);
    }

    /**
     * Called from every onCreate, so the daily log schedule is re-registered each time the
     * activity is created.
     */
    public void startLogReceiver() {
        new LogReceiver().scheduleDaily(this);
    }

    /**
     * Shared by the settings request callbacks and the download receiver, for both download errors
     * and a rejected APK.
     */
    @Override
    public void onRequestFailed() {
        Toast.makeText(this, getString(R.string.errorDownload), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false when the archive cannot be parsed, carries no signatures, or declares a
     * different package name. Otherwise it compares the installed signatures with the archive's
     * element by element, so count and order must match too.
     */
    private boolean hasOwnPackageAndSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Receives DownloadService results on the Handler passed to startDownload.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // 8344: prubeh stahovani, 8345: chyba stahovani
            if (resultCode == 8344) {
                // Progress arrives repeatedly under result code 8344; only the value 100 triggers
                // verification and install.
                int progress = resultData.getInt("progress");
                if (progress == 100) {

                    // The APK is looked up at a fixed external-storage path that does not depend
                    // on apkName.
                    File apkFile = new File(Environment.getExternalStorageDirectory() + "/download/TraceMe.apk");
                    if (!hasOwnPackageAndSignature(apkFile)) {
                        onRequestFailed();
                        return;
                    }
                    // Hands the file to the system installer via the package-archive MIME type.
                    // NEW_TASK is set because the start comes from a receiver callback.
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(apkFile),
                            "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                }
            } else if (resultCode == 8345) {
                onRequestFailed();
            }
        }
    }

    /**
     * Fires both on user taps and on programmatic changes: toggle() in onCreate, setChecked in
     * updateViews and in the preference listener. Each of these can therefore start or stop
     * monitoring.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.monitoringBtn:
                if (isChecked) {
                    ServiceGPSMonitor.logger.write(LogLevel.INFO, "ActivityMainScreen - button monitoring START @@@@@");
                    startMonitoring();
                } else {
                    ServiceGPSMonitor.logger.write(LogLevel.INFO, "ActivityMainScreen - button monitoring STOP @@@@@");
                    stopMonitoring();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the menu, SOS and registration views. Only the menu and SOS listeners are attached
     * in onCreate; the registration listener is attached in onResume.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.panelBtnMenu:
                openOptionsMenu();
                break;
            case R.id.sosBtn:
                ServiceGPSMonitor.logger.write(LogLevel.INFO, "SOS button");
                boolean monitoring = SettingsManager.INSTANCE.getMonitoringState();
                // When monitoring is off, a connection is opened just for this SOS press and
                // closed again at the end of the same click. The countdown dialog itself is only
                // shown here and runs afterwards.
                if (!monitoring) {

                    Log.d("onClickSOS", "********* startConnect *********");
                    ConnectionManager.INSTANCE.connect(true);
                }
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // With GPS off, the user gets the settings prompt instead of the SOS countdown.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showGpsDisabledDialog();
                } else {
                    // Non-cancelable, so the countdown cannot be dismissed by Back or an outside
                    // tap.
                    SosCountdownDialogFragment sosCountdownDialogFragment = SosCountdownDialogFragment.newInstance(false);
                    sosCountdownDialogFragment.setCancelable(false);
                    FragmentManager manager = getSupportFragmentManager();
                    sosCountdownDialogFragment.show(manager, "sosDialog");
                }
                if (!monitoring) {
                    Log.d("onClickSOS", "********* stopConnect *********");
                    ConnectionManager.INSTANCE.disconnect();
                }
                break;
            case R.id.registrationLayout:
                // Marks registration as done, so onResume hides the registration layout from then
                // on. The page is opened with the stored IMEI and with language "cs" on Czech
                // devices and "en" otherwise.
                SettingsManager.INSTANCE.saveBooleanSetting("registration", true);
                if (Locale.getDefault().getLanguage().equals("cs")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.traceservice.example/TraceMeSTO/registrace.aspx?imei="
                            + SettingsManager.INSTANCE.getStringSetting("phoneStateImei") + "&lang=cs")));
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.traceservice.example/TraceMeSTO/registrace.aspx?imei="
                            + SettingsManager.INSTANCE.getStringSetting("phoneStateImei") + "&lang=en")));
                }
                break;
        }
    }

    /**
     * Order matters: setContentView must come before any findViewById. The toggle listener is
     * attached before toggle(), so a stored active state starts monitoring through
     * onCheckedChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        conditionsEnabled = getResources().getBoolean(R.bool.conditions);
        upgradeManual = getResources().getBoolean(R.bool.upgradeManual);

        if (getResources().getBoolean(R.bool.conditions)) {
            showAgreementDialog();
        }

        SettingsManager.INSTANCE.initDeviceId();

        // Saving the current time here keeps onResume's 24-hour check from sending a second
        // version request right away.
        if (upgradeManual) {
            SettingsManager.INSTANCE.requestVersion(this);
            Date today = new Date();
            long time = today.getTime();
            SettingsManager.INSTANCE.saveLongPref("time", time, this);
        }
        setContentView(R.layout.main);
        View monitoringBtn = findViewById(R.id.monitoringBtn);
        ToggleButton tgb = (ToggleButton) monitoringBtn;
        tgb.setOnCheckedChangeListener(this);

        dataStoreObserver = new DataStoreObserver(new Handler());

        // Pokud probiha mereni, prepni tlacitko do aktivniho stavu
        if (SettingsManager.INSTANCE.getMonitoringState()) {
            // Switches the toggle on to match an active monitoring state, which runs
            // startMonitoring through the listener.
            tgb.toggle();
        }
        // Inicializuj tlacitko hlavniho menu
        View panelBtnMenu = findViewById(R.id.panelBtnMenu);
        panelBtnMenu.setOnClickListener(this);

        initDefaultPreferences();

        findViewById(R.id.sosBtn).setOnClickListener(this);

        // Stays "?" when the package info lookup fails, so the startup log line still has a value.
        String versionCode = "?";
        try {
            versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch ( NameNotFoundException e ) {
            e.printStackTrace();
        }

        ServiceGPSMonitor.logger.write(LogLevel.INFO, "**************************************");
        ServiceGPSMonitor.logger.write(LogLevel.INFO, "Starting application: " + versionCode);

        // The boolean result is not used; any resolution dialog is shown inside the check.
        checkPlayServices();
        startLogReceiver();
        updateAdminIndicator();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Stops location monitoring whenever this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        stopMonitoring();
        super.onDestroy();
    }

    /**
     * Back at the task root sends the user to the home screen instead of finishing, so the
     * activity and its monitoring stay alive. In every other case the default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isTaskRoot()) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    result = true;
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Every item reports handled by returning true. The web item stops monitoring and finishes the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemMainSettings:
                openSettingsOrPin();
                break;
            case R.id.itemMainWeb:
                LocationMonitor.INSTANCE.stopMonitor(this, true);
                finish();
                break;
            case R.id.itemMainAbout:
                showAboutDialog();
                break;
        }
        return true;
    }

    /**
     * Mirrors the registrations made in onResume and drops a pending delayed refresh, so
     * updateViews never runs while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(dataStoreObserver);

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * The web item is visible only while disableMonitoring is set, the same flag that shows the
     * monitoring toggle in onResume.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemWeb = menu.findItem(R.id.itemMainWeb);
        itemWeb.setVisible(SettingsManager.INSTANCE.getBooleanSetting(getString(R.string.disableMonitoring)));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAdminIndicator();
        {
            Date today = new Date();
            long last = SettingsManager.INSTANCE.getLongPref("time", this);

            // Requests the version again once more than 24 hours (86,400,000 ms) have passed since
            // the stored time, and saves the new time first so a quick resume does not repeat it.
            if (today.getTime() - last > 1000 * 60 * 60 * 24) {
                SettingsManager.INSTANCE.saveLongPref("time", today.getTime(), this);
                SettingsManager.INSTANCE.requestVersion(this);

            }
        }
        // NTP sync runs only while the stored offset is exactly zero.
        if (NtpSync.INSTANCE.getTimeOffset(this) == 0) {
            NtpSync.INSTANCE.syncTime(this);
        }

        findViewById(R.id.sosBtn).setVisibility(SettingsManager.INSTANCE.getBooleanSetting(getString(R.string.showSos)) ? View.VISIBLE : View.GONE);

        // With notifyForDescendants set to true, changes to any URI under the data-store URI also
        // schedule a refresh.
        getContentResolver().registerContentObserver(GpsDataStore.contentUri, true, dataStoreObserver);

        updateViews();

        // The registration layout stays visible and clickable only when the resource enables
        // registration and it has not yet been completed.
        if (getResources().getBoolean(R.bool.registration)) {

            boolean registration = SettingsManager.INSTANCE.getBooleanSetting("registration");
            if (!registration) {
                findViewById(R.id.registrationLayout).setOnClickListener(this);
            } else {
                findViewById(R.id.registrationLayout).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.registrationLayout).setVisibility(View.GONE);
        }

        // The manual toggle is visible only while disableMonitoring is set. When it is not set and
        // monitoring is off, the block below starts monitoring automatically on every resume.
        boolean disableMonitoring = SettingsManager.INSTANCE.getBooleanSetting(getString(R.string.disableMonitoring));
        findViewById(R.id.monitoringBtn).setVisibility(disableMonitoring ? View.VISIBLE : View.GONE);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        if (!SettingsManager.INSTANCE.getMonitoringState() && !SettingsManager.INSTANCE.getBooleanSetting(getString(R.string.disableMonitoring))) {
            ServiceGPSMonitor.logger.write(LogLevel.INFO, "ActivityMainScreen - onResume");
            LocationMonitor.INSTANCE.startMonitor(this, true);
        }

    }

    /**
     * Stores the current monitoring flag under stateKey together with the default instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // vlozim informaci o stavu monitorovani
        boolean state = SettingsManager.INSTANCE.getMonitoringState();
        outState.putBoolean(stateKey, state);
        super.onSaveInstanceState(outState);
    }

    /**
     * Also accepts notifications caused by this app's own writes. Each change queues a refresh 500
     * ms later, so several changes within that window each queue a run, and onPause removes them
     * all.
     */
    class DataStoreObserver extends ContentObserver {
        public DataStoreObserver(Handler handler) {
            super(handler);
        }

        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            handler.postDelayed(refreshRunnable, 500);
        }
    }

    /**
     * Keeps the toggle in step with "monitoringState" changes made elsewhere; setChecked fires
     * onCheckedChanged when the value differs. A gpsMode change refreshes the mode label through
     * updateViews.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("monitoringState")) {
            ToggleButton tgb = (ToggleButton) findViewById(R.id.monitoringBtn);
            boolean state = sharedPreferences.getBoolean(key, false);
            tgb.setChecked(state);
        } else if (key.equals(getString(R.string.gpsMode))) {
            updateViews();
        }
    }

}
