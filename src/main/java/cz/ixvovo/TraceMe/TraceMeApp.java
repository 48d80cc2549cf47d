/*
 * This Application subclass stores itself in a static field when it is constructed. Static helpers
 * then use that instance to reach resources, the content resolver and the package name without
 * being given a Context. onCreate starts ACRA crash reporting, replaces the annotation's form key
 * with one from a string resource, and installs CrashReportSender as the report sender. The
 * annotation sets notification mode and the resource ids for the crash texts and icons.
 */
package cz.ixvovo.TraceMe;

import android.app.Application;
import android.content.ContentResolver;
import android.util.DisplayMetrics;

import cz.sherlogtrace.movistarcl.traceme.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        formKey = "",
        mode = ReportingInteractionMode.NOTIFICATION,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resNotifText = R.string.crash_notif_text)
public class TraceMeApp extends Application {

    private static TraceMeApp instance;

    public TraceMeApp() {
        instance = this;
    }

    /**
     * This multiplies dp by densityDpi / 160 (DENSITY_DEFAULT). Example: 280 dp at 320 dpi gives
     * 280 * 2 = 560 px. It needs instance to be set, so it works only after the Application has
     * been constructed.
     */
    public static float dpToPixels(float dp){
        return dp * ((float) instance.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static TraceMeApp getInstance() {
        return instance;
    }

    public static ContentResolver getResolver() {
        return instance.getContentResolver();
    }

    /**
     * The lite build is detected by an exact match of the package name against one fixed string.
     */
    public static boolean isLiteBuild() {
        return instance.getPackageName().equals("cz.sherlogtrace.movistarpe.tracemelite");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The following line triggers the initialization of ACRA
        ACRA.init(this);

        // Form key taken from resources
        ACRA.getConfig().setFormKey(getResources().getString(R.string.formKey));
        // These calls run after ACRA.init(this), so the form key and the sender apply to the
        // reporter that init set up.
        ACRA.getErrorReporter().setReportSender(new CrashReportSender());
    }
}
