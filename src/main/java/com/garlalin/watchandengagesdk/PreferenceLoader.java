/*
 * Copies a configuration JSON response into static fields of DefaultManager and writes the same
 * values to the private "ZWE" SharedPreferences file. It then starts background downloads of the
 * font and icon assets. initPreferences later restores those fields from the same file, so both
 * methods must agree on key names and stored types. Most numbers are written as strings and parsed
 * back with the matching parse call, while deviceCap is the one value kept as an int. Both paths
 * end by setting DefaultManager.isInitialized.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceLoader {

    /**
     * Requires both an adParams and a wePageParams object; if either is missing, getJSONObject
     * throws and the catch only prints the trace. In that case nothing is committed, no assets are
     * downloaded and isInitialized is not set, but fields assigned before the throw keep their new
     * in-memory values. A non-numeric StartTime, EndTime, DeviceCap or maxAttemptCounter throws
     * NumberFormatException, which this catch does not handle, so it reaches the caller.
     */
    public static void setPreferences(JSONObject response, Context context){
        try {
            SharedPreferences sp = context.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // A missing parserVersion becomes 1.0 and is stored as the string "1.0", which
            // initPreferences reads back with Double.parseDouble.
            DefaultManager.jsonVersion = response.optDouble("parserVersion", 1.0);
            editor.putString("parserVersion", String.valueOf(DefaultManager.jsonVersion));
            DefaultManager.isWEEnabled = response.optBoolean("isWEEnabled", false);
            editor.putString("isWEEnabled", String.valueOf(DefaultManager.isWEEnabled));

            // updates tagURL, starttime/endtime and device cap from adParams
            JSONObject adParams = response.getJSONObject("adParams");
            // Unlike the fields below, tagUrl is always written: a missing key stores an empty
            // string over any earlier URL.
            DefaultManager.tagURL = adParams.optString("tagUrl", "");
            editor.putString("tagURL",DefaultManager.tagURL);
            // isNull is true both for an absent key and for a JSON null, so either case keeps the
            // previous field and stored value; "StartTime":"30" becomes 30 and is stored as "30".
            if (!adParams.isNull("StartTime")) {

                DefaultManager.startTime = Integer.parseInt(adParams.getString("StartTime"));
                    editor.putString("startTime", String.valueOf(DefaultManager.startTime));
            }
            if (!adParams.isNull("EndTime")) {
                DefaultManager.endTime = Integer.parseInt(adParams.getString("EndTime"));
                    editor.putString("endTime", String.valueOf(DefaultManager.endTime));
            }
            if (!adParams.isNull("DeviceCap")) {
                DefaultManager.deviceCap = Integer.parseInt(adParams.getString("DeviceCap"));
                // Stored with putInt, not as a string, because initPreferences reads it with
                // getInt, which throws ClassCastException if the stored value has another type.
                editor.putInt("deviceCap", DefaultManager.deviceCap);
            }

            // start of wePageParams
            JSONObject weParams = response.getJSONObject("wePageParams");
            if (!weParams.isNull("publisherText")) {
                DefaultManager.publisherText = weParams.getString("publisherText");
                editor.putString("publisherText", DefaultManager.publisherText);
            }
            if (!weParams.isNull("MessageTimer")) {
                // getInt accepts either a JSON number or a numeric string such as "5".
                DefaultManager.messageTimer = weParams.getInt("MessageTimer");
                editor.putString("messageTimer", String.valueOf(DefaultManager.messageTimer));
            }
            if (!weParams.isNull("fontFileLink")) {
                DefaultManager.fontFileLink = weParams.getString("fontFileLink");
                editor.putString("fontFileLink", String.valueOf(DefaultManager.fontFileLink));
            }
            if (!weParams.isNull("replayIcon")) {
                DefaultManager.replayIcon = weParams.getString("replayIcon");
                editor.putString("replayIcon", DefaultManager.replayIcon);
            }
            if (!weParams.isNull("submitIcon")) {
                DefaultManager.submitIcon = weParams.getString("submitIcon");
                editor.putString("submitIcon", DefaultManager.submitIcon);
            }
            if (!weParams.isNull("layoutBackgroundColor")) {
                DefaultManager.layoutBackgroundColor = weParams.getString("layoutBackgroundColor");
                editor.putString("layoutBackgroundColor", DefaultManager.layoutBackgroundColor);
            }
            if (!weParams.isNull("qTextColor")) {
                DefaultManager.qTextColor = weParams.getString("qTextColor");
                editor.putString("qTextColor", DefaultManager.qTextColor);
            }
            if (!weParams.isNull("aTextColor")) {
                DefaultManager.aTextColor = weParams.getString("aTextColor");
                editor.putString("aTextColor", DefaultManager.aTextColor);
            }
            if (!weParams.isNull("maxAttemptCounter")) {
                DefaultManager.maxAttemptCounter = Integer.parseInt(weParams.getString("maxAttemptCounter"));
                editor.putString("maxAttemptCounter", String.valueOf(DefaultManager.maxAttemptCounter));
            }

            // commit writes synchronously, so the new values are on disk before the downloads
            // start.
            editor.commit();

            // Runs after the fields above are set, so the downloads use the URLs from this
            // response.
            downloadAssets(context);

            // Set once the downloads are dispatched, not when they finish.
            DefaultManager.isInitialized = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field falls back to its current value when its key is absent, so a first run keeps the
     * defaults. Values stored as strings are parsed, so a stored non-numeric string throws
     * NumberFormatException. It also reads keys that setPreferences does not write, such as the
     * asset paths, location, VASTEntryCounter and Cookie, which Requester stores.
     */
    public static void initPreferences(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences("ZWE", Context.MODE_PRIVATE);

        DefaultManager.jsonVersion = Double.parseDouble(sharedpreferences.getString("parserVersion", String.valueOf(DefaultManager.jsonVersion)));
        DefaultManager.isWEEnabled = Boolean.parseBoolean(sharedpreferences.getString("isWEEnabled", String.valueOf(DefaultManager.isWEEnabled)));
        DefaultManager.tagURL = sharedpreferences.getString("tagURL", DefaultManager.tagURL);
        DefaultManager.startTime = Integer.parseInt(sharedpreferences.getString("startTime", String.valueOf(DefaultManager.startTime)));
        DefaultManager.endTime = Integer.parseInt(sharedpreferences.getString("endTime", String.valueOf(DefaultManager.endTime)));
        // Read with getInt to match the putInt in setPreferences.
        DefaultManager.deviceCap = sharedpreferences.getInt("deviceCap", DefaultManager.deviceCap);
        DefaultManager.publisherText = sharedpreferences.getString("publisherText", DefaultManager.publisherText);
        DefaultManager.messageTimer = Integer.parseInt(sharedpreferences.getString("messageTimer", String.valueOf(DefaultManager.messageTimer)));
        DefaultManager.replayIcon = sharedpreferences.getString("replayIcon", DefaultManager.replayIcon);
        DefaultManager.replayIconPath = sharedpreferences.getString("replayIconPath", DefaultManager.replayIconPath);
        DefaultManager.submitIcon = sharedpreferences.getString("submitIcon", DefaultManager.submitIcon);
        DefaultManager.submitIconPath = sharedpreferences.getString("submitIconPath", DefaultManager.submitIconPath);
        DefaultManager.fontFileLink = sharedpreferences.getString("fontFileLink", DefaultManager.fontFileLink);
        DefaultManager.fontFilePath = sharedpreferences.getString("fontFilePath", DefaultManager.fontFilePath);
        DefaultManager.layoutBackgroundColor = sharedpreferences.getString("layoutBackgroundColor", DefaultManager.layoutBackgroundColor);
        DefaultManager.qTextColor = sharedpreferences.getString("qTextColor", DefaultManager.qTextColor);
        DefaultManager.aTextColor = sharedpreferences.getString("aTextColor", DefaultManager.aTextColor);
        DefaultManager.maxAttemptCounter = Integer.parseInt(sharedpreferences.getString("maxAttemptCounter", String.valueOf(DefaultManager.maxAttemptCounter)));
        DefaultManager.longitude = sharedpreferences.getString("key_longitude", DefaultManager.longitude);
        DefaultManager.latitude = sharedpreferences.getString("key_latitude", DefaultManager.latitude);
        DefaultManager.locationTime = sharedpreferences.getString("key_loc_time", DefaultManager.locationTime);
        DefaultManager.VASTEntryCounter = Integer.parseInt(sharedpreferences.getString("VASTEntryCounter", String.valueOf(DefaultManager.VASTEntryCounter)));
        DefaultManager.cookieValue = sharedpreferences.getString("Cookie", DefaultManager.cookieValue);

        DefaultManager.isInitialized = true;
    }

    /**
     * Starts one UtilsDownloader task each for the font, replay icon and submit icon URLs. Each
     * task gets the preference key that initPreferences later reads as the path for that asset.
     */
    private static void downloadAssets(Context context){

        // From Honeycomb on, plain execute runs AsyncTasks one at a time, so THREAD_POOL_EXECUTOR
        // lets the three downloads run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.fontFileLink, "fontFilePath");
            mediaDownloadRequester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.fontFileLink, "fontFilePath");
            mediaDownloadRequester.execute(new Void[0]);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.replayIcon, "replayIconPath");
            mediaDownloadRequester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.replayIcon, "replayIconPath");
            mediaDownloadRequester.execute(new Void[0]);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.submitIcon, "submitIconPath");
            mediaDownloadRequester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            UtilsDownloader mediaDownloadRequester = new UtilsDownloader(context, DefaultManager.submitIcon, "submitIconPath");
            mediaDownloadRequester.execute(new Void[0]);
        }

    }

}
