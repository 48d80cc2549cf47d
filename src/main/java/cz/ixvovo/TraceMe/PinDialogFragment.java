package cz.ixvovo.TraceMe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvovo.TraceMe.View.CenteredToast;
import cz.sherlogtrace.movistarcl.traceme.R;

/**
 * Dialog for entering pin
 */
public class PinDialogFragment extends DialogFragment implements
        View.OnClickListener {
    private String message;
    private EditText pinField;
    private TextView messageView;

    /**
     * Empty input shows enterPIN, and any mismatch with the stored pin shows wrongPIN. The
     * comparison is exact and case-sensitive. Only a match opens ActivitySettings and returns
     * true.
     */
    private boolean checkPin() {
        boolean valid = false;
        if (pinField.getText() == null || pinField.getText().length() == 0) {
            CenteredToast.makeCentered(getActivity(),
                    R.string.enterPIN, Toast.LENGTH_SHORT).show();
        } else if (!pinField.getText().toString().equals(SettingsManager.INSTANCE.getStringSetting(getString(R.string.pin)))) {
            CenteredToast.makeCentered(getActivity(),
                    R.string.wrongPIN, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(getActivity(), ActivitySettings.class));
            valid = true;
        }
        return valid;
    }

    /**
     * Create new instance of dialog
     *
     * @param txt Message text
     * @return Instance of PinDialogFragment
     */
    public static PinDialogFragment newInstance(String txt) {
        PinDialogFragment f = new PinDialogFragment();
        Bundle args = new Bundle();
        // The key "text" must match the one read back with getArguments().getString.
        args.putString("text", txt);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.edit_dialog, container, false);

        messageView = (TextView) v.findViewById(R.id.editDialogText);
        messageView.setText(message);

        pinField = (EditText) v.findViewById(R.id.editDialogEdit);

        v.findViewById(R.id.editBtnOk).setOnClickListener(this);
        v.findViewById(R.id.editBtnCancel).setOnClickListener(this);
        v.findViewById(R.id.recoverySMS).setOnClickListener(this);

        pinField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style without title
        setStyle(STYLE_NO_TITLE, 0);

        message = getArguments().getString("text");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), getTheme());

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // 307-27 gives 280 dp width and 242-22 gives 220 dp height. At 320 dpi that is 560 x
            // 440 px. The size is applied only when getDialog() is non-null.
            getDialog().getWindow().setLayout((int) TraceMeApp.dpToPixels(307 - 27), (int) TraceMeApp.dpToPixels(242 - 22));
        }
    }

    @Override
    public void onClick(View v) {

        // On OK, dismiss() runs only when checkPin succeeded, so an empty or wrong PIN leaves the field
        // for another try. Cancel and recovery always call dismiss().
        switch (v.getId()) {
            case R.id.editBtnOk:
                if (checkPin()) {
                    dismiss();
                }
                break;
            case R.id.editBtnCancel:
                dismiss();
                break;
            case R.id.recoverySMS:
                dismiss();
                // The recovery dialog is shown under the tag "recoverySms" after dismiss() has run.
                RecoverySmsDialogFragment.newInstance().show(getFragmentManager(), "recoverySms");
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested first. The keyboard request is posted 200 ms later, because
        // showSoftInput is commonly ignored before the view is ready for input.
        pinField.requestFocus();

        pinField.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinField, 0);
            }
        }, 200);
    }


    @Override
    public void onPause() {
        super.onPause();

    }
}
