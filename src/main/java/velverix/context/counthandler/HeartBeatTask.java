/*
 * Sends a heartbeat with the app, device and user identifiers to a server, no more often than once
 * per four hours. The constructor decides from the stored time of the last successful heartbeat
 * whether one is due, and doInBackground sends only when it is. Only a reply whose "result" is
 * "Success" stores a new time. Since every failure is swallowed without storing a time, the next
 * task created after a failure is still due and tries again.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.service.network.HttpClient;
import velverix.context.utility.Logger;
import velverix.context.utility.PrefsHelper;

public class HeartBeatTask extends AsyncTask<Void, Void, Void> {

    private Context context = null;
    /**
     * Fixed when the task is built: true when no heartbeat time is stored (0 or less) or the last
     * one is four or more hours old. Example: last success at 10:00, task built at 13:00 gives 3 h
     * < 4 h, so it is not due; built at 14:00 it is due.
     */
    private boolean due = false;

    public HeartBeatTask(Context context) {
        this.context = context;
        try {
            // If this read throws, the catch leaves due false and the task sends nothing.
            long lastHeartBeatEpoch=PrefsHelper.getLong("lastHeartBeatEpoch", this.context);
            long currentTime = System.currentTimeMillis();
            long HEARTBEAT_THRESHOLD = (4*3600000); // 4 hours
            long respone = 0;
            if( lastHeartBeatEpoch >0 &&
                    ( (currentTime-lastHeartBeatEpoch) < HEARTBEAT_THRESHOLD ) )
                respone = -1L;
            if (respone != -1L )
                due = true;
        } catch (Exception ex) {

        }
    }

    private void sendHeartBeat() {

        boolean error = false;
        String content = "";
        JSONObject hbobject = new JSONObject();
        try {
            // The heartbeat value is in seconds, not milliseconds; it goes out URL-encoded as the
            // "args" field.
            hbobject.put("hb", System.currentTimeMillis()/1000);
        } catch(Exception ex) {

        }

        try {
            String appKey = "";
            String apiKey = "";
            String appId = "";

            // If the package info or its meta-data bundle is missing, the catches leave the three
            // keys as empty strings and the request is still sent.
            try {
                android.os.Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                appKey = bundle.getString("com.velverix.analytics.appkey");
                apiKey = bundle.getString("com.velverix.analytics.apikey");
                appId = bundle.getString("com.velverix.analytics.appid");
            } catch (PackageManager.NameNotFoundException ex) {
            } catch (NullPointerException ex) {
            }
            content = "&app_key=" + appKey;
            content = content + "&app_id=" + appId;
            content = content + "&api_key=" + apiKey;
            content = content + "&device_id=" + Api.getDeviceId(context);
            content = content + "&appuserid=" + Api.getUserId(context);
            content = content + "&android_id=" + Api.getAndroidId(context);
            String childId = ContextSdk.getChildId(context);
            content = content + "&childAppId=" + childId;
            content = content + "&sdk_version=SDK_v2.2.1";
            content = content + "&sdk_i_version=221";

            // The body starts with args, and each appended parameter already carries its leading
            // '&'.
            String request = "args=" + Logger.encode(hbobject.toString()) + content;
            // Offline, nothing is sent and no time is stored, so a later task is still due.
            if (Logger.isOnline(context)) {
                HttpClient httpClient = new HttpClient(context);
                String response = httpClient.request("https://api.analytix.example/i/V1/updateDeviceMetaData?", request, false);
                int status_code = httpClient.getStatusCode();
                // A non-200 status skips parsing the reply, so no time is stored.
                if (status_code != 200)
                    error = true;
                if (response != null && response.length() > 0 && !error) {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getString throws when "result" is absent; the outer catch then ends the send
                    // without storing a time.
                    String success = jsonResponse.getString("result");

                    if (success != null && success.length() > 0) {
                        if (success.equalsIgnoreCase("Success")) {
                            // lastHeartBeatEpoch is stored only here, and the constructor reads it
                            // to decide whether the next task is due.
                            PrefsHelper.putLong("lastHeartBeatEpoch", System.currentTimeMillis(),
                                    context);
                        }
                    }
                }
            }
        } catch(Exception ex) {

        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            if(due) {
                sendHeartBeat();
            }
        } catch(Exception ex) {

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            System.gc();
        } catch (Exception ex) {
        }
    }
}
