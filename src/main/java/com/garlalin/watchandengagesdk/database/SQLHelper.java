/*
 * Keeps a local SQLite store of ad records and the event-tracking URLs attached to them.
 * getInstance hands out one shared helper, which opens a database with two tables. AdServing holds
 * one row per ad, upserted by parserToDB, with media and companion paths, the Curl value, question
 * and answer text, a play cap (counter), a played tally and timestamps. EventTracker holds rows
 * keyed by ad id and event id, with a URL and two tallies. After storing an ad and its trackers,
 * callers record downloads, plays and fired events, then read back paths, today's play totals,
 * pending tracker URLs, or ads whose last access is old enough to purge.
 */
package com.garlalin.watchandengagesdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garlalin.watchandengagesdk.DefaultManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The constructor is private, so getInstance is the only way to get an instance; SQLiteOpenHelper
 * opens or creates the file lazily, on the first getReadableDatabase or getWritableDatabase call.
 */
public final class SQLHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static SQLHelper instance = null;
    private static final String DB_Name = "wedatabase.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops both
     * tables and everything in them.
     */
    private static final int DB_version = 1;
    private static final String Table_Vast = "AdServing";
	private static final String _AdId = "_AdId";
	private static final String Path = "Path";
	private static final String CachePath = "CachePath";
	private static final String Downloaded = "Downloaded";
	private static final String Dtc = "Dtc";
	private static final String Dtm = "Dtm";
	private static final String Curl = "Curl";
	private static final String counter = "counter";
	private static final String played =  "played";
    private static final String companionURL = "companionURL";
    private static final String companionClickThrough = "companionClickThrough";
    private static final String companionDownloadedPath = "companionDownloadedPath";
    private static final String question = "question";
    private static final String answer = "answer";
    private static final String last_accessed_time = "last_accessed_time";
	
	/**
	 * No primary key or unique constraint, so one row per _AdId holds only because parserToDB
	 * checks before inserting. SQLite gives BOOLEAN numeric affinity, so Downloaded holds the 0
	 * and 1 written by parserToDB and downloaderToDB.
	 */
	private static final String AdServing_create = "CREATE TABLE " + Table_Vast + 
			"("+_AdId+" INTEGER,"+ 
			Path +" TEXT,"+
			CachePath +" TEXT,"+ 
			Downloaded + " BOOLEAN,"+
			Dtc + " BIGINT,"+
			Dtm + " BIGINT,"+
			Curl + " TEXT,"+
			counter + " INTEGER,"+
			played + " INTEGER,"+
			companionURL + " TEXT,"+
			companionClickThrough + " TEXT,"+
                        companionDownloadedPath + " TEXT,"+
                        question + " TEXT,"+
                        answer + " TEXT," +
                        last_accessed_time + " BIGINT" + ")";

    private static final String Table_Event_Tracker = "EventTracker";
    private static final String EventID = "EventID";
    private static final String EventUrl = "EventUrl";
    private static final String TrackCount = "TrackCount";
    private static final String hasOccurred = "hasOccurred";
    /**
     * hasOccurred works as a pending tally: hasOccurred() adds 1, isTracked subtracts 1, and the
     * fetch methods return rows where it is at least 1. TrackCount is set by setTrackCount and
     * lowered by 1 on each hasOccurred() call.
     */
    private static final String EventTracker_create = "CREATE TABLE " + Table_Event_Tracker +
            "("+_AdId+" INTEGER,"+
            EventID +" INTEGER,"+
            EventUrl +" TEXT,"+
            TrackCount + " INTEGER,"+
            hasOccurred + " INTEGER" + ")";
	
    private static final ArrayList<Integer> excludedEventIds = new ArrayList<>();
    
    /**
     * The context goes to SQLiteOpenHelper, which resolves the database file from it.
     */
    private SQLHelper(Context context) {
    	super(context, DB_Name, null, DB_version);
    }
    
    /**
     * Double-checked locking builds the helper once; the context matters only on that first call
     * and is ignored afterwards.
     */
    public static SQLHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SQLHelper.class) {
                if (instance == null) {
                	instance = new SQLHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet, creating both tables empty.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(AdServing_create);
        db.execSQL(EventTracker_create);
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all cached ad rows and trackers rather than migrating them,
		// then recreates the empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + Table_Vast);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Event_Tracker);
		onCreate(db);
	}
    
	/**
	 * Upserts an ad: it probes for an existing row, then either updates it or inserts a fresh one.
	 * It always returns true.
	 */
	public boolean parserToDB(int _Adidp, String Pathp, String Curlp, int Capval, String companionAdURL, String companionAdClickThrough, String questn, String ansr) {
                //get database for writing
		SQLiteDatabase db = getWritableDatabase();

                //check if Ad id is already available
                int adId = 0;
		final String query = "SELECT "+_AdId+" FROM " + Table_Vast + " WHERE " + _AdId + " = " + _Adidp;
		Cursor dbcursor = db.rawQuery(query, null);
                if (dbcursor.moveToFirst()) {
                    // The row's id is read back and compared with 0, so an ad id of 0 looks the
                    // same as not found and always takes the insert branch.
                    adId = dbcursor.getInt(0);
                }
                dbcursor.close();
                
                //insert if not available else update
                if (adId != 0) {
                    // The update branch clears Downloaded back to 0 and stamps Dtm. It leaves
                    // played, CachePath and Dtc as they were, so play history survives a re-parse
                    // while the media counts as not downloaded again.
                    ContentValues values = new ContentValues();
                    values.put(Path, Pathp);
                    values.put(Curl, Curlp);
                    values.put(counter, Capval);
                    values.put(companionURL, companionAdURL);
                    values.put(companionClickThrough, companionAdClickThrough);
                    values.put(question, questn);
                    values.put(answer, ansr);
                    values.put(Downloaded, 0);
                    values.put(Dtm, System.currentTimeMillis());
                    values.put(last_accessed_time, System.currentTimeMillis());
                    
                    db.update(Table_Vast, values, _AdId + " = ?", new String[]{String.valueOf(_Adidp)});
                    Log.i("ZWE_SDK", "VAST Records updated for ad - " + _Adidp);
                } else {
                    // A new row starts with played 0 and Dtc stamped but Dtm unset. A NULL Dtm
                    // makes the day filter in dbToQueue and totalPlayed evaluate to NULL, so the
                    // row is skipped there until a method that sets Dtm runs.
                    ContentValues values = new ContentValues();
                    values.put(_AdId, _Adidp);
                    values.put(Path, Pathp);
                    values.put(Curl, Curlp);
                    values.put(counter, Capval);
                    values.put(companionURL, companionAdURL);
                    values.put(companionClickThrough, companionAdClickThrough);
                    values.put(question, questn);
                    values.put(answer, ansr);
                    values.put(played, 0);
                    values.put(Downloaded, 0);
                    values.put(Dtc, System.currentTimeMillis());
                    values.put(last_accessed_time, System.currentTimeMillis());
                    
                    db.insert(Table_Vast, null, values);
                    Log.i("ZWE_SDK", "VAST Records inserted for ad - " + _Adidp);
                }
                
		return true;
	}

	/**
	 * Upserts one tracker keyed by ad id and event id; like parserToDB it always returns true.
	 */
	public boolean addingEventTrackersToDB(int _Adidp, int EvtID, String EvtUrl) {
                //get database for writing
		SQLiteDatabase db = getWritableDatabase();
                
                //check if Event Tracking Url is already available
                String eventUrl = "";
		final String query = "SELECT " + EventUrl + " FROM " + Table_Event_Tracker + " WHERE " + _AdId + " = " + _Adidp + " AND " + EventID + " = " + EvtID;
		Cursor dbcursor = db.rawQuery(query, null);
                if (dbcursor.moveToFirst()) {
                    // getString gives null for a NULL column, and the blank check below then
                    // treats the row as absent.
                    eventUrl = dbcursor.getString(0);
                }
                dbcursor.close();
                
                //insert if not available else update
                if(eventUrl != null && eventUrl.trim().length() > 0) {
                    ContentValues values = new ContentValues();
                    values.put(EventUrl, EvtUrl);
                    
                    db.update(Table_Event_Tracker, values, _AdId + " = ? AND " + EventID + " = ?",
                        new String[]{String.valueOf(_Adidp), String.valueOf(EvtID)});
                    Log.i("ZWE_SDK", "Event Tracker Records updated for ad - " + _Adidp +" : eventid - "+EvtID+" : EventUrl - "+EvtUrl);
                } else {
                    // New trackers start with both tallies at 0; the update branch above changes
                    // only the URL and keeps the tallies.
                    ContentValues values = new ContentValues();
                    values.put(_AdId, _Adidp);
                    values.put(EventID, EvtID);
                    values.put(EventUrl, EvtUrl);
                    values.put(TrackCount, 0);
                    values.put(hasOccurred, 0);
                    db.insert(Table_Event_Tracker, null, values);
                    Log.i("ZWE_SDK", "Event Tracker Records inserted for ad - " + _Adidp + " : eventid - "+EvtID+" : EventUrl - "+EvtUrl);
                }
        
		return true;
	}
        
	/**
	 * Marks the ad's media as downloaded and records where it was cached. If no row has this id,
	 * the update changes nothing and nothing is inserted.
	 */
	public void downloaderToDB(String Cachepathp, int _AdIdp) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CachePath, Cachepathp);
		values.put(Downloaded, 1);
                values.put(Dtm, System.currentTimeMillis());
                values.put(last_accessed_time, System.currentTimeMillis());
                db.update(Table_Vast, values, _AdId+"="+_AdIdp, null);
    }

    /**
     * Records the companion image path. It does not touch last_accessed_time, so it does not delay
     * expiry in getExpiredAds.
     */
    public void companionURLPathToDB(String CompanionADImagepath, int _AdIdp) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(companionDownloadedPath, CompanionADImagepath);
        values.put(Dtm, System.currentTimeMillis());
        db.update(Table_Vast, values, _AdId+"="+_AdIdp, null);
    }

	/**
	 * Restarts an ad's quota: the cap is set, played goes back to 0 and Curl takes
	 * DefaultManager.ClickUrl. Refreshing Dtm puts the row into today's window for dbToQueue and
	 * totalPlayed.
	 */
	public boolean resetParser(int _AdIdp, int CapVal) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(counter, CapVal);
		values.put(played, 0);
                //set default click through url
                values.put(Curl, DefaultManager.ClickUrl);
		values.put(Dtm, System.currentTimeMillis());
		db.update(Table_Vast, values, _AdId+"="+_AdIdp, null);
		return true;
	}
	
	/**
	 * Works like the update branch of parserToDB but never inserts and keeps Downloaded. With no
	 * matching row, nothing changes.
	 */
	public boolean updateParser(int _Adidp, String Pathp, String Curlp, int Capval, String companionAdURL, String companionAdClickThrough, String questn, String ansr) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Path, Pathp);
		values.put(Curl, Curlp);
		values.put(counter, Capval);
        values.put(companionURL, companionAdURL);
        values.put(companionClickThrough, companionAdClickThrough);
        values.put(question, questn);
        values.put(answer, ansr);
        values.put(last_accessed_time, System.currentTimeMillis());
		values.put(Dtm, System.currentTimeMillis());
                db.update(Table_Vast, values, _AdId+"="+_Adidp, null);
		return true;
	}
	
	public void played(int _AdIdp) {
		SQLiteDatabase db = getWritableDatabase();                
		// The tally is read, incremented in Java and written back. A missing row reads as 0,
		// giving 1, but the update then matches no row.
		final String query = "SELECT " + played + " FROM " + Table_Vast + " WHERE " + _AdId + "="+ _AdIdp ;
		Cursor dbcursor = db.rawQuery(query,null);
		int play_count = 0;
		if(dbcursor.moveToFirst()) {
			play_count = dbcursor.getInt(0);
		}
        play_count++;
        ContentValues values = new ContentValues();
		values.put(played, play_count);
        values.put(last_accessed_time, System.currentTimeMillis());
		db.update(Table_Vast, values, _AdId+"="+_AdIdp, null);
		dbcursor.close();
	}
	
	/**
	 * Returns null when the ad has no row or when downloaderToDB has not yet set its CachePath.
	 */
	public String getMediaPath(int _AdIdp) {
		SQLiteDatabase db = getReadableDatabase();
		final String query = "SELECT " + CachePath + " FROM " + Table_Vast + " WHERE " + _AdId + "="+ _AdIdp ;
		Cursor dbcursor = db.rawQuery(query,null);
		String MPath = null;
		if (dbcursor.moveToFirst()) {
		  MPath = dbcursor.getString(0);
		}
		dbcursor.close();
		return MPath;
	}

    /**
     * Null until companionURLPathToDB has stored a path for this ad.
     */
    public String getCompanionMediaPath(int _AdIdp) {
        SQLiteDatabase db = getReadableDatabase();
        final String query = "SELECT " + companionDownloadedPath + " FROM " + Table_Vast + " WHERE " + _AdId + "="+ _AdIdp ;
        Cursor dbcursor = db.rawQuery(query,null);
        String MPath = null;
        if (dbcursor.moveToFirst()) {
            MPath = dbcursor.getString(0);
        }
        dbcursor.close();
        return MPath;
    }

    /**
     * Returns the companionAdClickThrough value last given to parserToDB or updateParser, or null.
     */
    public String getCompanionClickThroughURL(int _AdIdp) {
        SQLiteDatabase db = getReadableDatabase();
        final String query = "SELECT " + companionClickThrough + " FROM " + Table_Vast + " WHERE " + _AdId + "="+ _AdIdp ;
        Cursor dbcursor = db.rawQuery(query,null);
        String clickthrough = null;
        if (dbcursor.moveToFirst()) {
            clickthrough = dbcursor.getString(0);
        }
        dbcursor.close();
        return clickthrough;
    }

    /**
     * Selects ads not accessed within expiryDuration milliseconds and maps each id to its cached
     * path, which is null if never downloaded. Example: now = 1,000,000 and expiryDuration =
     * 300,000 give the cutoff 700,000, so a row last accessed at 650,000 is returned and one at
     * 700,000 is not.
     */
    public SparseArray<String> getExpiredAds(long expiryDuration) {
        SparseArray<String> expiredAdsMap = new SparseArray<>();
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder query = new StringBuilder();
        query.append("SELECT ").append(_AdId).append(", ").append(CachePath)
                .append(" FROM ").append(Table_Vast)
                .append(" WHERE ").append(last_accessed_time).append(" < ").append(System.currentTimeMillis()-expiryDuration);

        final Cursor dbcursor = db.rawQuery(query.toString(), null);

        if (dbcursor.getCount() > 0 && dbcursor.moveToFirst()) {
            do {
                // SparseArray keys by ad id, so if two rows share an id, the later one in cursor
                // order overwrites the earlier.
                expiredAdsMap.put(dbcursor.getInt(dbcursor.getColumnIndex(_AdId)), dbcursor.getString(dbcursor.getColumnIndex(CachePath)));
            } while (dbcursor.moveToNext());
        }
        dbcursor.close();

        return expiredAdsMap;
    }
	
	/**
	 * Returns Path, the Pathp argument of parserToDB or updateParser, not the cached file location
	 * that getMediaPath returns.
	 */
	public String getMediaUrl(int _AdIdp) {
		SQLiteDatabase db = getReadableDatabase();
		final String query = "SELECT "+ Path+" FROM " + Table_Vast + " WHERE " +_AdId + "="+ _AdIdp ;
		Cursor dbcursor = db.rawQuery(query,null);
		String MediaUrl = null;
		if (dbcursor.moveToFirst()) {
			MediaUrl = dbcursor.getString(0);
		}
		dbcursor.close();
		return MediaUrl;
	}
	
	/**
	 * Returns Curl, set by parserToDB or updateParser and replaced by DefaultManager.ClickUrl in
	 * resetParser.
	 */
	public String getClickURL(int _AdIdp) {
		SQLiteDatabase db = getReadableDatabase();
		final String query = "SELECT "+Curl+" FROM "+Table_Vast+" WHERE "+_AdId+"="+_AdIdp+"";
		Cursor dbcursor = db.rawQuery(query,null);
		String clickURL = null;
		if(dbcursor.moveToFirst()) {
			clickURL = dbcursor.getString(0);
		}
		dbcursor.close();
		return clickURL;
	}

        /**
         * Returns the stored question text for the ad, or null when there is no row.
         */
        public String getQuestion(int _AdIdp) {
                SQLiteDatabase db = getReadableDatabase();
                final String query = "SELECT "+question+" FROM "+Table_Vast+" WHERE "+_AdId+"="+_AdIdp+"";
                Cursor dbcursor = db.rawQuery(query,null);
                String questn = null;
                if(dbcursor.moveToFirst()) {
                        questn = dbcursor.getString(0);
                }
                dbcursor.close();
                return questn;
        }

        /**
         * Returns the stored answer text for the ad, or null when there is no row.
         */
        public String getAnswer(int _AdIdp) {
                SQLiteDatabase db = getReadableDatabase();
                final String query = "SELECT "+answer+" FROM "+Table_Vast+" WHERE "+_AdId+"="+_AdIdp+"";
                Cursor dbcursor = db.rawQuery(query,null);
                String ansr = null;
                if(dbcursor.moveToFirst()) {
                        ansr = dbcursor.getString(0);
                }
                dbcursor.close();
                return ansr;
        }

	/**
	 * True only when no AdServing row carries this id.
	 */
	public boolean isNewEntry(int _AdIdp) {
		SQLiteDatabase db = getReadableDatabase();
		// The reference taken here is the one released below, so the shared database stays open.
		db.acquireReference();
		final String query = "SELECT * FROM "+Table_Vast+" WHERE "+_AdId+"="+_AdIdp+"";
		Cursor dbcursor = db.rawQuery(query,null);
		boolean isNew = false;
		if(dbcursor.getCount() == 0)
			isNew = true;
		dbcursor.close();
		db.releaseReference();
		return isNew;
	}
	
	/**
	 * Returns one entry per ad row, including null for rows not yet downloaded.
	 */
	public ArrayList<String> getMediaFilePathList() {
        ArrayList<String> mArrayList = new ArrayList<String>();
	
        final SQLiteDatabase db = getReadableDatabase();
        final String query = "SELECT "+CachePath+" FROM "+Table_Vast;
        final Cursor mCursor = db.rawQuery(query, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            mArrayList.add(mCursor.getString(mCursor.getColumnIndex(CachePath)));
            mCursor.moveToNext();
        }
        mCursor.close();
        return mArrayList;
    }
	
	/**
	 * True when at least one ad row exists, whatever its download or play state.
	 */
	public boolean isReady() {
		SQLiteDatabase db = getReadableDatabase();
		boolean state = false;
		String vs_query = "SELECT * FROM "+ Table_Vast;
		Cursor vs_cursor = db.rawQuery(vs_query, null);
		if (vs_cursor.getCount() > 0)
			state = true;
		else
			state = false;		
		vs_cursor.close();
		return state;
	}
	
	/**
	 * Picks an ad from today's rows that still has plays left and writes its id to
	 * DefaultManager.AdId.
	 */
	public void dbToQueue(){
		final long mms_in_day = 24*60*60*1000;
		long mms = System.currentTimeMillis();
		// Whole days since the epoch, in UTC. Example: 86,400,000 ms per day, so now = 172,900,000
		// gives day 2.
		int day = (int)(mms/mms_in_day);
		SQLiteDatabase db = getReadableDatabase();
		// Dtm is an integer, so SQLite divides without a fraction; Dtm = 180,000,000 gives 2, and
		// 2 - 2 = 0 puts the row in today's window.
		final String query ="SELECT "+_AdId+","+counter+","+played+" FROM "+Table_Vast+" WHERE "+day+" - ("+Dtm+"/"+mms_in_day+") = 0" ;
		final Cursor dbcursor = db.rawQuery(query,null);
		if (dbcursor.moveToFirst()) {
			do {
				final int count = dbcursor.getInt(1);
				final int play = dbcursor.getInt(2);
                // counter - played is the number of plays left; a cap of 3 with 3 plays gives 0,
                // and the row is passed over.
                final int iterate = count - play;
                if (iterate > 0) {
                    final int Adid = dbcursor.getInt(0);
                    // Each qualifying row overwrites the last, so the final one in SQLite's scan
                    // order (there is no ORDER BY) wins. If none qualify, DefaultManager.AdId
                    // keeps its previous value.
                    DefaultManager.AdId = Adid;
                }
			} while (dbcursor.moveToNext());
		}
		dbcursor.close();
	}
	
	/**
	 * Sums played over rows whose Dtm falls on the current UTC day, using the same day test as
	 * dbToQueue.
	 */
	public int totalPlayed(){
            int tot = 0;
            final long mms_in_day = 24*60*60*1000;
            long mms = System.currentTimeMillis();
            int day = (int)(mms/mms_in_day);
            SQLiteDatabase db = getReadableDatabase();
            final String query = "SELECT SUM("+played+") FROM "+Table_Vast+" WHERE "+day+" - ("+Dtm+"/"+mms_in_day+") = 0" ;
            Cursor dbcursor = db.rawQuery(query,null);
            if (dbcursor.moveToFirst()) {
                // SUM yields NULL when no rows match, which getInt reads as 0.
                tot = dbcursor.getInt(0);
            }
            dbcursor.close();
            return tot;
	}

    public void isTracked(String tIUrl) {
        SQLiteDatabase db = getWritableDatabase();
        // Subtracts 1 from hasOccurred on every row with this URL, so ads sharing one tracker URL
        // are all decremented at once.
        db.execSQL("UPDATE " + Table_Event_Tracker + " SET " + hasOccurred + " = " + hasOccurred + "-1 WHERE " + EventUrl + " = ?", new String[]{tIUrl});

        //Log value
        int ad_played = 0;
        int _EventId = 0;
        // Reads only the first matching row, for logging; with no match the log shows 0 for both
        // ids.
        final String query = "SELECT " + _AdId + ", " + EventID  + " FROM " + Table_Event_Tracker + " WHERE " + EventUrl + " = ?";
        Cursor dbcursor = db.rawQuery(query, new String[]{String.valueOf(tIUrl)});
        if (dbcursor.moveToFirst()) {
            ad_played = dbcursor.getInt(0);
            _EventId = dbcursor.getInt(1);
        }
        dbcursor.close();
        Log.i("ZWE_SDK", "Event Tracker Records updated (isTracked) for ad - " + ad_played + " : eventid - "+_EventId);
    }
        
    /**
     * Empties EventTracker only; ad rows in AdServing stay.
     */
    public void clearRecords() {
        getWritableDatabase().delete(Table_Event_Tracker, null, null);
    }

    /**
     * Deletes trackers for the given ids, each bound to its own placeholder built by adIdsIn.
     */
    public void clearEventTrackers(String[] adIds) {
        getWritableDatabase().delete(Table_Event_Tracker, adIdsIn(adIds), adIds);
        Log.d("ZWE_SDK", "Event Tracker Records for selected Ad IDs - Deleted just now");
    }

    /**
     * A single UPDATE raises hasOccurred and lowers TrackCount together for the one ad and event
     * pair.
     */
    public void hasOccurred(int ad_played, int _EventId) {
        SQLiteDatabase db = getWritableDatabase();
        final String s = "UPDATE " + Table_Event_Tracker + " SET " + hasOccurred + " = " + hasOccurred + "+1, " + TrackCount + " = " + TrackCount + "-1 WHERE " + _AdId + " = ? AND " + EventID + " = ?";
        db.execSQL(s, new String[]{String.valueOf(ad_played), String.valueOf(_EventId)});
        Log.i("ZWE_SDK", "Event Tracker Records updated (hasOccurred) for ad - " + ad_played + " : eventid - "+_EventId);
    }

    /**
     * Sets the same count on every tracker row of the ad, whatever its event id.
     */
    public void setTrackCount(int ad_played, int _CapValue) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TrackCount, _CapValue);
        db.update(Table_Event_Tracker, values, _AdId + " = " +ad_played, null);
    }
	
	public ArrayList<String> fetchOccurredEvents() {
        ArrayList<String> mArrayList = new ArrayList<String>();
	
        final SQLiteDatabase db = getReadableDatabase();
        // DefaultManager.impressionURLId is spliced into the NOT IN list as text. A pending row is
        // returned once, even when hasOccurred is 3.
        final String query = "SELECT "+EventUrl+" FROM "+Table_Event_Tracker+" WHERE "+hasOccurred+" >= 1 AND "+EventID+""+" NOT IN ("+DefaultManager.impressionURLId+")";
        
        final Cursor mCursor = db.rawQuery(query, null);

        mCursor.moveToFirst();
        Log.i("ZWE_SDK", "fetchOccurredEvents - Cursor count - " + mCursor.getCount() );
        while (!mCursor.isAfterLast()) {
            Log.i("ZWE_SDK", "fetchOccurredEvents - Cursor position - " + mCursor.getPosition() );
            mArrayList.add(mCursor.getString(mCursor.getColumnIndex(EventUrl)));
            mCursor.moveToNext();
        }
        mCursor.close();
        Log.i("ZWE_SDK", "fetchOccurredEvents - list size - " + mArrayList.size());
        return mArrayList;
	}

    public ArrayList<String> fetchImpressionTrackers() {
        ArrayList<String> mArrayList = new ArrayList<String>();

        final SQLiteDatabase db = getReadableDatabase();
        // The complement of fetchOccurredEvents: pending rows whose event id is in
        // DefaultManager.impressionURLId.
        final String query = "SELECT "+EventUrl+" FROM "+Table_Event_Tracker+" WHERE "+hasOccurred+" >= 1 AND " + EventID + " IN ("+DefaultManager.impressionURLId+")";

        final Cursor mCursor = db.rawQuery(query, null);

        mCursor.moveToFirst();
        Log.i("ZWE_SDK", "fetchImpressionTrackers - Cursor count - " + mCursor.getCount() );
        while (!mCursor.isAfterLast()) {
            Log.i("ZWE_SDK", "fetchImpressionTrackers - Cursor position - " + mCursor.getPosition() );
            mArrayList.add(mCursor.getString(mCursor.getColumnIndex(EventUrl)));
            mCursor.moveToNext();
        }
        mCursor.close();
        Log.i("ZWE_SDK", "fetchImpressionTrackers - list size - " + mArrayList.size());
        return mArrayList;
    }
	
	/**
	 * Returns 1 after downloaderToDB, and 0 after parserToDB in either branch or when the ad has
	 * no row.
	 */
	public int isDownloaded(int _AdIdp) {
        int isDownloadedValue = 0;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT Downloaded FROM "+Table_Vast+" WHERE "+_AdId+"="+_AdIdp+"";
        Cursor dbCursor = db.rawQuery(query,null);
        if (dbCursor.moveToFirst()){
            isDownloadedValue = dbCursor.getInt(0);
        }
        dbCursor.close();
        return isDownloadedValue;
    }

    /**
     * Deletes every ad row; EventTracker rows stay until clearRecords or clearEventTrackers.
     */
    public void clearVASTRecords() {
        getWritableDatabase().delete(Table_Vast, null, null);
        Log.d("ZWE_SDK", "VAST Records - Deleted just now");
    }

    /**
     * Deletes only the listed ads, binding each id to its own placeholder.
     */
    public void clearVASTRecords(String[] adIds) {
        getWritableDatabase().delete(Table_Vast, adIdsIn(adIds), adIds);
        Log.d("ZWE_SDK", "VAST Records for selected Ad IDs - Deleted just now");
    }

    /**
     * The WHERE clause for these ad ids, one placeholder each, so the expiry purge can clear
     * several ads at once.
     */
    private static String adIdsIn(String[] adIds) {
        // Example: three ids give "_AdId IN (?,?,?)", and the array itself supplies the bound
        // values.
        return _AdId + " IN (" + TextUtils.join(",", Collections.nCopies(adIds.length, "?")) + ")";
    }
}
