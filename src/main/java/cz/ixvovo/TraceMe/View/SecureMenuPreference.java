/*
 * Checkbox preference that guards a setting behind a saved phone number and a PIN, both kept
 * through SettingsManager. A user tap sets pendingRequest; after that, the overridden setChecked
 * does not apply the value but picks a starting state and opens one dialog. That dialog's prompt,
 * input type and help text follow the state. Turning it on asks for the phone if none is saved,
 * then for a new PIN twice if none is saved, or just for the PIN when both exist. Turning it off
 * always asks for the PIN. The box changes only through super.setChecked in the OK and Cancel
 * handlers.
 */
package cz.ixvovo.TraceMe.View;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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

public class SecureMenuPreference extends CheckBoxPreference implements
		OnClickListener {
	private AlertDialog dialog;
	private EditText inputField;
	private TextView titleView;
	private TextView helpView;
	/**
	 * The first new PIN, kept until the second entry is compared with it.
	 */
	private String firstPin;
	private SecureMenuState state;

	/**
	 * Never cleared here, so after the first tap every setChecked call, including calls from code,
	 * opens the dialog.
	 */
	private boolean pendingRequest;
	private boolean hasPhone;
	/**
	 * Read in the phone step to decide whether new-PIN entry must follow.
	 */
	private boolean hasPin;
	/**
	 * The value the tap asked for: OK in passCheck applies it and Cancel applies its opposite. A
	 * tap on a checked box gives false, so the right PIN unchecks the box and Cancel keeps it
	 * checked.
	 */
	private boolean wasChecked;

	public SecureMenuPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(null);
		builder.setMessage(null);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.pref_password, null);
		inputField = (EditText) v.findViewById(R.id.editDialogEdit);
		titleView = (TextView) v.findViewById(R.id.editDialogText);

		helpView = (TextView) v.findViewById(R.id.editDialogHelp);

		v.findViewById(R.id.editBtnCancel).setOnClickListener(this);
		v.findViewById(R.id.editBtnOk).setOnClickListener(this);
		inputField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				inputField.post(new Runnable() {

					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(inputField,
								InputMethodManager.SHOW_IMPLICIT);

					}
				});

			}
		});
		inputField.requestFocus();

		// state must already be set, as setChecked does. newPasswordSecond needs no setup because
		// it is only reached from inside the open dialog.
		switch (state) {
		case newPassword:
			inputField.setText(null);
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			inputField.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			titleView.setText(R.string.enterNewPIN);
			helpView.setText(null);
			break;
		case phone:
			inputField.setInputType(InputType.TYPE_CLASS_PHONE);
			inputField.setText(SettingsManager.INSTANCE
					.getStringSetting(getContext().getString(
							R.string.securePhone)));
			titleView.setText(R.string.enterPhone);
			helpView.setText(R.string.phoneEditHelp);
			break;
		case passCheck:
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			inputField.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			titleView.setText(R.string.enterPIN);
			break;
		case newPasswordSecond:
			break;
		}

		builder.setView(v);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Same rule as in PhonePreference: the entry must be all digits once a leading '+' becomes
	 * "00", with no minimum length.
	 */
	private boolean validatePhone() {
		Editable input = inputField.getText();
		if (input == null || input.length() == 0) {
			CenteredToast.makeCentered(getContext(), R.string.enterPhone,
					Toast.LENGTH_SHORT).show();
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
				CenteredToast.makeCentered(getContext(),
						R.string.securePhoneError, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return false;
	}

	/**
	 * Compares the entry with the value saved under the pin resource key; empty input gets its own
	 * toast and false.
	 */
	private boolean checkPin() {
		Editable input = inputField.getText();
		if (input == null || input.length() == 0) {
			CenteredToast.makeCentered(getContext(), R.string.enterPIN,
					Toast.LENGTH_SHORT).show();
		} else {
			if (input.toString().equals(
					SettingsManager.INSTANCE
							.getStringSetting(getContext().getString(
									R.string.pin)))) {
				return true;
			} else {
				CenteredToast.makeCentered(getContext(), R.string.wrongPIN,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onClick() {
		if (!TraceMeApp.isLiteBuild()) {
			pendingRequest = true;
			super.onClick();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editBtnCancel:
			// Cancel during setup always unchecks the box, but a phone already saved by the phone
			// step stays saved.
			switch (state) {
			case newPassword:
			case phone:
			case newPasswordSecond:
				super.setChecked(false);
				break;
			case passCheck:
				// Restores the state from before the tap.
				super.setChecked(!wasChecked);
				break;
			}
			dialog.dismiss();
			break;
		case R.id.editBtnOk:
			switch (state) {
			case newPassword:
				// Any non-empty entry is accepted; unlike PassDialogPreference, no minimum length
				// applies here.
				if (inputField.getText() == null
						|| inputField.getText().length() == 0) {
					CenteredToast.makeCentered(getContext(), R.string.enterPIN,
							Toast.LENGTH_SHORT).show();
				} else {
					firstPin = inputField.getText().toString();
					inputField.setText(null);
					helpView.setText(null);
					titleView.setText(R.string.newPINSecondType);
					state = SecureMenuState.newPasswordSecond;

				}
				break;
			case newPasswordSecond:
				if (inputField.getText() == null
						|| inputField.getText().length() == 0) {
					CenteredToast.makeCentered(getContext(), R.string.enterPIN,
							Toast.LENGTH_SHORT).show();
				} else {
					// On a mismatch the state stays at newPasswordSecond, so only the second entry
					// has to be retyped.
					if (firstPin.equals(inputField.getText().toString())) {
						SettingsManager.INSTANCE
								.saveStringSetting(
										getContext().getString(R.string.pin),
										inputField.getText().toString());
						// super.setChecked bypasses the override, so the dialog is not reopened.
						super.setChecked(true);
						dialog.dismiss();
					} else {
						CenteredToast.makeCentered(getContext(),
								R.string.newPINSecondTypeWrong,
								Toast.LENGTH_SHORT).show();
					}
				}

				break;
			case phone:
				if (validatePhone()) {
					SettingsManager.INSTANCE.saveStringSetting(getContext()
							.getString(R.string.securePhone),
							inputField.getText().toString());
					// hasPin comes from setChecked. With a PIN already saved, the box is checked
					// right after the phone is saved, without asking for the PIN.
					if (hasPin) {
						super.setChecked(true);
						dialog.dismiss();
					} else {
						// The same dialog switches to new-PIN entry rather than opening another
						// one.
						inputField.setText(null);
						helpView.setText(null);
						inputField
								.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						inputField
								.setTransformationMethod(PasswordTransformationMethod
										.getInstance());
						titleView.setText(R.string.enterNewPIN);
						state = SecureMenuState.newPassword;
					}
				}
				break;
			case passCheck:
				if (checkPin()) {
					super.setChecked(wasChecked);
					dialog.dismiss();
				}
				break;
			}
			break;
		}
	}

	@Override
	public void setChecked(boolean checked) {
		if (!pendingRequest) {
			super.setChecked(checked);
		} else {

			hasPhone = !SettingsManager.INSTANCE.getStringSetting(
					getContext().getString(R.string.securePhone)).equals("");
			hasPin = !SettingsManager.INSTANCE.getStringSetting(
					getContext().getString(R.string.pin)).equals("");

			// Example: turning the box on with a phone saved and no PIN gives hasPhone true and
			// hasPin false, so the state becomes newPassword and the dialog asks for a new PIN.
			if (checked) {
				if (hasPhone) {
					if (hasPin) {
						state = SecureMenuState.passCheck;
					} else {
						state = SecureMenuState.newPassword;
					}
				} else {
					state = SecureMenuState.phone;
				}
			} else {
				state = SecureMenuState.passCheck;
			}
			wasChecked = checked;
			showDialog();
		}
	}

	private enum SecureMenuState {
		phone, newPassword, newPasswordSecond, passCheck;
	}

}
