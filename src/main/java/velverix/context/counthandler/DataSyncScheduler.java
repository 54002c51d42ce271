package velverix.context.counthandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.sql.Date;
import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.Api;
import velverix.context.utility.Logger;
import velverix.context.utility.PrefsHelper;

/**
 * Sets a repeating wakeup alarm that broadcasts to DataSyncReceiver every 15 minutes.
 */
public class DataSyncScheduler {

    /**
     * Static, so each new instance replaces the context used by all of them.
     */
    private static Context context = null;

    public DataSyncScheduler(Context context) {
        this.context = context;
    }

    public void scheduleSync() {
        try {
            // 15*60*1000 = 900,000 ms.
            long dataUploadPeriod = 15*60*1000;
            String did = Api.getDeviceId(context);
            // With no device id yet, it retries every second on a new Timer until one is
            // available; each Timer ends after its one try.
            if(did == null || did.length() <= 0) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        scheduleSync();
                    }
                }, 1000);
                return;

            }
            long lastTickedTime = PrefsHelper.getLong("appLastTickedTime", context);
            long curTime = System.currentTimeMillis();
            // 10,000 ms is used when no tick was recorded or the last tick was 15 or more minutes
            // ago; otherwise the first tick comes when the period since the last one ends.
            long interval = 10000;
            if(lastTickedTime>0 &&
                    ((curTime-lastTickedTime)<dataUploadPeriod)){
                if(curTime-lastTickedTime < dataUploadPeriod)
                    interval = dataUploadPeriod - (curTime - lastTickedTime);
                else
                    interval = 0;
            }
            Logger.debug("Analytix startUploadProcess data repeat time : " + interval + " , " + dataUploadPeriod + " , " + (curTime-lastTickedTime) + " , " + (new Date(lastTickedTime)).toLocaleString() + " , " + (new Date(curTime)).toLocaleString());
            Intent intent = new Intent(context, DataSyncReceiver.class);
            // Request code 100 with flag 0 identifies this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, dataUploadPeriod, pendingIntent);
        } catch(Exception ex) {

        }
    }
    public void cancelSync() {
        try {

            Intent intent = new Intent(context, DataSyncReceiver.class);
            // must match the request code and flags used in scheduleSync
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch(Exception ex) {

        }
    }
}
