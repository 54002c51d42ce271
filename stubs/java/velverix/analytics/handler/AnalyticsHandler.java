// Stand-in for the analytics SDK's analytics module, whose logic these sources do not carry: it only
// keeps what Api's calls give it.
package velverix.analytics.handler;

import android.content.Context;

public class AnalyticsHandler {

    private boolean running = false;
    private boolean debugMode = false;

    public AnalyticsHandler(Context context) {
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
