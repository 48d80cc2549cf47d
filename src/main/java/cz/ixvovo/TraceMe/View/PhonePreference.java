/*
 * Checkbox preference that asks for a secure phone number before checking, when a user tap turns
 * it on and no number is saved. onClick sets pendingPhoneEntry before the superclass toggles, and
 * the overridden setChecked then intercepts the change. Turning it on with no phone opens a dialog
 * instead of checking, while any other change goes straight through. The dialog's OK validates the
 * number, saves it under securePhone through SettingsManager and checks the box; Cancel unchecks
 * it.
 */
package cz.ixvovo.TraceMe.View;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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

public class PhonePreference extends CheckBoxPreference implements OnClickListener {
	
	private TextView phoneTitle;
	/**
	 * Never cleared here, so after the first tap every later setChecked call, including calls from
	 * code, goes through the phone check.
	 */
	private boolean pendingPhoneEntry;
	private EditText phoneEdit;
	
	/**
	 * Created in showPhoneDialog and dismissed by the button handler.
	 */
	private AlertDialog dialog;
	private boolean hasPhone;

	public PhonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}


	private void showPhoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(null);
		builder.setMessage(null);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.pref_password, null);
		phoneEdit = (EditText) v.findViewById(R.id.editDialogEdit);
		phoneTitle = (TextView) v.findViewById(R.id.editDialogText);
		
		TextView helpView = (TextView) v.findViewById(R.id.editDialogHelp);
		helpView.setText(R.string.phoneEditHelp);
		
		v.findViewById(R.id.editBtnCancel).setOnClickListener(this);
		v.findViewById(R.id.editBtnOk).setOnClickListener(this);
		phoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				phoneEdit.post(new Runnable() {
					
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.showSoftInput(phoneEdit, InputMethodManager.SHOW_IMPLICIT); 
						
					}
				});
				
			}
		});
		// The listener is set first, so gaining focus here posts the keyboard request.
		phoneEdit.requestFocus();
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEdit.setText(SettingsManager.INSTANCE.getStringSetting(getContext().getString(R.string.securePhone)));
		phoneTitle.setText(R.string.enterPhone);
		
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns true for a non-empty entry that is all digits once a leading '+' becomes "00".
	 * Unlike FixEditTextPreference there is no minimum length, so "+1" passes as "001". Empty
	 * input shows a toast and returns false.
	 */
	private boolean validatePhone() {
		Editable input = phoneEdit.getText();
		if (input == null || input.length() == 0) {
			CenteredToast.makeCentered(getContext(),R.string.enterPhone, Toast.LENGTH_SHORT).show();
		} else {
			String phone = input.toString();
			// A leading '+' is checked as "00" so the number parses
			if (input.toString().charAt(0) == '+') {
				phone = phone.replace("+", "00");
			}
			try {
				if (!phone.matches("\\d+"))
					throw new NumberFormatException(phone);
				return true;
			} catch (NumberFormatException e) {
				CenteredToast.makeCentered(getContext(),R.string.securePhoneError, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return false;
	}
	@Override
	protected void onClick() {
		if (!TraceMeApp.isLiteBuild()) {
			pendingPhoneEntry = true;
			super.onClick();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editBtnCancel:
			// super.setChecked bypasses the override, so the dialog does not reopen.
			super.setChecked(false);
			dialog.dismiss();
			break;
		case R.id.editBtnOk:
			if (validatePhone()) {
				// The raw text is saved, with any '+', not the converted copy.
				SettingsManager.INSTANCE.saveStringSetting(getContext().getString(R.string.securePhone), phoneEdit.getText().toString());
				super.setChecked(true);
				dialog.dismiss();
			}
			break;
		}
	}
	
	@Override
	public void setChecked(boolean checked) {
		if (!pendingPhoneEntry) {
			super.setChecked(checked);
		} else {
			 // Recomputed on every call, so a number saved since the last call counts.
			 hasPhone = !SettingsManager.INSTANCE.getStringSetting(getContext().getString(R.string.securePhone)).equals("");
			if (checked && !hasPhone){
				showPhoneDialog();
			} else {
				super.setChecked(checked);
			}
		}
	}

}
