/*
 * Sends each message to logcat at the caller's level, under the one tag fixed at construction.
 */
package velverix.logging;

import android.util.Log;

public class LogcatHandler {

    private final String tag;

    public LogcatHandler(String tag) {
        this.tag = tag;
    }

    void write(int level, String message) {
        Log.println(level, tag, message);
    }
}
