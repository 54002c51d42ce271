/*
 * Holds the SDK's process-wide state as mutable static fields. These include defaults for the ad
 * tag, display text, colours and icon links, plus runtime flags, VAST tracking URLs with their
 * event ids, and cookie values. The methods write location and the VAST entry count to the shared
 * preferences file named by SHARED_PREF_SCOPE, record downloaded asset paths by name, and build
 * the user agent string. CookieHandler and JSONParser read the log tag here, and CookieHandler
 * reads the seed cookie here.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.garlalin.watchandengagesdk.utils.DeviceUtils;

import java.util.Dictionary;
import java.util.Hashtable;

public class DefaultManager {

	/**
	 * Log tag used by CookieHandler and JSONParser as well as this class.
	 */
	public static final String WELogTag = "ZWE_SDK";
    /**
     * JSONParser opens the same preferences file with the literal "ZWE", so the two must stay
     * equal for its ModifiedDate and isDateEqual entries to land beside the location and counter
     * entries.
     */
    public static final String SHARED_PREF_SCOPE = "ZWE";
    public static Context applicationContext;
	public static double jsonVersion = 1.0;
	public static boolean isWEEnabled = true;
	public static boolean isInitialized = false;
	public static boolean isAdLoaded = false;
	public static boolean isAdLoading = false;
	public static boolean isAdAvailable = false;
	public static String tagURL = "http://xp1.adserver.example/jsc/xp2/fns.vast?n=2722&c=99&d=15&s=0&v=vast2&z=";
	public static int startTime = 0;
	public static int endTime = 24;
	public static int deviceCap = -1;
	public static String publisherText = "To Win Reward, Watch Video And Answer The Question";
	public static int messageTimer = 10;
	public static String fontFileLink = "http://c13.adserver.example/font/ProximaNova-Light.otf";
	public static String replayIcon = "http://c14.adserver.example/jsc/images/zplayer/inarticle-Replay-Btn.png";
	public static String submitIcon = "http://c14.adserver.example/jsc/images/zplayer/inarticle-Play-Btn.png";
	/**
	 * Android #AARRGGBB colour string, so the first pair after "#" is the alpha channel.
	 */
	public static String layoutBackgroundColor = "#BF000000";
	public static String qTextColor = "#4E4F50";
	public static String aTextColor = "#2E7161";
	public static int maxAttemptCounter = 3;
	public static int adWatchCounter = 0;
	public static String dateToday = "";
	/**
	 * These three location fields hold String.valueOf of the numbers and are filled by
	 * setCurrentLocation. They stay empty until it is first called.
	 */
	public static String latitude = ""; 
	public static String longitude = "";
	public static String locationTime = "";
	/**
	 * These three path fields are filled by setDownloadPath.
	 */
	public static String replayIconPath = "";
	public static String submitIconPath = "";
	public static String fontFilePath = "";
	public static boolean isActivityOn =  false;
	public static boolean isCycleRequestorRunning = false;
	public static boolean urlFireState = true;
	public static boolean trackingNonLinear = false;
	public static boolean trackingNonLinearWrapper = false;
    // 72 hours in milliseconds
    static long adMediaExpiryDuration = 259200000L;
    public static int requesterProcess = 0;
    public static int parserProcess = 0;
    public static boolean pauseMonitor = false;

	/**
	 * The event ids from here down to impressionTuuidURLId run from 1 to 28 with no repeats. None
	 * is final, so any code can reassign them.
	 */
	public static int StartId = 1;
	public static int FirstQuartileId = 2;
	public static int MidQuartileId = 3;
	public static int ThirdQuartileId = 4;
	public static int CompleteId = 5;
	public static int ClickTrackingId = 6;
	public static int acceptInvitationId = 7;
	public static int collapseId = 8;
	public static int expandId = 9;
	public static int fullscreenId = 10;
	public static int resumeId = 11;
	public static int unmuteId = 12;
	public static int muteId = 13;
	public static int creativeViewId = 14;
	public static int closeId = 15;
	public static int PauseId = 16;
	public static int RewindId = 17;
	public static int impressionURLId = 18;
	public static int FifteenSecondsProgressId = 19;
	public static int ThirtySecondsProgressId = 20;
	public static int BaseCloseId = 21;
	public static int BaseViewId = 22;
	public static int errorsId = 23;
	public static int answersAttemptId = 24;
	public static int correctAnswersId = 25;
	public static int TenSecondsProgressId = 26;
	public static int TwentySecondsProgressId = 27;
	public static int impressionTuuidURLId = 28;
	public static int AdId = 0;
	public static String ImpressionUrl = "";
	public static String ImpressionTuuidUrl = "";
	public static String ImpressionWrapperUrl = "";
	public static String ClickUrl = "";
	public static String ClickTracking = "";
	public static String DownloadedPath = "";
	public static int AdCap = 0;
	public static boolean ParserJob = false;


	public static String question = "";
	public static String answer = "";
	public static String midpointUrl = "";
	public static String firstQuartileUrl = "";
	public static String thirdQuartileUrl = "";
	public static String completeUrl = "";
	public static String startUrl = "";
	public static String creativeView = "";
	public static String mute = "";
	public static String unmute = "";
	public static String pause = "";
	public static String resume = "";
	public static String fullscreen = "";
	public static String expand = "";
	public static String acceptInvitation = "";
	public static String rewind = "";
	public static String close = "";
	public static String collapse = "";
	public static String errors = "";
	public static String answersAttempt = "";
	public static String correctAnswers = "";
	public static String VASTAdTagURI = "";
	public static String baseClose = "";
	public static String baseView = "";
	public static String companionAdUrl = "";
	public static String companionClickThrough = "";
	public static String progress10 = "";
	public static String progress15 = "";
	public static String progress20 = "";
	public static String progress30 = "";
	public static boolean onCompletionReached = false;
	/**
	 * Hashtable rejects null keys and values, so a put with either throws NullPointerException.
	 */
	public static Dictionary<String, String> TVs = new Hashtable<String, String>();
	public static long epochTime = 0;
	
	/**
	 * Returned by CookieHandler.initializeCookie as the starting cookie.
	 */
	public static String initialCookie = "ZCBC=1";
	public static String capStr1 = "";
	public static String capStr2 = "";
	public static String cookieValue = "";
	
	public static String Response = "";
	public static String WrapperResponse = "";
	
	/**
	 * These two sizes are 65536 and 8192 bytes.
	 */
	public static int WifiBuffer = 1024 * 64;
	public static int DataBuffer = 1024 * 8;
	
	public static int ConnectionType = 1;

	/**
	 * resetVAST zeroes this and stores it as a string under the key "VASTEntryCounter", so readers
	 * of the preference must parse it.
	 */
	public static int VASTEntryCounter = 0;

	public static boolean excptn = false;
	public static boolean Vast_srv = false;
	
	/*
	 * Stores the location in shared preferences.
	 */
    public static void setCurrentLocation(Context context, Location myLocation) {
        // Besides writing the keys key_latitude, key_longitude and key_loc_time, the method
        // mirrors each value into the static fields, so in-memory readers need not open
        // preferences. Location.getTime is milliseconds since the epoch, stored here as text.
        SharedPreferences locationPreference = context.getSharedPreferences(SHARED_PREF_SCOPE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = locationPreference.edit();
        editor.putString("key_latitude", String.valueOf(myLocation.getLatitude()));
        latitude = String.valueOf(myLocation.getLatitude());
        editor.putString("key_longitude", String.valueOf(myLocation.getLongitude()));
        longitude = String.valueOf(myLocation.getLongitude());
        editor.putString("key_loc_time", String.valueOf(myLocation.getTime()));
        locationTime = String.valueOf(myLocation.getTime());
        // commit writes synchronously, so the values are on disk by the time the method returns.
        editor.commit();
    }
    

	/**
	 * A src that matches none of the three names is ignored. A null src throws
	 * NullPointerException, because switch on a String calls its hashCode.
	 */
	public static final void setDownloadPath(String src, String dst) {
		switch(src) {
		case "replayIconPath":
			replayIconPath = dst;
			break;
		case "submitIconPath":
			submitIconPath = dst;
			break;
		case "fontFilePath":
			fontFilePath = dst;
		}
	}
	
    /**
     * The format has four placeholders and the model name fills two of them. Version 11, model M1
     * and build B1 yield "Android 11; M1 B1/M1" inside the parenthesis.
     */
    public static final String getZedoUserAgent() {
        final String format = "Mozilla/5.0 (Linux; Android %s; %s %s/%s) ZWatchAndEngageRW; 1.0.0";

        return String.format(
                format,
                DeviceUtils.getAndroidVersion(),
                DeviceUtils.getModelName(),
                DeviceUtils.getBuildNumber(),
                DeviceUtils.getModelName()
        );
    }

    // Resets the VAST entry count, in memory and in preferences, so the next day's cycle can
    // request again. Always reports that the reset took place.
	public static boolean resetVAST(Context context) {
		VASTEntryCounter = 0;
		// requesterProcess is cleared along with the counter but is not written to preferences.
		requesterProcess = 0;
		context.getSharedPreferences(SHARED_PREF_SCOPE, Context.MODE_PRIVATE).edit()
				.putString("VASTEntryCounter", String.valueOf(VASTEntryCounter)).commit();
		return true;
	}
}
