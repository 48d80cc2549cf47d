/*
 * Enum singleton over the app's default SharedPreferences, plus three requests to the web service.
 * Typed getters return fixed defaults for missing keys ("" for strings, false, 0, and "N/A" for
 * lastTime), and each save commits at once. The "Setting" methods use the application instance as
 * context and the "Pref" ones use the passed context; both reach the same default preferences.
 * initDeviceId sets deviceId and then starts ImeiFetchTask, which needs it, while requestVersion
 * and requestApkName fetch on background AsyncTasks and report to a RequestListener on the main
 * thread.
 */
package cz.ixvovo.TraceMe;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import cz.sherlogtrace.movistarcl.traceme.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public enum SettingsManager {
    INSTANCE;
    /**
     * Set by initDeviceId; fetchServerId sends it, so it must be set first.
     */
    private String deviceId;

    /**
     * Callbacks for requestVersion and requestApkName; only the APK name request ever calls
     * onRequestFailed.
     */
    public interface RequestListener {
        public void onVersionReceived(int version);

        public void onApkNameReceived(String apkName);

        public void onRequestFailed();
    }

    /**
     * Blocking GET against the webServiceP base URL that returns the text of the first <string>
     * element in the XML reply, or null on any failure. Must not run on the main thread.
     */
    private String fetchApkName() {
        String result = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams getRequestParams = httpClient.getParams();
        // 15-second limits for connecting and for each socket read.
        HttpConnectionParams.setConnectionTimeout(getRequestParams, 15000);
        HttpConnectionParams.setSoTimeout(getRequestParams, 15000);

        HttpGet httpGet = new HttpGet(TraceMeApp.getInstance().getString(R.string.webServiceP) + "/verze.asmx"
                + String.format("/ZjistiNazevAPK?instanceId=%s", TraceMeApp.getInstance().getString(R.string.instanceID)));
        String responseBody = null;

        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                responseBody = EntityUtils.toString(entity);
                ByteArrayInputStream stream = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));

                Document doc = null;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // reject DOCTYPE declarations so external entities are never resolved
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Parsers that lack that feature fall back to not expanding entity references.
                    dbf.setExpandEntityReferences(false);
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(stream);

                NodeList nodes = doc.getElementsByTagName("string");
                // A missing element, or one with no text, throws here, and the catch turns that
                // into a null result.
                result = nodes.item(0).getFirstChild().getNodeValue();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Each call owns its client, so its connections are released here whether or not the
            // request succeeded.
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Same flow as fetchApkName, but against the webService base URL and reading the first <int>
     * element; any failure gives 0, which listeners receive as the version.
     */
    private int fetchVersion() {
        int result = 0;
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams getRequestParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(getRequestParams, 15000);
        HttpConnectionParams.setSoTimeout(getRequestParams, 15000);

        HttpGet httpGet = new HttpGet(TraceMeApp.getInstance().getString(R.string.webService) + "/verze.asmx"
                + String.format("/ZjistiVerziAPK?instanceId=%s", TraceMeApp.getInstance().getString(R.string.instanceID)));
        String responseBody = null;

        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                responseBody = EntityUtils.toString(entity);
                ByteArrayInputStream stream = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));

                Document doc = null;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // reject DOCTYPE declarations so external entities are never resolved
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    dbf.setExpandEntityReferences(false);
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(stream);

                NodeList nodes = doc.getElementsByTagName("int");
                result = Integer.parseInt(nodes.item(0).getFirstChild().getNodeValue());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Returns the server ID cached under "phoneStateImei" when present, and otherwise asks the
     * server. On any failure or a non-zero Status, the empty cached value is returned.
     */
    private String fetchServerId() {

        String result = getStringSetting("phoneStateImei");
        if (result.length() != 0)
            return result;

        // Uses createHttpClient, unlike the two GET helpers.
        HttpClient httpClient = JsonHttpUtil.createHttpClient();
        HttpParams getRequestParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(getRequestParams, 15000);
        HttpConnectionParams.setSoTimeout(getRequestParams, 15000);

        HttpPost httpPost = new HttpPost(TraceMeApp.getInstance().getString(R.string.webService) + "/JsVratServeroveID");
        httpPost.addHeader("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String responseBody;
        try {
            // The request body carries the ApID resource string and deviceId.
            json.put("heslo", TraceMeApp.getInstance().getString(R.string.ApID));
            json.put("zarizeni_id", deviceId);

            // Re-reads the UTF-8 bytes as ISO-8859-1, so that StringEntity, which encodes as
            // ISO-8859-1 by default, sends exactly those UTF-8 bytes.
            StringEntity jsonEntity = new StringEntity(new String(json.toString().getBytes("UTF-8"), "ISO-8859-1"));
            httpPost.setEntity(jsonEntity);

            // BasicResponseHandler throws for status codes of 300 and above, which lands in the
            // ClientProtocolException branch.
            responseBody = httpClient.execute(httpPost, responseHandler);
            JSONObject jsonResult = new JSONObject(responseBody);
            // Expected reply: {"d": {"Status": 0, "ServerID": "..."}}. A missing key throws
            // JSONException, which is caught below.
            if (!jsonResult.isNull("d")) {
                JSONObject d = jsonResult.getJSONObject("d");
                int status = d.getInt("Status");
                if (status == 0) {
                    result = d.getString("ServerID");
                }

            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    public String getStringPref(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Prefers the telephony device ID; when that is null, it uses Build.SERIAL above API level 8
     * (FROYO) and an empty string otherwise.
     */
    public void initDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) TraceMeApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if ((deviceId = telephonyManager.getDeviceId()) == null) {
            // try get serial number
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                deviceId = Build.SERIAL;
            else
                deviceId = "";
        }

        // Started only after deviceId is set, because fetchServerId posts it.
        new ImeiFetchTask().execute();
    }

    public void requestVersion(RequestListener listener) {
        new VersionFetchTask(listener).execute();
    }

    /**
     * Unboxing a null Float throws NullPointerException here, and likewise in the other Float
     * savers.
     */
    public void saveLatitude(Float latitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance()).edit();
        editor.putFloat("lastLatitude", latitude);
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
    }

    public void saveLastTime(String time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance()).edit();
        editor.putString("lastTime", time);
        editor.commit();
    }

    public void saveLongPref(String key, long value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void saveBooleanSetting(String key, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance()).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveBooleanPref(String key, Boolean value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveIntSetting(String key, Integer value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance()).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveStringSetting(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance()).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void saveStringPref(String key, String value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setMonitoringState(boolean state, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("monitoringState", state);
        editor.commit();
    }

    /**
     * Reads the same "monitoringState" key as getMonitoringState, but through the given context.
     */
    public boolean isMonitoring(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("monitoringState", false);
    }

    public Boolean getBooleanPref(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    public String getStringSetting(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getString(key, "");
    }

    public void requestApkName(RequestListener listener) {
        new ApkNameFetchTask(listener).execute();
    }

    public void saveAltitude(Float altitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance()).edit();
        editor.putFloat("lastAltitude", altitude);
        editor.commit();
    }

    public boolean isLogAllowed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getBoolean("allowLog", false);
    }

    public long getLongPref(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, 0);
    }

    public Boolean getBooleanSetting(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getBoolean(key, false);
    }

    public Float getLatitude() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getFloat("lastLatitude", 0);
    }

    public void saveLongitude(Float longitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance()).edit();
        editor.putFloat("lastLongitude", longitude);
        editor.commit();
    }

    public Float getLongitude() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getFloat("lastLongitude", 0);
    }

    public Integer getIntSetting(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getInt(key, 0);
    }

    public void saveSpeed(Float speed) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance()).edit();
        editor.putFloat("lastSpeed", speed);
        editor.commit();
    }

    public Float getAltitude() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getFloat("lastAltitude", 0);
    }

    public Float getSpeed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getFloat("lastSpeed", 0);
    }

    public String getLastTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        // Returns "N/A" until saveLastTime has stored a value.
        return prefs.getString("lastTime", "N/A");
    }

    public Boolean getMonitoringState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TraceMeApp.getInstance());
        return prefs.getBoolean("monitoringState", false);
    }

    /**
     * True while monitoring runs: then LAST_LOCATION is kept fresh and RequestService's frames
     * carry it.
     */
    public boolean isRequestServiceEnabled() {
        // Reads the same "monitoringState" flag that setMonitoringState writes.
        return getMonitoringState();
    }

    /**
     * The stored string, or the default phone name from the resources when none is stored.
     */
    public String getStringOrDefault(String key, Context context) {
        // An empty stored string counts as missing, since getStringPref also maps a missing key to
        // "".
        String value = getStringPref(key, context);
        return value.length() != 0 ? value : context.getString(R.string.defaultPhoneName);
    }

    /**
     * Runs fetchVersion in the background and hands the result to the listener on the main thread;
     * the listener must not be null.
     */
    class VersionFetchTask extends AsyncTask<Void, Void, Integer> {

        RequestListener listener;

        public VersionFetchTask(RequestListener newListener) {
            listener = newListener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchVersion();
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A failed request arrives here as version 0.
            listener.onVersionReceived(result);

        }
    }

    /**
     * Same pattern for fetchApkName, but a null result goes to onRequestFailed instead.
     */
    class ApkNameFetchTask extends AsyncTask<Void, Void, String> {

        RequestListener listener;

        public ApkNameFetchTask(RequestListener newListener) {
            listener = newListener;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchApkName();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                listener.onApkNameReceived(result);
            } else {
                listener.onRequestFailed();
            }
        }
    }

    /**
     * Fetches the server-side device ID and stores it in the preferences
     */
    class ImeiFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A failed fetch stores "" again, so the next initDeviceId retries the server; a
            // stored ID is reused without any request.
            saveStringSetting("phoneStateImei", fetchServerId());
            return null;
        }
    }
}
