// Stand-in for the analytics SDK's context collector, whose logic these sources do not carry: it only
// keeps what Api's calls give it.
package velverix.context.collector;

import android.content.Context;

public class ContextCollector {

    private boolean running = false;
    private boolean debugMode = false;

    public ContextCollector(Context context) {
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
