/*
 * Each call opens the same private preferences file. Each put commits synchronously, so the value
 * is on disk when the call returns, and the calling thread waits until then.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one preferences file. Absent values read as false, "" and 0.
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "velverix_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static String getString(String key, Context context) {
        // A key stored with another type makes the get throw ClassCastException rather than return
        // the default.
        return prefs(context).getString(key, "");
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static long getLong(String key, Context context) {
        return prefs(context).getLong(key, 0L);
    }
}
