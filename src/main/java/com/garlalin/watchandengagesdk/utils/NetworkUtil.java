/*
 * Each check asks ConnectivityManager afresh for the active network, so a result reflects the
 * moment of the call and nothing is kept between calls. The Wi-Fi and mobile checks also require
 * the network's type to match, and the operator lookups go to TelephonyManager.
 */
package com.garlalin.watchandengagesdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connection state of the active network and the mobile operator.
 */
public class NetworkUtil {

    /**
     * Null when the connectivity service is unavailable or no network is active, so each caller
     * guards against null before use.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * "2G", "3G" or "4G" from the mobile network's subtype; "5G" for NR and "unknown" otherwise.
     */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // With no active network the subtype becomes NETWORK_TYPE_UNKNOWN, which reaches the
        // default branch and yields "unknown". Otherwise the subtype comes from the active
        // network, whatever its type.
        int type = info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype();
        // Cases fall through in groups, so every subtype listed above a return shares that
        // return's label. A subtype not listed at all yields "unknown".
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "unknown";
        }
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when the telephony service is absent; otherwise the platform's value is returned
        // as it is.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code exactly as TelephonyManager reports it, or "" when the service is
        // absent.
        return tm == null ? "" : tm.getNetworkOperator();
    }
}
