/*
 * Shows a dialog with no title and two buttons, OK and Cancel. OK builds a text from the
 * userPasswordSMS format string, filled with the phone name and the stored PIN, passes it to
 * SmsSender.sendAlert and closes the dialog. Cancel only closes it. onStart sizes the window once
 * the dialog exists.
 */
package cz.ixvovo.TraceMe;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.ixvovo.TraceMe.geo.SmsSender;
import cz.sherlogtrace.movistarcl.traceme.R;

public class RecoverySmsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The arguments bundle stays empty, and nothing reads from it later.
     */
    public static RecoverySmsDialogFragment newInstance() {
        RecoverySmsDialogFragment f = new RecoverySmsDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recovery_sms, container, false);
        v.findViewById(R.id.editBtnOk).setOnClickListener(this);
        v.findViewById(R.id.editBtnCancel).setOnClickListener(this);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style without title
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), getTheme());

        dialog.setCancelable(true);
        // A tap outside or the back key closes the dialog without going through onClick, so no SMS
        // is sent in those cases.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // 280 dp wide by 170 dp high, applied only when getDialog() is non-null.
            getDialog().getWindow().setLayout((int) TraceMeApp.dpToPixels(307 - 27), (int) TraceMeApp.dpToPixels(192 - 22));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editBtnOk:
                // The phone name comes from getStringOrDefault with the activity as context, and
                // the PIN comes from getStringSetting. They fill the format placeholders in that
                // order.
                final String text = String.format(getString(R.string.userPasswordSMS),
                        SettingsManager.INSTANCE.getStringOrDefault(getActivity().getString(R.string.phoneName), getActivity()),
                        SettingsManager.INSTANCE.getStringSetting(getString(R.string.pin)));

                // The arguments match those used by the SOS countdown. dismiss() runs right after
                // the send call returns.
                SmsSender.sendAlert(getActivity(), text, true, null, true);
                dismiss();
                break;
            case R.id.editBtnCancel:
                dismiss();
                break;
        }
    }
}
