package cz.ixvovo.TraceMe;

import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * ACRA report sender. It posts each crash as a form to the crash endpoint, with the ACRA formKey
 * as the app id in the path.
 */
public class CrashReportSender implements ReportSender
{
    private static String baseUrl = "https://rink.hockeyapp.net/api/2/apps/";
    private static String crashesPath = "/crashes";

    @Override
    public void send(CrashReportData report)
    {
        String reportString = buildReport(report);

        // The URL is the base, then formKey, then "/crashes".
        String fullUrl = baseUrl + ACRA.getConfig().formKey() + crashesPath;

        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPostRequest = new HttpPost(fullUrl);

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("raw", reportString));
            params.add(new BasicNameValuePair("userID", report.get(ReportField.INSTALLATION_ID)));
            params.add(new BasicNameValuePair("contact", report.get(ReportField.USER_EMAIL)));
            params.add(new BasicNameValuePair("description", report.get(ReportField.USER_COMMENT)));

            // attaching parameters with  POST request.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            httpPostRequest.setEntity(entity);

            // The response is ignored, and any failure is only printed, so send never throws back
            // to ACRA.
            httpClient.execute(httpPostRequest);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Plain-text report. Date is when it is sent, not when the crash happened. The manufacturer
     * comes from the running device's Build, not from the report.
     */
    private String buildReport(CrashReportData report) {
        Date now = new Date();

        StringBuilder builder = new StringBuilder();

        builder.append("Package: " + report.get(ReportField.PACKAGE_NAME) + "\n");
        builder.append("Version Code: " + report.get(ReportField.APP_VERSION_CODE) + "\n");
        builder.append("Version Name: " + report.get(ReportField.APP_VERSION_NAME) + "\n");
        builder.append("Android: " + report.get(ReportField.ANDROID_VERSION) + "\n");
        builder.append("Manufacturer: " + Build.MANUFACTURER + "\n");
        builder.append("Model: " + report.get(ReportField.PHONE_MODEL) + "\n");
        builder.append("Date: " + now + "\n");
        builder.append("\n");
        builder.append(report.get(ReportField.STACK_TRACE));

        return builder.toString();
    }
}
