package in.co.cc.nsdk.ad.nazara_adfunnel;

import android.util.Log;

import java.util.HashMap;

/**
 * Records every ad event of the mediation networks in the log, under the tag "AdsFunnel".
 */
public class AdsFunnel {

    private static final String TAG = "AdsFunnel";
    private static AdsFunnel sInstance;

    public static AdsFunnel getInstance() {
        if (sInstance == null) {
            sInstance = new AdsFunnel();
        }
        return sInstance;
    }

    public void TDLogEvent(HashMap<String, String> param) {
        Log.i(TAG, "event " + param);
    }

    public void adShownOnPriority(String network, String priority, int adType) {
        Log.i(TAG, "shown " + network + " priority " + priority + " type " + adType);
    }
}
