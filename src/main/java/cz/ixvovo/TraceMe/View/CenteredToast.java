/*
 * Builds a toast from a string resource id, placed at the screen center with no offset instead of
 * the default position.
 */
package cz.ixvovo.TraceMe.View;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CenteredToast extends Toast {



	
	public static Toast makeCentered(Context context, int msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			return toast;
	}


	
	protected CenteredToast() {
		super(null);
	}

}
