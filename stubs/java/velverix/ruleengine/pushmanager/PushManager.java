// Stand-in for the analytics SDK's push module, whose logic these sources do not carry: it only
// keeps what Api's calls give it.
package velverix.ruleengine.pushmanager;

import android.content.Context;

public class PushManager {

    private static PushManager instance = null;

    private boolean running = true;
    private boolean debugMode = false;
    private boolean forceRefresh = false;

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
