/*
 * Routes every message through LogManager, whose own level filter and handlers decide whether
 * anything is written; debug adds a second gate from this class's flag. The other helpers are
 * stateless: form encoding, a connectivity check and a diff of two JSON objects.
 */
package velverix.context.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

import velverix.logging.LogManager;

/**
 * The SDK's logging through LogManager, plus small helpers its requests share.
 */
public class Logger {

    private static boolean debug = false;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void log(String message) {
        LogManager.write(Log.INFO, message);
    }

    /**
     * Written only while debugging is on.
     */
    public static void debug(String message) {
        if (debug) {
            LogManager.write(Log.DEBUG, message);
        }
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // An encoding failure yields an empty string rather than an exception, so callers
            // always get text back.
            return "";
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The entries of current that saved lacks or holds with another value.
     */
    public static JSONObject getChangedValues(JSONObject saved, JSONObject current) {
        JSONObject changed = new JSONObject();
        // An error midway returns only the changed keys gathered before it.
        try {
            Iterator<String> keys = current.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = current.get(key);
                // Values are compared as text, so the number 1 and the string "1" count as equal.
                // Keys found only in saved are not reported.
                if (!saved.has(key) || !String.valueOf(saved.get(key)).equals(String.valueOf(value))) {
                    changed.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        return changed;
    }
}
