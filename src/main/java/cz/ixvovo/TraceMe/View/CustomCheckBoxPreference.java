/*
 * Checkbox preference whose tap handler never calls the superclass, so taps neither toggle nor
 * persist the value; only code calling setChecked changes it.
 */
package cz.ixvovo.TraceMe.View;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import cz.ixvovo.TraceMe.TraceMeApp;

public class CustomCheckBoxPreference extends CheckBoxPreference  {

	public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Clicks never toggle this preference.
	@Override
	protected void onClick() {
		if (TraceMeApp.isLiteBuild()) {

			
		}
	}



}
