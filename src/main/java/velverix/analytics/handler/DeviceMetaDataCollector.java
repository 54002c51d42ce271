/*
 * Builds a fresh JSON object on each call from Build constants, the display metrics, the default
 * locale and the telephony service. Nothing is kept between calls.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The device's metadata as the analytics server takes it. The two flags ask for extras that this
 * collector does not gather.
 */
public class DeviceMetaDataCollector {

    public static JSONObject collect(Context context, boolean withLocation, boolean withAccounts) {
        JSONObject json = new JSONObject();
        // One try covers every put, so a failure partway returns an object holding only the fields
        // put before it, never an exception.
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("sdk_level", Build.VERSION.SDK_INT);
            // Width and height follow the current orientation, so one device can report 1080x1920
            // in one call and 1920x1080 in another.
            json.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
            json.put("density", metrics.densityDpi);
            json.put("language", Locale.getDefault().getLanguage());
            json.put("country", Locale.getDefault().getCountry());
            json.put("carrier", tm == null ? "" : tm.getNetworkOperatorName());
        } catch (Exception e) {
        }
        return json;
    }
}
