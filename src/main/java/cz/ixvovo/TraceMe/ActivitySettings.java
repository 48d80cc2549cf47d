/*
 * Builds the settings screen from one of two preference layouts, chosen by whether the app is a
 * lite build, and wires click and change handling onto it. In the lite layout most entries only
 * pop up a message dialog, while uninstall goes to the shared click handler. In the full layout,
 * clicks on uninstall, device admin and account registration are told apart by key in
 * onPreferenceClick. Edits to stored preferences reach onSharedPreferenceChanged, which refreshes
 * the GPS mode summary and restarts or starts location monitoring. The change listener is
 * registered during full setup and removed in onDestroy.
 */
package cz.ixvovo.TraceMe;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import cz.ixvovo.TraceMe.View.FileLogger;
import cz.ixvovo.TraceMe.receiver.AdminReceiver;
import cz.sherlogtrace.movistarcl.traceme.R;

import java.util.Locale;

public class ActivitySettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Shared by every locked lite entry: it only shows a single-button message dialog and returns
	 * true, so the click is reported as handled.
	 */
	Preference.OnPreferenceClickListener liteDialogListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
			builder.setMessage(R.string.liteMessage);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			return true;
		}
	};
	
	/**
	 * Every lite entry is looked up by its key string resource and must exist in settings_lite,
	 * since a null from findPreference would make the setter call throw. Uninstall is the one
	 * entry that keeps its real action through this activity's onPreferenceClick.
	 */
	private void setupLitePreferences()
	{
		PreferenceScreen screen = getPreferenceScreen();

		screen.findPreference(getString(R.string.secureMenu)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.pin)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.disableMonitoring)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.startUponBoot)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.securePhone)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.notifyGPS)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.notifyInternet)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.notifyInternetWifi)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.admin)).setOnPreferenceClickListener(liteDialogListener);
		screen.findPreference(getString(R.string.newAccount)).setOnPreferenceClickListener(liteDialogListener);
		
		screen.findPreference(getString(R.string.unintall)).setOnPreferenceClickListener(this);
	}
	
	private void setupFullPreferences()
	{
		PreferenceScreen screen = getPreferenceScreen();
		
		// The summary starts as the label of the currently selected entry;
		// onSharedPreferenceChanged repeats this after each change so the label stays current.
		ListPreference gpsMode = (ListPreference) screen.findPreference(getString(R.string.gpsMode));
		gpsMode.setSummary(gpsMode.getEntry().toString());
		// With the registration flag off, the new-account entry is removed from the category with
		// that id instead of getting a click handler.
		if (getResources().getBoolean(R.bool.registration))
			screen.findPreference(getString(R.string.newAccount)).setOnPreferenceClickListener(this);
		else
		{
			PreferenceCategory categoryOther = (PreferenceCategory) this.findPreference("categoryOtherID");
			categoryOther.removePreference(getPreferenceScreen().findPreference(getString(R.string.newAccount)));
		}
		screen.findPreference(getString(R.string.unintall)).setOnPreferenceClickListener(this);	    
	    
	    DevicePolicyManager mDPM;
	    mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
	    ComponentName mAdminName = new ComponentName(this, AdminReceiver.class);
	    Preference admin = screen.findPreference(getString(R.string.admin));
	    // When the receiver is already an active admin, the entry is relabelled as the switch-off
	    // action; onActivityResult and onPreferenceClick keep this label in step when the state
	    // changes later.
	    if (mDPM.isAdminActive(mAdminName))
	    {
	    	admin.setSummary("");
	    	admin.setTitle(getString(R.string.adminDeviceOff));
	    }
	    admin.setOnPreferenceClickListener(this);
	    
	    screen.findPreference(getString(R.string.disableMonitoring)).setOnPreferenceClickListener(this);
	    screen.findPreference(getString(R.string.allowLog)).setOnPreferenceClickListener(this);	    
	    screen.setOnPreferenceClickListener(this);
	    
	    // Paired with the unregister in onDestroy, so changes stop arriving once the activity is
	    // gone.
	    screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Only acts while monitoring is on: stopping and then starting the monitor applies a newly
	 * chosen GPS mode, and when monitoring is off nothing is restarted.
	 */
	private void restartGps()
	{
		if (SettingsManager.INSTANCE.getMonitoringState())
		{
			ServiceGPSMonitor.logger.write(FileLogger.LogLevel.INFO,"ActivitySettings - restartGPS");
			LocationMonitor.INSTANCE.stopMonitor(this, false);
			LocationMonitor.INSTANCE.startMonitor(this, false);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    
		// Request code 1 is the one used when the device admin enable screen is launched in
		// onPreferenceClick; only a confirmed result switches the entry to its switch-off label.
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				Preference admin = getPreferenceScreen().findPreference(getString(R.string.admin));
				admin.setSummary("");
				admin.setTitle(R.string.adminDeviceOff);
			}
		}
    }
	
	@Override
 	public void onCreate(Bundle savedInstanceState)
 	{
 	  	super.onCreate(savedInstanceState);

		if (TraceMeApp.isLiteBuild())
		{
			addPreferencesFromResource(R.layout.settings_lite);
			setupLitePreferences();
		}
		else
		{	
 			addPreferencesFromResource(R.layout.settings);
			setupFullPreferences();
		}
		
		// Shows the stored IMEI value as the summary of the phone IMEI entry in both layouts, so
		// both must contain that key.
		getPreferenceScreen().findPreference(getString(R.string.phoneImei)).setSummary(SettingsManager.INSTANCE.getStringSetting("phoneStateImei"));
 	}

	@Override
	protected void onDestroy()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Dispatches by comparing the clicked key with the string resources, and keys that match none
	 * fall through with no action. Always returns false, so the click is not reported as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
	    ComponentName mAdminName = new ComponentName(this, AdminReceiver.class);
		
		if (preference.getKey().equals(getString(R.string.unintall)))
		{
			// Admin rights are dropped before the uninstall screen opens, because the system will
			// not uninstall a package whose device admin is still active.
			if (mDPM.isAdminActive(mAdminName))
				mDPM.removeActiveAdmin(mAdminName);
				
			Uri packageURI = Uri.parse("package:" + getPackageName());
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			startActivity(uninstallIntent);
		}		
		else if (preference.getKey().equals(getString(R.string.admin)))
		{
			// Works as a toggle: when not active it asks the user through the system screen and
			// waits for onActivityResult; when active it removes admin at once and restores the
			// original title and summary.
			if (!mDPM.isAdminActive(mAdminName)) {        	
				//Launch the activity to have the user enable our admin.
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminName);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				    getResources().getString(R.string.device_admin_explanation));
				startActivityForResult(intent, 1);
			} else {
				mDPM.removeActiveAdmin(mAdminName);
				Preference admin = getPreferenceScreen().findPreference(getString(R.string.admin));
				admin.setSummary(getString(R.string.adminSummary));
				admin.setTitle(getString(R.string.adminTitle));
			}
		}
		else if (preference.getKey().equals(getString(R.string.newAccount)))
		{
			// The registration flag is stored before the browser opens; the page language is cs
			// only for a Czech default locale and en otherwise, and the stored IMEI goes in as a
			// query parameter.
			SettingsManager.INSTANCE.saveBooleanSetting("registration", true);

			if (Locale.getDefault().getLanguage().equals("cs"))
			{
				Intent registrationCZIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.registration.example/TraceMeSTO/registrace.aspx?imei=" + SettingsManager.INSTANCE.getStringSetting("phoneStateImei") + "&lang=cs"));
				startActivity(registrationCZIntent);
			}
			else
			{
				Intent registrationENIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.registration.example/TraceMeSTO/registrace.aspx?imei=" + SettingsManager.INSTANCE.getStringSetting("phoneStateImei") + "&lang=en"));
		        startActivity(registrationENIntent);
			}
		}
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (key.equals(getString(R.string.gpsMode)))
		{
			ListPreference gpsMode = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.gpsMode));
			gpsMode.setSummary(gpsMode.getEntry().toString());
			restartGps();
		}
		else if (key.equals(getString(R.string.disableMonitoring)) && (!prefs.getBoolean(key, false) && !SettingsManager.INSTANCE.getMonitoringState()))
		{
			// Reached only when the disable-monitoring value just became false and monitoring is
			// not already running, so clearing the option starts monitoring once, while setting it
			// to true does nothing here.
			ServiceGPSMonitor.logger.write(FileLogger.LogLevel.INFO,"ActivitySettings - onSharedPreferenceChanged");
			LocationMonitor.INSTANCE.startMonitor(this, true);	        
		}
	}
}
