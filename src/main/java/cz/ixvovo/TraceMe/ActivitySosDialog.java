/*
 * Shows the SOS countdown dialog fragment when the showSos setting is on, and otherwise closes
 * itself at once without showing anything.
 */
package cz.ixvovo.TraceMe;

import android.os.Bundle;

import cz.sherlogtrace.movistarcl.traceme.R;

public class ActivitySosDialog extends android.support.v4.app.FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean showSos = SettingsManager.INSTANCE.getBooleanSetting(getString(R.string.showSos));
		
		if (!showSos)
			finish();
		else
		{
			SosCountdownDialogFragment df = SosCountdownDialogFragment.newInstance(true);
			df.show(getSupportFragmentManager(), "sosDialog");
		}
	}
}
