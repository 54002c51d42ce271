/*
 * Downloads this device's profile from a server and spreads its parts over local event tables. A
 * fetch is skipped while the last recorded download is under three hours old. fetchProfileIfDue
 * checks that time and the static fetching flag, then scheduleFetch arms a one-second Timer that
 * starts ProfileFetchTask, which calls fetchProfile in the background. fetchProfile posts the app
 * keys and the device and user ids; it records the download time for any non-empty reply and
 * passes it to processProfiles. processProfiles takes the first profile whose device id matches
 * and replaces the user profile, gender, wifi, interest, location and geo tables with its data.
 * Exceptions are swallowed throughout, and the fetching flag is cleared in fetchProfile's finally
 * block or by scheduleFetch for an unregistered device.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.service.network.HttpClient;
import velverix.context.storage.EventDatabase;
import velverix.context.storage.EventRecord;
import velverix.context.utility.PrefsHelper;
import velverix.context.voting.VotingManager.Voting.InterestType;

public class ProfileSyncManager {

    private Context context;
    /**
     * Holds the one-shot Timer made by scheduleFetch; cancelTimer cancels it and sets it back to
     * null.
     */
    private Timer timer;

    int retryCount;
    boolean loaded;
    /**
     * Runs fetchProfile off the main thread and drops any exception. As an inner class it works on
     * this manager's context and fields.
     */
    class ProfileFetchTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                fetchProfile();
            } catch(Exception ex) {
            }
            return null;
        }
    }

    /**
     * Static, so it guards across all instances. While it is true, fetchProfileIfDue schedules
     * nothing; fetchProfile clears it, or scheduleFetch for an unregistered device.
     */
    private static boolean fetching;

    public ProfileSyncManager(Context context) {
        this.context = context;
        timer=null;
        retryCount = 0 ;
        loaded = false;
    }

    /**
     * Reads the key from the application's manifest meta-data. A missing package or a missing
     * meta-data bundle (the NullPointerException) yields an empty string, while a bundle without
     * the key makes Bundle.getString return null.
     */
    private String getAppKey()
    {
        String key = "";
        try {
            key = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.velverix.analytics.appkey");
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (NullPointerException ex) {
        }
        return key;
    }

    /**
     * Same lookup as getAppKey, for the API key entry.
     */
    private String getApiKey()
    {
        String key = "";
        try {
            key = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.velverix.analytics.apikey");
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (NullPointerException ex) {
        }
        return key;
    }

    /**
     * Same lookup as getAppKey, for the app id entry.
     */
    private String getAppId() {
        String key = "";
        try {
            key = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.velverix.analytics.appid");
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (NullPointerException ex) {
        }
        return key;
    }

    public void fetchProfileIfDue() {
        try {
            // 3 h = 10,800,000 ms, which fits in an int.
            final int SYNC_THRES = 3*60*60*1000;
            long due, lastExecTime = 0;

            lastExecTime=PrefsHelper.getLong("appLastDataDownloadTime", context);
            long currentTime = System.currentTimeMillis();
            // The values 1000 and -1 only mark due and not due; neither is used as a delay.
            due = 1000L;

            // Example: last download at 12:00, now 14:30 gives 2.5 h < 3 h, so nothing is
            // scheduled; at 15:00 the gap equals the threshold and a fetch is scheduled. A stored
            // value of 0 or less always counts as due.
            if( lastExecTime >0 &&
                    ( (currentTime-lastExecTime) < SYNC_THRES ) )
                due = -1L;
            if (due != -1L )
            {
                // The static flag keeps a second fetch from being scheduled by any instance while
                // one is pending.
                if(!fetching) {
                    fetching = true;
                    retryCount = 0;
                    scheduleFetch();
                }
            }
        } catch(Exception ex) {

        }
    }
    /**
     * Expects a JSON array of profiles. Entries whose "did" differs from this device's id,
     * ignoring case, are skipped, and so is any entry that throws before its sections are stored.
     * The first matching entry is stored section by section, then the method returns.
     */
    public void processProfiles(String response, float rssiValue) {
        JSONArray profiles = null;

        try {
             profiles = new JSONArray(response);
            if(profiles == null)
                return;
                EventDatabase eventDatabase = EventDatabase.getInstance(context);
                String did = Api.getDeviceId(context);
                if(profiles!= null && profiles.length()>0) {
                    for (int i = 0; i < profiles.length(); i++) {
                        try {
                            JSONObject profile = profiles.getJSONObject(i);
                            // getString throws when "did" is missing; the per-entry catch then
                            // moves on to the next entry.
                            String deviceid = profile.getString("did");
                            if(deviceid.equalsIgnoreCase(did) == false)
                                continue;
                            long lastupdated = 0;
                            try {
                                // If the object, its "date" field or the parse fails, lastupdated
                                // stays 0 and every record stored below carries 0.
                                JSONObject lastupdatedobject = profile.getJSONObject("lastupdated");
                                String mDate = lastupdatedobject.getString("date");
                                // The 'Z' is quoted, so it is matched as a plain character; the
                                // time it marks is UTC, so the format reads it in UTC.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date = format.parse( mDate );
                                lastupdated =  date.getTime();
                            } catch(Exception ex) {

                            }
                            // Record times are in seconds, while lastupdated is in milliseconds.
                            long currentTime = System.currentTimeMillis() / 1000;
                            try {
                                EventDatabase eventTable = EventDatabase.getInstance(context);
                                // Old rows are deleted first, so the table holds only this profile
                                // afterwards.
                                List<EventRecord> items = eventTable.query(EventDatabase.EventTable.EUserProfileTbl, 0, "");
                                if(items!=null && items.size()>0) {
                                    for(EventRecord table : items) {
                                        eventTable.delete(table);
                                    }
                                }
                                EventRecord table = new EventRecord();
                                table.setTable(EventDatabase.EventTable.EUserProfileTbl.toString());
                                table.setTime(currentTime);
                                table.setLastUpdated(lastupdated);
                                table.setData(profile.toString());
                                eventDatabase.insert(table);
                            } catch(Exception ex) {

                            }
                            try {
                                EventDatabase eventTable = EventDatabase.getInstance(context);
                                List<EventRecord> items = eventTable.query(EventDatabase.EventTable.EGenderFrequentTbl, 0, "");
                                if(items!=null && items.size()>0) {
                                    for(EventRecord table : items) {
                                        eventTable.delete(table);
                                    }
                                }
                                // getString throws when "gender" is absent; the old rows are
                                // already gone by then, so the gender table is left empty.
                                String gender = profile.getString("gender");
                                if(gender!=null) {
                                    EventRecord table = new EventRecord();
                                    table.setTable(EventDatabase.EventTable.EGenderFrequentTbl.toString());
                                    table.setTime(currentTime);
                                    table.setLastUpdated(lastupdated);
                                    table.setData(gender);
                                    eventDatabase.insert(table);
                                }
                            } catch(Exception ex) {

                            }
                            try {
                                // Each section has its own try, so a missing or malformed key
                                // skips only that section. Each save method clears its table
                                // before inserting.
                                JSONArray wifies = profile.getJSONArray("wifihulls");
                                if(wifies!=null) {
                                    saveWifi(wifies.toString(), 1.0f, lastupdated);
                                }
                            } catch(Exception ex) {
                            }
                            try {
                                JSONArray interests = profile.getJSONArray("Interests");
                                // An empty interests array skips saveInterests entirely, so
                                // earlier interest rows stay in place. Empty wifi or location
                                // arrays still clear their tables.
                                if(interests!=null && interests.length()>0) {
                                    saveInterests(interests.toString(), 1.0f, lastupdated);
                                }
                            } catch(Exception ex) {
                            }
                            try {
                                JSONArray locations = profile.getJSONArray("locationhull");
                                if(locations!=null) {
                                    saveLocations(locations.toString(), 1.0f, lastupdated);
                                }
                            } catch(Exception ex) {
                            }
                            try {
                                JSONObject geos = profile.getJSONObject("geo");
                                if(geos!=null) {
                                    saveGeo(geos.toString(), 1.0f, lastupdated);
                                }
                            } catch(Exception ex) {
                            }
                            try {
                              int intervalTime = profile.getInt("pushInterval");
                              if(intervalTime < 0) {
                                  PrefsHelper.putLong("pushGlobalDiffTime", (intervalTime*60*1000), context);
                              }
                            } catch (Exception ex) {
                            }
                            try {
                                int intervalTime = profile.getInt("delaySInterval");
                                if(intervalTime < 0) {
                                    PrefsHelper.putLong("delaySessionInterval", (intervalTime*1000), context);
                                }
                            } catch (Exception ex) {
                            }
                            try {
                                // The attribution name is stored only when it is non-empty;
                                // otherwise the earlier value is kept.
                                String attributes = profile.getString("refname");
                                if(attributes!=null && attributes.length()>0) {
                                    PrefsHelper.putString("profileAttributionInfo", attributes, context);
                                }
                            } catch(Exception ex) {
                            }
                            // only the first profile matching this device is applied
                            return;
                        }  catch(Exception ex) {

                        }
                    }
                }
        } catch (Exception ex) {
        }
    }
    /**
     * Replaces the interest table with a single record holding the whole array string, then asks
     * Api to start voting of the INTEREST type. rssiValue is not read here.
     */
    public void saveInterests(String response, float rssiValue, long lastupdated) {
        try {
            EventDatabase eventTable = EventDatabase.getInstance(context);
            try {
                List<EventRecord> items = eventTable.query(EventDatabase.EventTable.EInterestFrequentTbl, 0, "");
                // If query returns null, the loop throws and the catch skips ahead to the insert.
                for (EventRecord table : items) {
                    eventTable.delete(table);
                }
            } catch (Exception ex) {
            }
            try {
              if(response!=null && response.length()>0) {
                  EventRecord table = new EventRecord();
                  table.setTable(EventDatabase.EventTable.EInterestFrequentTbl.toString());
                  table.setTime(System.currentTimeMillis() / 1000);
                  table.setData(response);
                  table.setLastUpdated(lastupdated);
                  eventTable.insert(table);
              }
            } catch(Exception ex) {

            }
            // The voting command runs even when the delete or insert failed, since each of those
            // has its own catch.
            String intType = InterestType.INTEREST.toString();
            Api.getInstance().handleCommand("votingmgr_start_voting", "votingmgr_voting_type", intType);
        } catch(Exception ex) {

        }
    }

    /**
     * Runs only for a registered device. The fetch starts on the AsyncTask thread pool one second
     * later. For an unregistered device nothing is scheduled, and the fetching flag set by
     * fetchProfileIfDue is cleared so a later tick tries again.
     */
    public void scheduleFetch() {
        try {
            if( Api.isDeviceRegistered(context) ) {
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        ProfileFetchTask fetcher = new ProfileFetchTask();
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            fetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            fetcher.execute();
                        // The one task has run, so its Timer ends.
                        cancelTimer();
                    }
                };
                timer.schedule(task, 1000);
            } else {
                fetching = false;
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Clears the location table, then inserts one record per object in the array. If the database
     * instance cannot be obtained, it returns without changing anything.
     */
    public void saveLocations(String response, float rssiValue, long lastupdated) {
        EventDatabase eventTable = null;
        try {
            eventTable = EventDatabase.getInstance(context);
        } catch(Exception ex) {
            return;
        }

        try {
            List<EventRecord> items = eventTable.query(EventDatabase.EventTable.ELocationFrequentTbl, 0, "");
            for(EventRecord table : items) {
                eventTable.delete(table);
            }
        } catch(Exception ex) {

        }

        try {
            JSONArray locations = new JSONArray(response);
            if (locations != null) {

                // An element that is not an object makes getJSONObject throw; that element is
                // skipped and the loop goes on.
                for (int i = 0; i < locations.length(); i++) {
                    try {
                        JSONObject jsonGeo = locations.getJSONObject(i);
                        if (jsonGeo != null) {
                            EventRecord table = new EventRecord();
                            table.setTable(EventDatabase.EventTable.ELocationFrequentTbl.toString());
                            table.setTime(System.currentTimeMillis() / 1000);
                            table.setData(jsonGeo.toString());
                            table.setLastUpdated(lastupdated);
                            eventTable.insert(table);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Called from inside the timer's own task once the fetch has started. When timer is already
     * null, the NullPointerException is caught and nothing happens.
     */
    public void cancelTimer() {
        try {
            timer.cancel();
            timer.purge();
            timer = null;
        } catch(Exception ex) {

        }
    }
    /**
     * Clears the geo table and stores the whole geo object string as one record.
     */
    public void saveGeo(String response, float ignore, long lastupdated)  {
        EventDatabase eventTable = null;
        try {
            eventTable = EventDatabase.getInstance(context);
        } catch(Exception ex) {
            return;
        }

        try {
            List<EventRecord> items = eventTable.query(EventDatabase.EventTable.EGeoFrequentTbl, 0, "");
            for(EventRecord table : items) {
                eventTable.delete(table);
            }
        } catch(Exception ex) {

        }

        try {
            EventRecord table = new EventRecord();
            table.setTable(EventDatabase.EventTable.EGeoFrequentTbl.toString());
            table.setTime(System.currentTimeMillis() / 1000);
            table.setData(response);
            table.setLastUpdated(lastupdated);
            eventTable.insert(table);
        } catch(Exception ex) {

        }
    }
    /**
     * Sends the identifiers as a form body and stores a usable reply. The finally block always
     * clears the fetching flag.
     */
    public void fetchProfile() {
        boolean error = false;
        String content  = "";
        try {
            String userId = Api.getUserId(context);

            String aid = Api.getDeviceId(context);
            String alias = ContextSdk.getAlias(context);
            // With no alias set, the device id is sent as "userid".
            if(alias == null || alias.length() <=0)
                alias = Api.getDeviceId(context);

            JSONObject json = new JSONObject();
            try {
                json.put("userid", alias);
                json.put("device_id", aid);
                json.put("appuserid", userId);
            } catch(Exception ex) {

            }

            content ="app_id=" + getAppId() + "&app_key=" + getAppKey() + "&api_key=" + getApiKey();
            content = content + "&args=";
            try {
                // If encoding fails, args is sent empty and the request still goes out.
                content += URLEncoder.encode(json.toString(), "UTF-8");
            } catch(Exception ex) {

            }
            String childId = ContextSdk.getChildId(context);
            content += "&childAppId=" + childId;
            content = content + "&sdk_version=SDK_v2.2.1";
            content = content + "&sdk_i_version=221";
            HttpClient httpClient = new HttpClient(context);
            String response= httpClient.request("https://api.analytix.example/o/profile?", content, true);
            // A null response throws here and ends in the catch, with nothing stored.
            response = response.trim();
            int status_code = httpClient.getStatusCode();
            // A non-200 reply is ignored and no download time is recorded, so the next
            // fetchProfileIfDue is due again.
            if(status_code != 200)
                error = true;
            else {
                retryCount = 0;
            }

            if(response!=null && response.length() > 0 && !error) {
                // Replies of "false", "null" or "[]", in any case, mean no profile: no time is
                // stored and nothing is processed.
                if(!response.equalsIgnoreCase("false") && !response.equalsIgnoreCase("null")) {
                    if(!response.equalsIgnoreCase("[]")) {
                        // The time is stored before processing, so a reply with no matching device
                        // still blocks new fetches for three hours.
                        PrefsHelper.putLong("appLastDataDownloadTime", System.currentTimeMillis(), context);
                        if(response!=null && response.length()>0)
                            processProfiles(response, 1.0f);
                    }
                }
            }
        } catch(Exception ex) {

        } finally {
            // Cleared even after an exception, so a later tick can fetch again.
            fetching = false;
        }
    }
    /**
     * Clears the wifi table, then inserts one record per object in the trimmed array; an empty
     * array leaves the table empty.
     */
    public void saveWifi(String response, float rssiValue, long lastupdated) {

        EventDatabase eventTable = null;
        try {
            eventTable = EventDatabase.getInstance(context);
        } catch(Exception ex) {
            return;
        }

        try {
            List<EventRecord> items = eventTable.query(EventDatabase.EventTable.EWifiFrequentTbl, 0, "");
            if(items!=null && items.size()>0) {
                for (EventRecord table : items) {
                    eventTable.delete(table);
                }
            }
        } catch(Exception ex) {

        }

        try {
            // A null response throws here, after the table has already been cleared.
            JSONArray wifies = new JSONArray(response.trim());
            if(wifies!=null && wifies.length()>0) {

                for(int i = 0; i < wifies.length(); i++) {
                    try {
                        JSONObject jsonWifi = wifies.getJSONObject(i);
                        if(jsonWifi!=null) {
                            EventRecord table  = new EventRecord();
                            table.setTable(EventDatabase.EventTable.EWifiFrequentTbl.toString());
                            table.setTime(System.currentTimeMillis()/1000);
                            table.setLastUpdated(lastupdated);
                            table.setData(jsonWifi.toString());
                            eventTable.insert(table);
                        }
                    } catch(Exception ex) {

                    }
                }
            }
        } catch(Exception ex) {

        }
    }

}
