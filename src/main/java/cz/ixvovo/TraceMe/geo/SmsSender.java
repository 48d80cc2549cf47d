/*
 * Sends an SMS alert but drops a repeat of the same text sent less than 3 seconds earlier. The
 * last send time and text are kept as preferences so that the check works across separate calls.
 * In secure mode the recipient is read from preferences and the phoneNumber argument is ignored.
 */
package cz.ixvovo.TraceMe.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import cz.ixvovo.TraceMe.SettingsManager;
import cz.sherlogtrace.movistarcl.traceme.R;

public class SmsSender {

    public static void sendAlert(Context context, String message, boolean isStatusRequested, String phoneNumber, boolean secure) {
        //Avoid SMS duplication
        long lastTime = SettingsManager.INSTANCE.getLongPref("LAST_TIME", context);
        String lastMessage = SettingsManager.INSTANCE.getStringPref("LAST_MESSAGE", context);

        // The message is sent if at least 3000 ms have passed or the text differs. For example,
        // the same text 2 s later is dropped, while a new text is sent at once.
        if (lastTime + 3000 <= System.currentTimeMillis() || !message.equals(lastMessage)) {
            SettingsManager.INSTANCE.saveLongPref("LAST_TIME", System.currentTimeMillis(), context);
            SettingsManager.INSTANCE.saveStringPref("LAST_MESSAGE", message, context);
            Log.e(null, message);
            Intent intent = new Intent("cz.ixvovo.TraceMe.RECOVERY_SMS");
            PendingIntent deliver = PendingIntent.getBroadcast(context, 0, intent, 0);

            final SmsManager smsManager = SmsManager.getDefault();
            String safePhoneNumber = secure ?
                    SettingsManager.INSTANCE.getStringPref(context.getString(R.string.securePhone), context) :
                    phoneNumber;
            // Nothing is sent when the resolved number is null or empty, yet the send time and
            // text have already been stored.
            if (!TextUtils.isEmpty(safePhoneNumber)) {
                smsManager.sendTextMessage(safePhoneNumber, null, message, isStatusRequested ? deliver : null, null);
            }
        }
    }

}
