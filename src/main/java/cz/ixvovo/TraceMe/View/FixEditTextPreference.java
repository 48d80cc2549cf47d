/*
 * Dialog preference that edits one string in a custom layout with its own Cancel and OK buttons,
 * and saves only through the OK handler. When its key equals the securePhone resource string, it
 * switches to phone input and shows help text. It then accepts only numbers of at least nine
 * characters that are all digits once a leading '+' becomes "00". Any other key accepts any
 * non-empty text.
 */
package cz.ixvovo.TraceMe.View;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvovo.TraceMe.TraceMeApp;
import cz.sherlogtrace.movistarcl.traceme.R;

public class FixEditTextPreference extends DialogPreference implements
		OnClickListener {
	private EditText editText;
	private TextView messageView;
	public FixEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
		messageView = (TextView)view.findViewById(R.id.editDialogText);
		messageView.setText(getTitle());
		editText = (EditText) view.findViewById(R.id.editDialogEdit);
		if (getKey().equals(getContext().getString(R.string.securePhone))) {
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
			TextView helpView = (TextView) view.findViewById(R.id.editDialogHelp);
			helpView.setText(R.string.phoneEditHelp);
		} 
		editText.setText(getPersistedString(""));
		
		view.findViewById(R.id.editBtnCancel).setOnClickListener(this);
		view.findViewById(R.id.editBtnOk).setOnClickListener(this);
		
		// The listener ignores hasFocus and posts the keyboard request, so the request runs after
		// the current focus change has been handled.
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
		// This comes after the listener is set, so this focus change triggers the keyboard
		// request.
		editText.requestFocus();
	}
	
	
	@Override
	protected void onClick() {
		// When TraceMeApp.isLiteBuild() is true, the phone field does not open its dialog; other
		// keys behave normally.
		if (TraceMeApp.isLiteBuild()) {
			if (getKey().equals(getContext().getString(R.string.securePhone))) {
				return;
			} else {
				super.onClick();
			}
		} else {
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
			// Empty input shows a toast and leaves the dialog open.
			if (input == null || input.length() == 0) {
				if (getKey().equals(getContext().getString(R.string.securePhone))) {
					CenteredToast.makeCentered(getContext(),R.string.enterPhone, Toast.LENGTH_SHORT).show();
				} else {
					CenteredToast.makeCentered(getContext(),R.string.enterPhoneName, Toast.LENGTH_SHORT).show();
				}
				
			} else {
				if (getKey().equals(getContext().getString(R.string.securePhone))) {
					
					String phone = input.toString();
					// The length counts the raw text, '+' included: "+12345678" has nine
					// characters and passes on to the digit check.
					if (phone.length() < 9) {
						CenteredToast.makeCentered(getContext(),R.string.securePhoneError, Toast.LENGTH_SHORT).show();
						break;
					}
					// A leading '+' is checked as "00" so the number parses
					if (input.toString().charAt(0) == '+') {
						phone = phone.replace("+", "00");
					}
					try {
						// The exception is thrown only to reach the shared error toast below;
						// input with spaces or dashes fails here.
						if (!phone.matches("\\d+"))
							throw new NumberFormatException(phone);
					} catch (NumberFormatException e) {
						CenteredToast.makeCentered(getContext(),R.string.securePhoneError, Toast.LENGTH_SHORT).show();
						break;
					}
					// Persists the text as typed, keeping any '+', not the converted copy.
					persistString(input.toString());
					getDialog().dismiss();
				} else {
					persistString(input.toString());
					getDialog().dismiss();
				}
			}
			break;
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Clearing the title, the message and both builder buttons leaves the layout's own Cancel
		// and OK buttons as the dialog's controls.
		builder.setMessage(null);
		builder.setTitle(null);
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(null, null);
	}
}
