/*
 * Dismisses the shared progress dialog when one is set, and otherwise does nothing.
 */
package cz.ixvovo.TraceMe;

import android.app.ProgressDialog;

public class ProgressHelper {
	
	private static ProgressDialog progressDialog = null;

	public static void dismissDialog() {
		
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
