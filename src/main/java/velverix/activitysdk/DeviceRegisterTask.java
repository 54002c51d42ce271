/*
 * Runs one registration round trip off the main thread. It reads three keys from the manifest
 * metadata, posts them with the device identifiers as a form body, and then checks both the HTTP
 * status and the JSON result. Only a confirmed success stores the user id and the registered flag.
 * Only then does onPostExecute, on the main thread, start the Api's modules, and any exception
 * ends the task with false.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import velverix.context.utility.Logger;
import velverix.context.utility.PrefsHelper;
import velverix.service.network.HttpClient;

/**
 * Registers the device with the analytics server. On "Success" the device is marked registered,
 * the server's user id is kept, and the Api's modules start.
 */
public class DeviceRegisterTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final Api api;

    public DeviceRegisterTask(Context context, Api api) {
        this.context = context;
        this.api = api;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // When the metadata bundle is missing, the null access is caught and all three keys
            // stay empty. When a single key is absent, getString gives null, which the
            // concatenation below writes as the text "null".
            String appKey = "";
            String apiKey = "";
            String appId = "";
            try {
                Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                appKey = bundle.getString("com.velverix.analytics.appkey");
                apiKey = bundle.getString("com.velverix.analytics.apikey");
                appId = bundle.getString("com.velverix.analytics.appid");
            } catch (PackageManager.NameNotFoundException | NullPointerException ex) {
            }
            String deviceId = Api.getDeviceId(context);
            String androidId = Api.getAndroidId(context);
            JSONObject ids = new JSONObject();
            ids.put("device_id", deviceId);
            ids.put("android_id", androidId);
            // Only args is URL-encoded; the other values are appended to the body as they are.
            String content = "args=" + Logger.encode(ids.toString())
                    + "&app_key=" + appKey
                    + "&app_id=" + appId
                    + "&api_key=" + apiKey
                    + "&device_id=" + deviceId
                    + "&android_id=" + androidId
                    + "&childAppId=" + ContextSdk.getChildId(context)
                    + "&sdk_version=SDK_v2.2.1"
                    + "&sdk_i_version=221";
            HttpClient client = new HttpClient(context);
            String response = client.request("https://api.analytics.example/i/V1/registerDevice?", content, true);
            // A failed request returns "" with a status other than 200. A body of two characters
            // or fewer, such as "{}", is also rejected before any JSON parsing.
            if (client.getStatusCode() != 200 || response.length() <= 2) {
                return false;
            }
            JSONObject json = new JSONObject(response);
            // The result must equal "Success", ignoring case; a missing result reads as "" and
            // fails.
            if (!json.optString("result").equalsIgnoreCase("Success")) {
                return false;
            }
            PrefsHelper.putString("deviceServerUserId", json.optString("appuserid"), context);
            PrefsHelper.putBoolean("deviceFirstRegister", true, context);
            Logger.log("Device registered with the server");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        // Runs on the main thread after doInBackground returns; with a null api a successful
        // registration simply starts nothing.
        if (registered && api != null) {
            api.initModules();
        }
    }
}
