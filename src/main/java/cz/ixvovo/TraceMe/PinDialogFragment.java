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
            CenteredToast.makeCentered(k(),
                    R.string.enterPIN, Toast.LENGTH_SHORT).show();
        } else if (!pinField.getText().toString().equals(SettingsManager.INSTANCE.getString(a(R.string.pin)))) {
            CenteredToast.makeCentered(k(),
                    R.string.wrongPIN, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(k(), ActivitySettings.class));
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
        // The key "text" must match the one read back with j().getString.
        args.putString("text", txt);
        f.g(args);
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

        pinField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        return v;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // style without title
        setStyle(1, 0);

        message = j().getString("text");
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(k(), d());

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void f() {
        super.f();
        if (c() != null) {
            // 307-27 gives 280 dp width and 242-22 gives 220 dp height. At 320 dpi that is 560 x
            // 440 px. The size is applied only when c() is non-null.
            c().getWindow().setLayout((int) TraceMeApp.dpToPixels(307 - 27), (int) TraceMeApp.dpToPixels(242 - 22));
        }
    }

    @Override
    public void onClick(View v) {

        // On OK, a() runs only when checkPin succeeded, so an empty or wrong PIN leaves the field
        // for another try. Cancel and recovery always call a().
        switch (v.getId()) {
            case R.id.editBtnOk:
                if (checkPin()) {
                    this.a();
                }
                break;
            case R.id.editBtnCancel:
                this.a();
                break;
            case R.id.recoverySMS:
                this.a();
                // The recovery dialog is shown under the tag "recoverySms" after a() has run.
                RecoverySmsDialogFragment.newInstance().a(m(), "recoverySms");
                break;
        }

    }

    @Override
    public void s() {
        super.s();

        // Focus is requested first. The keyboard request is posted 200 ms later, because
        // showSoftInput is commonly ignored before the view is ready for input.
        pinField.requestFocus();

        pinField.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) k().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinField, 0);
            }
        }, 200);
    }


    @Override
    public void t() {
        super.t();

    }
}
