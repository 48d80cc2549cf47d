/*
 * Dialog preference for setting a PIN, driven by a three-step state over one masked text field and
 * its own Cancel and OK buttons. On binding, it reads the key's saved value through
 * SettingsManager: with none saved it starts at firstType, otherwise initCheck asks for that value
 * first. OK then moves from initCheck to firstType to secondType, clearing the field at each step.
 * It persists only when the two new entries match and are at least four characters long. Cancel
 * dismisses without saving.
 */
package cz.ixvovo.TraceMe.View;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvovo.TraceMe.SettingsManager;
import cz.ixvovo.TraceMe.TraceMeApp;
import cz.sherlogtrace.movistarcl.traceme.R;

public class PassDialogPreference extends DialogPreference	implements OnClickListener{
	private EditText editText;
	private TextView messageView;
	
	/**
	 * Reset on every bind, so reopening the dialog always restarts from the saved-value check.
	 */
	private PinDialogState state;
	/**
	 * Holds the first new entry; secondType is reached only after this is set.
	 */
	private String pendingPin;
	
	public PassDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		messageView = (TextView)view.findViewById(R.id.editDialogText);
	
		if (TextUtils.isEmpty(SettingsManager.INSTANCE.getStringSetting(getKey()))) {
			state = PinDialogState.firstType;
			messageView.setText(R.string.enterNewPIN);
		} else {
			state = PinDialogState.initCheck;
			messageView.setText(getDialogMessage()); 
		}
		
		editText = (EditText) view.findViewById(R.id.editDialogEdit);
		// The password input type plus the transformation method mask the typed characters.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		view.findViewById(R.id.editBtnCancel).setOnClickListener(this);
		view.findViewById(R.id.editBtnOk).setOnClickListener(this);
		
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				editText.post(new Runnable() {
					
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT); 
						
					}
				});
			}
		});
		editText.requestFocus();
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setMessage(null);
		builder.setTitle(null);
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(null, null);
	}
	
	@Override
	protected void onClick() {
		// When TraceMeApp.isLiteBuild() is true, tapping does not open the dialog.
		if (!TraceMeApp.isLiteBuild()) {
			super.onClick();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editBtnCancel:
			getDialog().dismiss();
			break;
		case R.id.editBtnOk:
			Editable input = editText.getText();
			if (input == null || input.length() == 0) {
				CenteredToast.makeCentered(getContext(),R.string.enterPIN, Toast.LENGTH_SHORT).show();
			} else {
				switch (state) {
				case initCheck:
					// A wrong value keeps the state and the typed text, so the user can retry any
					// number of times.
					if (input.toString().equals(SettingsManager.INSTANCE.getStringSetting(getKey()))) {
						state = PinDialogState.firstType;
						editText.setText(null);
						messageView.setText(R.string.enterNewPIN);
					} else {
						CenteredToast.makeCentered(getContext(),R.string.wrongPIN, Toast.LENGTH_SHORT).show();
					}
					break;
				case firstType:
					// "123" gives the too-short toast and stays here; "1234" is kept in pendingPin
					// and the state moves on.
					if (input.length() < 4) {
						CenteredToast.makeCentered(getContext(),R.string.tooShortPIN, Toast.LENGTH_SHORT).show();
					} else {
						state = PinDialogState.secondType;
						messageView.setText(R.string.newPINSecondType);
						pendingPin = editText.getText().toString();
						editText.setText(null);
					}
					break;
				case secondType:
					if (input.length() < 4) {
						CenteredToast.makeCentered(getContext(),R.string.tooShortPIN, Toast.LENGTH_SHORT).show();
					} else {
						// On a mismatch the state stays at secondType and pendingPin is kept, so
						// only the second entry has to be retyped.
						if (pendingPin.equals(editText.getText().toString())) {
							// Written under getKey(), the same key that onBindDialogView checks.
							persistString(editText.getText().toString());
							getDialog().dismiss();
						} else {
							CenteredToast.makeCentered(getContext(),R.string.newPINSecondTypeWrong, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
			break;
		}
	}
	
	private enum PinDialogState {
		initCheck,
		firstType,
		secondType;
	}
}
