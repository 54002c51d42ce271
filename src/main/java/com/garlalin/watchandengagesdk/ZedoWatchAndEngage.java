/*
 * Gives host apps a static entry point to the SDK. initialize downloads the publisher preference
 * JSON on a background task, stores it through PreferenceLoader unless it is flagged unchanged,
 * then starts WEService and requests an ad load. loadAd and showAd only send the CycleRequestor
 * and showAd actions to WEService, so results arrive later through the Reward delegate. The on*
 * methods pass SDK events to that delegate when one is set. Calls must come in order, initialize,
 * then loadAd, then showAd once onAdLoaded fires, since WEService shows nothing until a load marks
 * an ad loaded.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

/**
 * The main interface through which integrated Apps trigger the available watch and engage ads
 */
public final class ZedoWatchAndEngage {
    /**
     * One delegate per process; only initialize sets it, and a null argument keeps any earlier
     * delegate.
     */
    private static Reward rewardDelegate;

    /**
     * A null or empty URL does nothing at all: no delegate is stored and no download starts.
     */
    public static void initialize(String pubPrefJSONUrl, Reward rd, Context context) {
        if(pubPrefJSONUrl != null) {
            if (pubPrefJSONUrl.length() > 0) {
                if (rd != null) {
                    rewardDelegate = rd;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    //>= API 11
                    new jsonRequester(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pubPrefJSONUrl);
                } else {
                    new jsonRequester(context).execute(pubPrefJSONUrl);
                }
            }
        }
    }

    /**
     * jsonRequester clears this flag when the download throws.
     */
    public static boolean isInitialized() {
        return DefaultManager.isInitialized;
    }

    public static boolean isAdAvailable() {
        return DefaultManager.isAdAvailable;
    }

    /**
     * Returns at once; a finished load is reported through onAdLoaded from cycleRequester.
     */
    public static void loadAd(Context context) {
        //To Service to check for Ads in DB, if cap not achieved etc.
            Intent startServiceIntent = new Intent(context, WEService.class);
            startServiceIntent.setAction("CycleRequestor");
            context.startService(startServiceIntent);
    }

    /**
     * Shows nothing unless a load marked an ad loaded and today's watch count is within the device
     * cap.
     */
    public static void showAd(Context context) {
        Intent startServiceIntent = new Intent(context, WEService.class);
        startServiceIntent.setAction("showAd");
        context.startService(startServiceIntent);
    }


    //Rewards delegate calls - Start
    public static void onAdLoaded() {
        if (rewardDelegate != null) {
            rewardDelegate.onAdLoaded();
        }
    }

    public static void onAdOpened() {
        if (rewardDelegate != null) {
            rewardDelegate.onAdOpened();
        }
    }

    public static void onVideoStarted() {
        if (rewardDelegate != null) {
            rewardDelegate.onVideoStarted();
        }
    }

    public static void onAdClicked() {
        if (rewardDelegate != null) {
            rewardDelegate.onAdClicked();
        }
    }

    public static void onAdLeftApplication() {
        if (rewardDelegate != null) {
            rewardDelegate.onAdLeftApplication();
        }
    }

    public static void onRewarded() {
        if (rewardDelegate != null) {
            rewardDelegate.onRewarded();
        }
    }

    public static void onAdClosed() {
        if (rewardDelegate != null) {
            rewardDelegate.onAdClosed();
        }
    }

    //Rewards delegate calls - End

    private static class jsonRequester extends AsyncTask<String, Void, Void> {
        Context jsonRequesterContext;
        private jsonRequester (Context context) {
            jsonRequesterContext = context;
        }
        @Override
        protected Void doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                String jsonURL =  params[0];
                JSONParser jsonParser = new JSONParser();
                jsonObject = jsonParser.makeHttpRequest(jsonURL, "GET", jsonRequesterContext);
            } catch (Exception e){
                DefaultManager.isInitialized = false;
                Log.e("ZWE_SDK", "Exception in jsonRequester - " + e.toString());
            }
            if(jsonObject != null) {
                // When "isDateEqual" is true the stored preferences are kept and the downloaded
                // JSON is not applied.
                boolean state = jsonRequesterContext.getSharedPreferences("ZWE",Context.MODE_PRIVATE).getBoolean("isDateEqual",false);
                if(state) {
                    Log.i("ZWE_SDK", "JSON File unaltered");
                } else {
                    Log.i("ZWE_SDK", "JSON File altered");
                    PreferenceLoader.setPreferences(jsonObject, jsonRequesterContext);
                }
                // This start intent has no action, so WEService only runs its one-time setup;
                // loadAd then sends CycleRequestor to begin the first fetch.
                Intent startServiceIntent = new Intent(jsonRequesterContext, WEService.class);
                jsonRequesterContext.startService(startServiceIntent);
                loadAd(jsonRequesterContext);

            } else {
                Log.i("ZWE_SDK", "JSON File not downloaded - abandoning request");
            }
            return null;
        }
    }


}
