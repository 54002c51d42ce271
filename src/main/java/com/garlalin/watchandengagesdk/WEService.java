/*
 * Runs the SDK's ad cycle as a background service driven by intent actions. "CycleRequestor"
 * resets the daily watch count when the stored day changes, checks the per-device daily cap,
 * deletes expired ad media and records, and starts a cycleRequester task to fetch ads. "showAd"
 * raises the persisted watch count and opens WatchAndEngageActivity while the cap is not exceeded.
 * "FireUrl", sent every minute by the alarm set in onCreate, sends stored tracker URLs through
 * EventTrigger tasks. The paths share state through static DefaultManager flags and the "ZWE"
 * SharedPreferences file, and isCycleRequestorRunning and isAdLoaded tie the fetch, show and
 * tracker paths together.
 */
package com.garlalin.watchandengagesdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.garlalin.watchandengagesdk.activity.WatchAndEngageActivity;
import com.garlalin.watchandengagesdk.database.SQLHelper;
import com.garlalin.watchandengagesdk.utils.MyLocation;
import com.garlalin.watchandengagesdk.utils.NetworkUtil;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WEService extends Service {

    /**
     * Filled in onCreate and fetched again in the showAd branch; it holds the repeating FireUrl
     * alarm.
     */
    AlarmManager alarmManager;

    /**
     * Static, so it lasts as long as the process: a service instance created again after being
     * killed does not repeat the one-time setup in onStartCommand.
     */
    static boolean run = false;

    @Override
    public void onCreate() {
        super.onCreate();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        //Fire URL - Set Alarm Manager
        Intent startServiceIntent = new Intent(getApplicationContext(), WEService.class);
        startServiceIntent.setAction("FireUrl");
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each onCreate,
        // so setRepeating replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntentForTrigger = PendingIntent.getService(getApplicationContext(), 0,
                startServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first FireUrl arrives about 2 seconds after creation, then every 60000 ms; RTC does
        // not wake the device, so ticks due during sleep are delivered once it wakes.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + (2 * 1000),
                60000L, pendingIntentForTrigger);

        //Get the user's location
        try {
            // Either coarse or fine permission is enough to start the lookup; with neither,
            // nothing is fetched and the location already held by DefaultManager stays as it was.
            if(isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") ||
                    isPermissionGranted(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                //Location fetching start
                MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
                    @Override
                    public void gotLocation(Location location) {
                        // A null result is ignored, so a failed lookup never overwrites the stored
                        // location.
                        if(location != null) {
                            Log.d("ZWE_SDK", "LAT " + location.getLatitude() + ", LON " + location.getLongitude());
                            Log.d("ZWE_SDK", "Location time " + location.getTime());
                            DefaultManager.setCurrentLocation(WEService.this.getApplicationContext(), location);
                        }
                    }
                };
                MyLocation myLocation = new MyLocation();
                myLocation.getLocation(this, locationResult);
            } else {
                Log.d("ZWE_SDK", "No permission to access location apis");
            }
        } catch (Exception ex) {
            // Location errors are only logged, so the alarm set above and service creation are not
            // undone by them.
            Log.i("ZWE_SDK", "Location Fetching --> Failed: " + ex.getMessage());
        }
        //Location fetching end
    }

    /**
     * Checks the actions in a fixed order, CycleRequestor, then showAd, then FireUrl, each
     * compared case-insensitively. An intent with no action, or the null intent of a sticky
     * restart, only gets the one-time setup. Returning START_STICKY asks the system to recreate
     * the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SQLHelper DAO = SQLHelper.getInstance(getApplicationContext());
        boolean complete;
        try {
            // The catch repeats the same setup, so a context is in place even when the first
            // attempt threw after run was set.
            if (!run) {
                run = true;
                DefaultManager.applicationContext = getApplicationContext();
                PreferenceLoader.initPreferences(getApplicationContext());
                Log.d("ZWE_SDK", "Run WE executed - TRUE");
            }
        } catch (Exception ex) {
            Log.i("ZWE_SDK", "WEService Class: Problem with Context. Fixing it!" + ex.getMessage());
            DefaultManager.applicationContext = getApplicationContext();
            PreferenceLoader.initPreferences(getApplicationContext());
        }

        //<editor-fold desc="CycleRequester">
        if (intent != null && intent.getAction() != null) {
            Log.i("ZWE_SDK", "intent.getAction() = " + intent.getAction());
            if (intent.getAction().equalsIgnoreCase("CycleRequestor")) {
                // Loading is marked before any check; the flags are cleared again in the cap
                // branch below or at the end of cycleRequester, and stay set when there is no
                // connection.
                DefaultManager.isAdLoading = true;
                DefaultManager.isAdLoaded = false;
                calc_epoch();

                SharedPreferences reseter = getApplicationContext().getSharedPreferences("ZWE", Context.MODE_PRIVATE);
                // "complete" is written true by cycleRequester when it finishes and by the cap
                // branch; while false, as before any cycle has finished, the cleanup branch below
                // runs instead.
                complete = reseter.getBoolean("complete", false);
                Log.d("ZWE_SDK", "WEService - Before Stats, completed = " + complete);
                Log.d("ZWE_SDK", "WEService - Current Time " + (System.currentTimeMillis() / 1000) / 60 + " mins");
                SharedPreferences.Editor edit = reseter.edit();
                String storedDate = reseter.getString("date", DefaultManager.dateToday);
                String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
                // When the stored day string differs from today's yyyy-MM-dd, the watch count goes
                // back to 0 both in preferences and in memory before the cap is read.
                if (!storedDate.equalsIgnoreCase(currentDate)) {
                    edit.putInt("adWatchCounter", 0);
                    edit.apply();
                    DefaultManager.adWatchCounter = 0;
                }
                // The in-memory counter is only the fallback when the key is missing.
                int value = reseter.getInt("adWatchCounter", DefaultManager.adWatchCounter);
                int deviceCap = reseter.getInt("deviceCap", DefaultManager.deviceCap);
                boolean isCapAchieved = false;
                if (complete && !DefaultManager.isCycleRequestorRunning) {
                    Log.d("ZWE_SDK", "Total PLayed = " + String.valueOf(DAO.totalPlayed()) + " : DefaultManager.deviceCap = " + DefaultManager.deviceCap);
                    // A cap of -1 means no limit. With a cap of 3, value 3 counts as reached and
                    // nothing is fetched; value 2 goes on to fetch.
                    if (deviceCap != -1) {
                        if (value >= deviceCap) {
                            isCapAchieved = true;
                        }
                    }
                    if (isCapAchieved) {  //Cap Achieved
                        edit.putBoolean("complete", true);
                        edit.apply();
                        // Loading ends here with no network request, and the flags are left as if
                        // a load had finished.
                        DefaultManager.resetVAST(getApplicationContext());
                        DefaultManager.pauseMonitor = true;
                        DefaultManager.isAdLoading = false;
                        DefaultManager.isAdLoaded = true;
                    } else {
                        //Cap not achieved, fetch from server if connected
                        Log.d("ZWE_SDK", "Receiver_Class_WEService - c2: totalPlayed < VastEntries ");
                        Log.d("ZWE_SDK", "NetworkUtil.isConnected(getApplicationContext()) = " + NetworkUtil.isConnected(getApplicationContext()));
                        // Connection type 1 is Wi-Fi and 2 is mobile or any other connected
                        // network; with no connection no task starts.
                        if ( NetworkUtil.isConnected(getApplicationContext()) ) {
                            if (NetworkUtil.isConnectedWifi(getApplicationContext())) {
                                DefaultManager.ConnectionType = 1;
                            } else if (NetworkUtil.isConnectedMobile(getApplicationContext())) {
                                DefaultManager.ConnectionType = 2;
                            } else {
                                DefaultManager.ConnectionType = 2;
                            }
                            // On API 11 and later the task runs on the shared thread pool, so it
                            // is not queued behind other AsyncTasks such as EventTrigger on the
                            // serial default executor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new cycleRequester(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new cycleRequester(getApplicationContext()).execute();
                            }
                        }
                        Log.d("ZWE_SDK", "(DAO.adsRemaining() && DefaultManager.Ad_q.isEmpty()) returning -- 1");
                    }
                } else if (!DefaultManager.isCycleRequestorRunning) {
                    Log.d("ZWE_SDK", "(!DefaultManager.monitorRunning)");
                    // Keys are ad ids and values are media file paths, for the ads that the DAO
                    // treats as expired under adMediaExpiryDuration.
                    SparseArray<String> expiredAds = DAO.getExpiredAds(DefaultManager.adMediaExpiryDuration);
                    Log.d("ZWE_SDK", "expiredAds.size() = " + expiredAds.size());
                    List<String> adIdList = new ArrayList<String>();
                    try {
                        for (int y = 0; y < expiredAds.size(); y++) {
                            String mediaFilePath;
                            int adid;
                            adid = expiredAds.keyAt(y);
                            mediaFilePath = expiredAds.get(adid);
                            adIdList.add(String.valueOf(adid));
                            Log.d("ZWE_SDK", "Deleting media file - " + mediaFilePath);
                            // A null path skips the file deletion, but its id is already in
                            // adIdList, so its database rows are still cleared.
                            if(mediaFilePath != null) {
                                File delFile = new File(mediaFilePath);
                                delFile.delete();
                                Log.d("ZWE_SDK", "Media file deleted - " + mediaFilePath);
                            }
                        }
                        // Trackers and VAST records are cleared only when at least one ad expired;
                        // an exception anywhere in this block is printed and the fetch below still
                        // goes ahead.
                        if(adIdList.size() > 0) {
                            DAO.clearEventTrackers(adIdList.toArray(new String[0]));
                            Log.d("ZWE_SDK", "DAO.clearEventTrackers = " + adIdList.size());
                            DAO.clearVASTRecords(adIdList.toArray(new String[0]));
                            Log.d("ZWE_SDK", "DAO.clearVASTRecords = " + adIdList.size());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //If Internet is not available don't fetch new ads from server
                    Log.d("ZWE_SDK", "NetworkUtil.isConnected(getApplicationContext()) = " + NetworkUtil.isConnected(getApplicationContext()));
                    if (NetworkUtil.isConnected(getApplicationContext())) {
                        if (NetworkUtil.isConnectedWifi(getApplicationContext())) {
                            DefaultManager.ConnectionType = 1;
                        } else if (NetworkUtil.isConnectedMobile(getApplicationContext())) {
                            DefaultManager.ConnectionType = 2;
                        } else {
                            DefaultManager.ConnectionType = 2;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new cycleRequester(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new cycleRequester(getApplicationContext()).execute();
                        }
                    }
                } else {
                    Log.d("ZWE_SDK", "WEService - Cycle Requester already running");
                }
            }
        }
        //</editor-fold>

        //<editor-fold desc="Show WE Activity">
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("showAd")) {
                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Nothing is shown unless an earlier load cycle set isAdLoaded.
                if (DefaultManager.isAdLoaded) {
                    Log.d("ZWE_SDK", "WEService - showAd");
                    SharedPreferences reseter = getApplicationContext().getSharedPreferences("ZWE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = reseter.edit();
                    // Counted on from the stored count, which a restart keeps.
                    DefaultManager.adWatchCounter = reseter.getInt("adWatchCounter", DefaultManager.adWatchCounter) + 1;
                    edit.putInt("adWatchCounter", DefaultManager.adWatchCounter);
                    edit.apply();
                    Log.d("ZWE_SDK", "WEService - showAd - adWatchCounter = " + DefaultManager.adWatchCounter);
                    // apply() updates the in-memory preferences at once, so this reads back the
                    // counter just written.
                    int value = reseter.getInt("adWatchCounter", DefaultManager.adWatchCounter);
                    int deviceCap = reseter.getInt("deviceCap", DefaultManager.deviceCap);
                    boolean isCapAchieved = false;
                    Log.d("ZWE_SDK", "Total PLayed = " + DAO.totalPlayed() + " : DefaultManager.deviceCap = " + DefaultManager.deviceCap);
                    // value already counts this showing, so the cap is passed only beyond it.
                    if (deviceCap != -1) {
                        // With a cap of 3, the third showing has value 3 and is shown; a fourth
                        // has value 4 and is refused, though the counter stays at 4.
                        if (value > deviceCap) {
                            isCapAchieved = true;
                        }
                    }
                    if (!isCapAchieved) {
                        Intent start_bn = new Intent();
                        start_bn.setClass(getApplicationContext(), WatchAndEngageActivity.class);
                        start_bn.setAction(WatchAndEngageActivity.class.getName());
                        // NEW_TASK is needed to start an activity from the application context;
                        // EXCLUDE_FROM_RECENTS keeps the ad out of the recent apps list.
                        start_bn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        getApplicationContext().startActivity(start_bn);
                    } else {
                        Log.i("ZWE_SDK", "Not showing ad as Device Cap achieved for the day - adWatchCounter = " + DefaultManager.adWatchCounter + " - deviceCap = " + deviceCap);
                    }
                } else {
                    Log.i("ZWE_SDK", "WEService - showAd returning as ad not loaded");
                }
            }
            //</editor-fold>

            //<editor-fold desc="Fire URL Service">
            if (intent != null && intent.getAction() != null) {
                // Impression trackers come first: when any are stored, only they are fired on this
                // tick and other event URLs wait for a later alarm tick.
                if (intent.getAction().equalsIgnoreCase("FireUrl")) {
                    boolean isImpTrackerAvailable = false;
                    ArrayList<String> mArrayList = DAO.fetchImpressionTrackers();
                    int listSize = mArrayList.size();
                    if(listSize == 0) {
                        Log.i("ZWE_SDK", "WEService - Fire URL - No Impression Tracker URLs to fire");
                    } else {
                        Log.i("ZWE_SDK", "WEService - Fire URL - Count of Impression Tracker URLs to fire - " + listSize);
                        isImpTrackerAvailable = true;
                        fireTrackers(mArrayList);
                    }

                    if(!isImpTrackerAvailable) {
                        //Fetch all events that have occurred
                        mArrayList = DAO.fetchOccurredEvents();
                        listSize = mArrayList.size();
                        if (listSize == 0) {
                            Log.i("ZWE_SDK", "WEService - Fire URL - No URLs to fire");
                        } else {
                            Log.i("ZWE_SDK", "WEService - Fire URL - Count of URLs to fire - " + listSize);

                            // Other event URLs are fired only while urlFireState is set and no
                            // cycleRequester is running; otherwise they wait for a later tick.
                            if (DefaultManager.urlFireState && !DefaultManager.isCycleRequestorRunning) {
                                fireTrackers(mArrayList);
                            }
                        }
                    } else {
                        //As the ImpressionTracker was available and was fired
                        Log.i("ZWE_SDK", "WEService - Fire URL - Other Trackers to be picked in next iteration as only Impression Tracker URLs to be fired in this iteration");
                    }
                }
                //</editor-fold>
            }
        }
        return START_STICKY;
    }

    /**
     * Starts one EventTrigger per URL, running in parallel on API 11 and later. Connectivity is
     * checked before each URL, and a URL met while offline gets no task in this call.
     */
    private void fireTrackers(ArrayList<String> mArrayList) {
        for(int i=0; i<mArrayList.size(); i++) {
            if (NetworkUtil.isConnected(getApplicationContext())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    //>= API 11
                    EventTrigger evt = new EventTrigger(getApplicationContext());
                    evt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mArrayList.get(i));
                } else {
                    EventTrigger evt = new EventTrigger(getApplicationContext());
                    evt.execute(mArrayList.get(i));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * During an IPC call this checks the calling process as well as this app; otherwise it checks
     * only this app.
     */
    public static boolean isPermissionGranted(Context context, String androidPermission) {
        return context.checkCallingOrSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED;
    }


    @SuppressLint("SimpleDateFormat")
    private static void calc_epoch() {
        SimpleDateFormat zdf = new SimpleDateFormat("dd/MM/yyyy");
        Calendar current = Calendar.getInstance(TimeZone.getTimeZone("US/Eastern"));
        Date epochStart = null, today = null;
        try {
            epochStart = zdf.parse("01/01/2007");
            today = zdf.parse(zdf.format(current.getTime()));
        } catch (Exception ex) {
            Log.i("ZWE_SDK", "Exception is calculating epoch - " + ex.getMessage());
        }
        DefaultManager.epochTime = ((today.getTime() - epochStart.getTime())) / 1000 / 60;
    }

    /**
     * Sends one tracker URL as a GET with the SDK user agent and the stored cookie, saves the
     * cookie merged with any Set-Cookie headers, and asks the DAO to mark the URL tracked only for
     * a status below 300.
     */
    class EventTrigger extends AsyncTask<String, Void, Void> {

        Context eventUrlContext;

        public EventTrigger(Context context) {
            eventUrlContext = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            Thread.currentThread().setName("Event Trigger");
            String TIUrl = params[0];
            HttpGet zget = new HttpGet();
            DefaultHttpClient zClient = new DefaultHttpClient();
            SharedPreferences preferenceFile = eventUrlContext.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferenceFile.edit();
            try {
                SQLHelper DAO = SQLHelper.getInstance(eventUrlContext);
                String useragent = DefaultManager.getZedoUserAgent();
                String zCkValue, zCkName = "";
                zget.setHeader("User-Agent", useragent);
                // The first request, before any cookie is stored, builds one with
                // CookieHandler.initializeCookie.
                if (preferenceFile.contains("Cookie")) {
                    zCkValue = preferenceFile.getString("Cookie", DefaultManager.cookieValue);
                } else {
                    zCkValue = CookieHandler.initializeCookie();
                }
                zCkName = "Cookie";
                Log.d("ZWE_SDK", "Cookie from the WE end is set");
                zget.setURI(new URI(TIUrl.trim()));
                zget.setHeader(zCkName.trim(), zCkValue.trim());

                Log.d("ZWE_SDK", "Cookie String set");
                HttpResponse zResponse = zClient.execute(zget);
                if (zResponse != null) {
                    Log.d("ZWE_SDK", "EventTrigger: Response received");
                }
                // The merged cookie is saved before the status check, so error responses update it
                // too; commit() blocks, which is acceptable on this worker thread.
                DefaultManager.cookieValue = CookieHandler.mergeReqRespCookies(zResponse.getHeaders("Set-Cookie"), zCkValue);
                edit.putString("Cookie", DefaultManager.cookieValue);
                edit.commit();
                int zResponseCode = zResponse.getStatusLine().getStatusCode();
                // Redirects count as failures: a 204 marks the URL tracked, a 302 throws here and
                // skips isTracked.
                if (zResponseCode >= 300) {
                    throw new Exception("Error from Example Server (Impression Trigger). Response Code is :" + zResponseCode);
                }
                Log.i("ZWE_SDK", "Url fired:" + TIUrl);
                DAO.isTracked(TIUrl);
            } catch (Exception ex) {
                Log.i("ZWE_SDK", "Exception in Requester(Impression Trigger): " + ex.getMessage());
            } finally {
                // Shuts down this task's own client and its connections on both success and
                // failure.
                zClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }


    /**
     * Runs one fetch cycle on a worker thread. It skips Requester.requester when VASTEntryCounter
     * has reached deviceCap or excptn is set, then marks the cycle complete, clears the running
     * and loading flags, and sets isAdLoaded and Vast_srv from isAdAvailable.
     */
    public static class cycleRequester extends AsyncTask<Void, Void, Void> {
        Context cycleContext;

        public cycleRequester(Context context) {
            cycleContext = context;
        }

        @Override

        protected Void doInBackground(Void... x) {
            DefaultManager.isCycleRequestorRunning = true;
            Log.d("ZWE_SDK", "DefaultManager.VASTEntryCounter = " + DefaultManager.VASTEntryCounter);
            Log.d("ZWE_SDK", "DefaultManager.deviceCap = " + DefaultManager.deviceCap);
            Log.d("ZWE_SDK", "DefaultManager.excptn = " + DefaultManager.excptn);
            boolean isCapAchieved = false;
            if (DefaultManager.deviceCap != -1) {
                if (DefaultManager.VASTEntryCounter >= DefaultManager.deviceCap) {
                    isCapAchieved = true;
                }
            }
            // With a cap of 5 and VASTEntryCounter 5 nothing is requested. excptn is cleared at
            // the end, so a failure skips only the next request.
            if (!isCapAchieved && !DefaultManager.excptn) {
                Requester.requester(cycleContext);
            }
            Log.i("ZWE_SDK", "WE Service has completed its work");
            SharedPreferences reseter = cycleContext.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = reseter.edit();
            // commit() writes at once on this thread, so the next CycleRequestor sees complete
            // true and takes the cap-and-fetch branch.
            edit.putBoolean("complete", true);
            edit.commit();
            DefaultManager.isCycleRequestorRunning = false;
            DefaultManager.isAdLoading = false;

            if (DefaultManager.isAdAvailable) {
                DefaultManager.Vast_srv = true;
                DefaultManager.isAdLoaded = true;
                // Called on this background thread, so the host's Reward.onAdLoaded runs off the
                // main thread.
                ZedoWatchAndEngage.onAdLoaded();
            } else{
                DefaultManager.Vast_srv = false;
                DefaultManager.isAdLoaded = false;
            }
            DefaultManager.excptn = false;
            return null;
        }
    }


}
