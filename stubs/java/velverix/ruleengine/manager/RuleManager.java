// Stand-in for the analytics SDK's rule engine, whose logic these sources do not carry: it only
// keeps what Api's calls give it.
package velverix.ruleengine.manager;

import android.content.Context;

public class RuleManager {

    private boolean running = false;
    private boolean debugMode = false;
    private String lastContextChange = null;

    public RuleManager(Context context) {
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

    public void onContextChange(String data) {
        lastContextChange = data;
    }

    public boolean isRunning() {
        return running;
    }

    public String getLastContextChange() {
        return lastContextChange;
    }
}
