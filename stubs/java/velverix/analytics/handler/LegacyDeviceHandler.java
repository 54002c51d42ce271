// Stand-in for the analytics SDK's set-up for Android 4.4 and older, whose logic these sources do
// not carry: it only keeps that it was called.
package velverix.analytics.handler;

import android.content.Context;

public class LegacyDeviceHandler {

    private static boolean initialized = false;

    public static void init(Context context) {
        initialized = true;
    }
}
