/*
 * Wraps one DataSyncScheduler created with the handler. Start schedules the sync on every call and
 * stop cancels it; the debug flag adds nothing but a log line on start.
 */
package velverix.context.counthandler;

import android.content.Context;

import velverix.context.utility.Logger;

/**
 * Keeps the periodic data sync scheduled while it runs.
 */
public class CountHandler {

    private final DataSyncScheduler scheduler;
    private boolean debugMode = false;

    public CountHandler(Context context) {
        scheduler = new DataSyncScheduler(context);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void start() {
        if (debugMode) {
            Logger.debug("CountHandler start");
        }
        scheduler.scheduleSync();
    }

    public void stop() {
        scheduler.cancelSync();
    }
}
