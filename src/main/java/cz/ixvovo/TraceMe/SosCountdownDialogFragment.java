/*
 * Shows an AlertDialog that counts down from 5 and then fires an SOS unless the user cancels.
 * onStart posts the first countdownTick to handler. Each tick lowers secondsLeft, rewrites the
 * message and posts the next tick one second later. When the count reaches 0, the tick may send an
 * SMS with or without the last GPS position, then starts one of two services, closes the dialog
 * and finishes the activity if the dialog came from the widget. Both the Cancel button and
 * onDestroy clear pending ticks, and that is what stops the SOS.
 */
package cz.ixvovo.TraceMe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.TextView;

import cz.ixvovo.TraceMe.geo.SmsSender;
import cz.sherlogtrace.movistarcl.traceme.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog with 5s countdown to sending SOS
 */
public class SosCountdownDialogFragment extends DialogFragment {
    /**
     * This starts at 5, and onStart uses the value 5 to tell that no tick has run yet. Trace: the
     * ticks at 1, 2, 3 and 4 s show 4, 3, 2 and 1, and the fifth tick at 5 s reaches 0 and fires.
     */
    private int secondsLeft = 5;
    /**
     * The Handler is bound to the looper of the thread that creates the fragment.
     * removeCallbacksAndMessages(null) drops every pending tick on it.
     */
    private final Handler handler = new Handler();
    /**
     * These fields are set only when a cached GPS fix exists. Otherwise they keep their earlier
     * values and are not used in the text.
     */
    double longitude;
    double latitude;
    private String smsText;

    /**
     * Create new instance of dialog
     *
     * @param isFromWidget True if dialog was called from widget
     * @return Instance of SosCountdownDialogFragment
     */
    public static SosCountdownDialogFragment newInstance(boolean isFromWidget) {
        SosCountdownDialogFragment f = new SosCountdownDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromWidget", isFromWidget);
        f.setArguments(args);
        return f;
    }

    private Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft == 0) {
                // The SMS step depends only on the sosSms setting. The service start below runs in
                // every case.
                if (SettingsManager.INSTANCE.getBooleanSetting(getString(R.string.sosSms))) {
                    final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.getDefault());

                    LocationManager lManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // Only the last cached fix from the "gps" provider is read, and no new fix is
                    // requested. If there is no cached fix, the text without coordinates is used.
                    Location loc = lManager.getLastKnownLocation("gps");

                    if (loc == null) {
                        smsText = String.format(getString(R.string.sosSmsTextWithout),
                                SettingsManager.INSTANCE.getStringSetting(getString(R.string.phoneName)),
                                format.format(new Date()));
                    } else {
                        longitude = loc.getLongitude();
                        latitude = loc.getLatitude();

                        // The placeholders are filled in this order: phone name, current time,
                        // latitude, longitude.
                        smsText = String.format(getString(R.string.sosSmsText),
                                SettingsManager.INSTANCE.getStringSetting(getString(R.string.phoneName)),
                                format.format(new Date()), latitude,
                                longitude);
                    }

                    SmsSender.sendAlert(getActivity(), smsText, true, null, true);

                }

                // Exactly one of the two services is started. RequestService gets the ordinal of
                // the sos request type under the key "REQUEST".
                if (SettingsManager.INSTANCE.isRequestServiceEnabled()) {
                    getActivity().startService(new Intent(getActivity(),
                            RequestService.class).putExtra("REQUEST", RequestService.RequestType.sos.ordinal()));
                } else {
                    getActivity()
                            .startService(new Intent(getActivity(),
                                    ServiceSOSLocation.class));
                }
                dismiss();
                // The widget path calls getActivity().finish() after the SOS fires or is cancelled.
                if (getArguments().getBoolean("isFromWidget")) {
                    getActivity().finish();
                }
            } else {
                ((AlertDialog) getDialog()).setMessage(secondsLeft
                        + "\n\n" + getString(R.string.sosConfirmation));
                // Clearing the queue before posting leaves at most one tick pending, so the count
                // cannot drop twice in one second.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(countdownTick, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style without title
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The initial message is "5" followed by the confirmation text. Each tick rewrites it in
        // the same form.
        return new AlertDialog.Builder(getActivity())
                .setMessage(
                        secondsLeft + "\n\n"
                                + getString(R.string.sosConfirmation))
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Removing the pending tick is what prevents the SOS. The
                                // AlertDialog button closes the dialog itself.
                                handler.removeCallbacksAndMessages(null);
                                if (getArguments().getBoolean("isFromWidget")) {
                                    getActivity().finish();
                                }
                            }
                        }).create();
    }

    @Override
    public void onStart() {
        super.onStart();

        ((TextView) getDialog().findViewById(
                android.R.id.message)).setGravity(Gravity.CENTER);

        // Only true before the first tick. If onStart() runs again mid-countdown, it does not start a
        // second chain.
        if (secondsLeft == 5) {
            handler.postDelayed(countdownTick, 1000);
        }
    }

    /**
     * A dialog closed by back or an outside tap, or a fragment that is recreated, leaves no tick
     * pending; a recreated fragment starts its own countdown.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
