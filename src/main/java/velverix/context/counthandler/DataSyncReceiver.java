package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import velverix.context.utility.PrefsHelper;

/**
 * Each tick of DataSyncScheduler's alarm: records the tick, sends a heartbeat when one is due and
 * fetches the profile when that is due.
 */
public class DataSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        PrefsHelper.putLong("appLastTickedTime", System.currentTimeMillis(), appContext);
        new HeartBeatTask(appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ProfileSyncManager(appContext).fetchProfileIfDue();
    }
}
