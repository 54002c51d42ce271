/*
 * A process-wide singleton over one database file, where every logical table lives in the single
 * events table and is told apart by the tbl column. Every read and write goes through a
 * synchronized method of that one instance. Insert writes the new row id back into the record, and
 * delete goes by that id, so a record must be inserted or read back by query before it can be
 * deleted.
 */
package velverix.context.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the profile data the server sends, one logical table per EventTable, kept as
 * rows of a single "events" table.
 */
public class EventDatabase extends SQLiteOpenHelper {

    /**
     * The tbl column stores each constant's name, so renaming a constant leaves rows stored under
     * the old name unreachable by query.
     */
    public enum EventTable {
        EUserProfileTbl, EGenderFrequentTbl, EWifiFrequentTbl, EInterestFrequentTbl,
        ELocationFrequentTbl, EGeoFrequentTbl
    }

    private static final String TABLE = "events";
    private static EventDatabase instance = null;
    private static boolean debug = false;

    private EventDatabase(Context context) {
        super(context, "velverix_events.db", null, 1);
    }

    public static synchronized EventDatabase getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from holding a caller's
            // activity.
            instance = new EventDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, tbl TEXT,"
                + " time INTEGER, lastupdated INTEGER, data TEXT)");
    }

    /**
     * Nothing happens on a version change; with the version fixed at 1 in the constructor, this is
     * not called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The rows of one table, oldest first: at most limit of them when limit is above 0, and only
     * those whose data equals filter when filter is not empty.
     */
    public synchronized List<EventRecord> query(EventTable table, int limit, String filter) {
        List<EventRecord> records = new ArrayList<>();
        String where = "tbl = ?";
        String[] args = new String[]{table.toString()};
        // A null or empty filter matches every row of the table. A non-empty filter is bound as a
        // second argument rather than written into the SQL.
        if (filter != null && filter.length() > 0) {
            where += " AND data = ?";
            args = new String[]{table.toString(), filter};
        }
        try (Cursor c = getReadableDatabase().query(TABLE, null, where, args, null, null, "id",
                limit > 0 ? String.valueOf(limit) : null)) {
            while (c.moveToNext()) {
                EventRecord record = new EventRecord();
                record.id = c.getLong(c.getColumnIndexOrThrow("id"));
                record.setTable(c.getString(c.getColumnIndexOrThrow("tbl")));
                record.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
                record.setLastUpdated(c.getLong(c.getColumnIndexOrThrow("lastupdated")));
                record.setData(c.getString(c.getColumnIndexOrThrow("data")));
                records.add(record);
            }
        }
        return records;
    }

    public synchronized void insert(EventRecord record) {
        ContentValues values = new ContentValues();
        values.put("tbl", record.getTable());
        values.put("time", record.getTime());
        values.put("lastupdated", record.getLastUpdated());
        values.put("data", record.getData());
        // SQLite's insert returns -1 on failure, and that value then sits in record.id just as it
        // does for a record never stored.
        record.id = getWritableDatabase().insert(TABLE, null, values);
        if (debug) {
            Log.d("EventDatabase", "insert " + record.getTable() + " " + record.id);
        }
    }

    public synchronized void delete(EventRecord record) {
        // Matches on id alone; the record's other fields are not compared with the stored row.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(record.id)});
        if (debug) {
            Log.d("EventDatabase", "delete " + record.getTable() + " " + record.id);
        }
    }
}
