/*
 * Builds a device-context "ct" string and sends it with a cookie header in an HTTP GET to the
 * stored tag URL. It stores the merged cookie and the response body in DefaultManager. VastParser
 * is run only when DefaultManager.excptn is false. The request runs synchronously on the calling
 * thread.
 */
package com.garlalin.watchandengagesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garlalin.watchandengagesdk.utils.DeviceUtils;
import com.garlalin.watchandengagesdk.utils.NetworkUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("SimpleDateFormat")
public class Requester {

    /**
     * Short keys for the key:value pairs that make up the ct string.
     */
    public static final String CT_MANUFACTURER = "mnf";
    public static final String CT_MODEL_NAME = "mdn";
    public static final String CT_MODEL_NUMBER = "mdu";
    public static final String CT_DEVICE_TYPE = "typ";
    public static final String CT_CONNECTION_TYPE = "con";
    public static final String CT_OS_NAME = "osn";
    public static final String CT_VERSION_NAME = "vsn";
    public static final String CT_OS_VERSION = "osv";
    public static final String CT_IFA = "ifa";
    public static final String CT_LATITUDE = "lat";
    public static final String CT_LONGITUDE = "long";
    public static final String CT_REGION = "rgn";
    public static final String CT_CITY = "cty";
    public static final String CT_COUNTRY = "cn";
    public static final String CT_CARRIER_NAME = "crn";
    public static final String CT_MCC = "mcc";
    public static final String CT_MNC = "mnc";
    public static final String CT_LANGUAGE = "lng";
    /**
     * Reloads tagURL from preferences before building the URL, so a value saved earlier by
     * PreferenceLoader is used even if the in-memory field is stale.
     */
    protected static void requester(Context cycleContext) {

        SharedPreferences sharedpreferences = cycleContext.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        DefaultManager.tagURL = sharedpreferences.getString("tagURL", DefaultManager.tagURL);

        // Locale.ENGLISH keeps the date digits ASCII whatever the device locale.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        Log.i("Current date is", currentDate);
        editor.putString("date", currentDate);
        editor.apply();

        HttpGet		zget     	 = new HttpGet();
        DefaultHttpClient zClient	 = new DefaultHttpClient();
        String 		zCkValue 	 = "";
        String 		zCkName		 = "Cookie";
        String 		userAgent 	 = DefaultManager.getZedoUserAgent();

        zget.setHeader("User-Agent", userAgent);

        // A stored cookie is reused; only when none exists is a new one created through
        // CookieHandler.
        if (sharedpreferences.contains("Cookie")) //first check whether StoredCookie is available or not
       	{
            zCkValue = sharedpreferences.getString("Cookie", DefaultManager.cookieValue);
       	}
       	else //Initialize zedoCk only if cookieValue is unavailable else action is -> don't update it
           zCkValue = CookieHandler.initializeCookie();

        Log.d("ZWE_SDK", "Cookie from the WE end is: " + zCkValue);
        //========================= Use URLEncoder to generate encoded ct string

        String appendUrl = URLEncoder.encode(buildCt(cycleContext));
        //concatenating both the strings. This will then be used for the request
        String Url 	=	DefaultManager.tagURL + Math.random() + "&tmy=1&ct=" + appendUrl;
        // The URL is tagURL followed directly by a random double, "&tmy=1&ct=" and the encoded ct
        // string, where ':' becomes %3A and '^' becomes %5E.
        Log.d("ZWE_SDK", "Requestor URL is - " + Url);

        try {
            // The URI constructor throws URISyntaxException on illegal characters; the catch below
            // turns that into the exception flag.
            zget.setURI(new URI(Url.trim()));
            zget.setHeader(zCkName.trim() , zCkValue.trim()); // Set Cookie
            Log.d("ZWE_SDK", "Cookie String = " + zCkValue);
            HttpResponse zResponse 		  = zClient.execute(zget);  // Generate HTTPResponce for given url
            if(zResponse != null)
            Log.d("ZWE_SDK", "Requestor Class: Response received");
            // The cookie is merged and saved before the status code is checked, so cookies from an
            // error response are kept too.
            DefaultManager.cookieValue = CookieHandler.mergeReqRespCookies(zResponse.getHeaders("Set-Cookie"), zCkValue); // Merge Request and Response Cookies

            editor.putString("Cookie", DefaultManager.cookieValue);	// Store Cookie in shared pref
            editor.commit(); // Commit shared preference

            /***** Fetch response code received from Server *****/
            int zResponseCode = zResponse.getStatusLine().getStatusCode();
            Log.d("ZWE_SDK", "Response Received: "+ String.valueOf(zResponseCode));

            // Codes below 300, including 1xx and 2xx, are read as success; anything else is turned
            // into an exception so the catch sets the flag.
            if (zResponseCode < 300) // any code below 300 is treated as success
            {
                /****** if statusCode is below 300 then fetch response data from server *******/
                HttpEntity zEntity = zResponse.getEntity();
                DefaultManager.Response = EntityUtils.toString(zEntity);
                Log.d("ZWE_SDK", "Requestor: Response is: "+ DefaultManager.Response);
                // requesterProcess goes up by one for each successful response, and
                // VASTEntryCounter copies it.
                ++(DefaultManager.requesterProcess); /*** increase requesterProcess value for identification of current status of response ***/
                DefaultManager.VASTEntryCounter = DefaultManager.requesterProcess;
            }
            else
                throw new Exception("Error from ZEDO Server. Response Code is :" + zResponseCode);

        } catch (Exception e) {
            // Any failure, whether in the URI, the network or the status code, sets excptn, which
            // stops VastParser from running in the finally block.
            Log.e("ZWE_SDK", "Error in Requester class - ", e);
            DefaultManager.excptn		 = true;
        } finally {
            // Shuts down on every outcome; parsing afterwards uses the body, which has already
            // been read into DefaultManager.Response.
            zClient.getConnectionManager().shutdown();

            // This method only ever sets excptn to true and never clears it.
            if(!DefaultManager.excptn)
            {
                VastParser.ParseResponse(cycleContext);
            }
        }
    }

    /**************************************************************
     * This method is used to build the ct string
     * @return	ctString , string which contains ct values
     **************************************************************/
    private static String buildCt(Context cr)
    {
        // Produces key:value pairs each ending in '^', for example
        // "typ:Tablet^con:wifi^osn:Android^".
        StringBuilder sb = new StringBuilder();

        sb.append(CT_MANUFACTURER).append(":").append(DeviceUtils.getManufacturer()).append("^");
        sb.append(CT_MODEL_NAME).append(":").append(DeviceUtils.getModelName()).append("^");
        sb.append(CT_MODEL_NUMBER).append(":").append(DeviceUtils.getModelName()).append("^");
        String deviceType;
        if(DeviceUtils.isTablet(cr))
            deviceType = "Tablet";
        else
            deviceType = "SmartPhone";
        sb.append(CT_DEVICE_TYPE).append(":").append(deviceType).append("^");
        // The con pair appears only for a mobile or Wi-Fi connection; otherwise it is omitted.
        if(NetworkUtil.isConnectedMobile(cr))
            sb.append(CT_CONNECTION_TYPE).append(":").append(NetworkUtil.getNetworkClass(cr)).append("^");
        else if(NetworkUtil.isConnectedWifi(cr))
            sb.append(CT_CONNECTION_TYPE).append(":wifi^");
        sb.append(CT_OS_NAME).append(":Android^");
        sb.append(CT_VERSION_NAME).append(":").append(DeviceUtils.getAndroidVersion()).append("^");
        sb.append(CT_OS_VERSION).append(":").append(DeviceUtils.getSdkVersion()).append("^");
        String lat = DefaultManager.latitude;
        String _long = DefaultManager.longitude;
        // Latitude and longitude are added only together, when both are non-empty.
        if(!TextUtils.isEmpty(lat)&&!TextUtils.isEmpty(_long)){
            sb.append(CT_LATITUDE).append(":").append(lat).append("^");
            sb.append(CT_LONGITUDE).append(":").append(_long).append("^");

        }
        sb.append(CT_COUNTRY).append(":").append(cr.getResources().getConfiguration().locale.getCountry()).append("^");
        // The carrier name and MCC/MNC appear only when the operator name is non-empty.
        if(!TextUtils.isEmpty(NetworkUtil.getNetworkOperatorName(cr))){
            sb.append(CT_CARRIER_NAME).append(":").append(NetworkUtil.getNetworkOperatorName(cr)).append("^");
            String networkOperator = NetworkUtil.getNetworkOperator(cr);
            if(!TextUtils.isEmpty(networkOperator)){
                // The operator code is split after three characters, so "310260" gives mcc 310 and
                // mnc 260; a code shorter than three characters makes substring throw.
                sb.append(CT_MCC).append(":").append(networkOperator.substring(0, 3)).append("^");
                sb.append(CT_MNC).append(":").append(networkOperator.substring(3)).append("^");
            }
        }
        // Locale.getDefault().getLanguage() gives the language code, for example "en".
        sb.append(CT_LANGUAGE).append(":").append(Locale.getDefault().getLanguage()).append("^");
       return sb.toString();
    }
}
