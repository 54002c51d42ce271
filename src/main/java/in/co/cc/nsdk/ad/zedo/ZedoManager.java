/*
 * Drives one rewarded video ad network for a mediation layer: it loads ads through the
 * ZedoWatchAndEngage SDK, reports each step to a ZedoCallback and to the ads funnel, and hands
 * control back to MediationManager when a request times out or an ad closes. The expected order is
 * getInstance, enable with a key, init with an activity and callback, then cacheVideo (direct or
 * from mediation), isVideoAvailable and showVideo. State lives on the singleton sInstance, which
 * most methods read instead of this, plus the static isAdLoaded flag that the SDK listener flips.
 * STATUS_VIDEO holds the last reported action and is what the request timeout checks.
 */
package in.co.cc.nsdk.ad.zedo;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.garlalin.watchandengagesdk.RewardDelegate;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;

import in.co.cc.nsdk.ad.mediation.MediationManager;
import in.co.cc.nsdk.ad.nazara_adfunnel.AdsFunnel;

import java.util.HashMap;

public class ZedoManager {
    //region Fields and Consts
    public static boolean isAdLoaded = false;

    /**
     * Created lazily by getInstance; methods read and write state through it, so it must exist
     * before init or cacheVideo run.
     */
    private static ZedoManager sInstance;
    private String TAG = "Zedo";
    /**
     * Added as Error_Msg to error events only when non-null.
     */
    private String ERROR_STR = null;
    /**
     * Position of this network in the mediation order, -1 until setPriorities; calls back into
     * MediationManager pass it, or it plus one for the next network.
     */
    private int video_priority = -1;

    /**
     * Receives every video event from sendCallBack; when null, sendCallBack returns early.
     */
    private ZedoCallback videoCallback;
    /**
     * Set only by a successful init; while null, isVideoAvailable returns false and showVideo does
     * nothing.
     */
    private Activity mContext;

    /**
     * Loads left before a close moves sequential caching to the next priority: decremented on each
     * SDK load, restored from real_video_weightage_counter by resetVideoWeightageCount.
     */
    public int video_weightage_counter = 1;
    public int real_video_weightage_counter = 1;
    /**
     * Non-null means enabled; it is also handed to the SDK's initialize call.
     */
    private String key = null;

    /**
     * loadTimerVideo counts seconds until load or error for the LoadTime value;
     * countDownTimerVideo counts video_time up to TIME_OUT_VIDEO seconds.
     */
    private CountDownTimer loadTimerVideo, countDownTimerVideo;
    /**
     * Created on the first request with the calling thread's looper, so the timeout runnable runs
     * on that thread.
     */
    private Handler requestHandlerVideo;
    /**
     * sdk_debug switches MyLog output on.
     */
    private boolean debug = false, sdk_debug = false;
    private int TIME_OUT_INTERSTITIAL = 0, TIME_OUT_VIDEO = 0, loadTimeVideo = 0;
    public int video_time = 0;
    //endregion

    //region Cache Video Functionality
    private Runnable requestRunnableVideo = new Runnable() {

        @Override
        public void run() {
            // Fires REQUEST_TIMEOUT seconds after a request. A status still at ACTION_REQUESTED
            // means the request is unanswered, so the next-priority network is asked instead.
            MyLog("cacheVideo " + TAG + " STATUS_VIDEO  " + sInstance.STATUS_VIDEO + " = 0");

            if (sInstance.STATUS_VIDEO == sInstance.ACTION_REQUESTED) {
                MediationManager.getInstance().cacheVideo(sInstance.getVideoPriority() + 1);
                // Moving off ACTION_REQUESTED keeps the hand-off from repeating.
                sInstance.STATUS_VIDEO = sInstance.ACTION_REQUEST_TIME_OUT;
            }

        }
    };

    //region ACTION Names for mapping
    public int STATUS_VIDEO = -1;

    /**
     * Ad types for sendCallBack; only TYPE_VIDEO has event handling, other types reach the funnel
     * log with just the network name.
     */
    final private int TYPE_INTERSTITIAL = 0;
    final private int TYPE_VIDEO = 1;

    /**
     * Action codes; sendCallBack maps each handled one to an Action label and stores most of them
     * in STATUS_VIDEO, while ACTION_REQUEST_TIME_OUT is set only by the timeout runnable.
     */
    final private int ACTION_REQUESTED = 0;
    final private int ACTION_LOADED = 1;
    final private int ACTION_STARTED = 2;
    final private int ACTION_CLICKED = 3;
    final private int ACTION_CLOSED = 4;
    final private int ACTION_ERROR = 5;
    final private int ACTION_GRATIFY = 6;
    final private int ACTION_SHOW_VIDEO = 7;
    final private int ACTION_SHOW_INTERSTITIAL = 8;
    final private int ACTION_REQUEST_TIME_OUT = 9;
    //endregion

    private int AD_TYPE = TYPE_VIDEO;
    /**
     * Reused for every event and cleared first, so callbacks and the funnel see a map that changes
     * on the next event.
     */
    HashMap<String, String> param = null;
    //endregion

    //region Constructor
    public ZedoManager() {

    }

    //endregion

    //region Methods
    public static ZedoManager getInstance() {
        // Lazily creates the shared instance on the first call.
        if (sInstance == null) {
            sInstance = new ZedoManager();
        }
        return sInstance;
    }

    /**
     * Returns true once context and listener are set; false when activity is null, the manager was
     * never enabled, or a step throws.
     */
    public boolean init(Activity activity, ZedoCallback callback) {
        boolean 					res = false;
        if(activity == null || !isEnabled()){
            MyLog("Zedo Init failed");
            return res;
        }

        try {
            mContext = activity;

            videoCallback = callback;
            // Must run before cacheVideo, which hands iZedoListener to the SDK's initialize call.
            setCallback();

            MyLog("Zedo*********************************************************************key "+sInstance.key);

            // Starts as not loaded; only the listener's onAdLoaded sets it true.
            isAdLoaded = false;
            MyLog("----- isAdLoaded = false 0000");

            // In sequential mediation MediationManager decides when this network requests;
            // otherwise it starts caching at once.
            if (!MediationManager.getInstance().isSequential()) {
                sInstance.cacheVideo();
            }

            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Values are seconds; TIME_OUT_VIDEO sets the video_time countdown, e.g. 30 gives a 30000 ms
     * timer.
     */
    public void setTimeOut(int timeout_interstitial, int timeout_video) {
        sInstance.TIME_OUT_INTERSTITIAL = timeout_interstitial;
        sInstance.TIME_OUT_VIDEO = timeout_video;
    }

    private void setLoadTimeVideo() {
        // A timer left running by an earlier request is cancelled, so only one counts.
        sInstance.stopLoadTimeVideo();
        sInstance.loadTimeVideo = 0;
        // Runs up to 300 seconds with one tick a second, so loadTimeVideo approximates seconds
        // since the request, e.g. about 4 for a load four seconds later; it stops counting past
        // 300.
        sInstance.loadTimerVideo = new CountDownTimer(300000, 1000) {

            public void onTick(long millisUntilFinished) {
                sInstance.loadTimeVideo++;
            }

            public void onFinish() {
            }
        }.start();
    }

    private void stopLoadTimeVideo() {
        sInstance.loadTimeVideo = 0;
        if (sInstance.loadTimerVideo != null) {
            sInstance.loadTimerVideo.cancel();
        }
    }

    private void startVideoTimer() {
        // As with the load timer, an earlier timer is cancelled before a new one starts.
        sInstance.stopVideoTimer();
        sInstance.video_time = 0;
        // With TIME_OUT_VIDEO at 0 the countdown length is 0 ms, so it ends at once and video_time
        // stays 0.
        countDownTimerVideo = new CountDownTimer(sInstance.TIME_OUT_VIDEO * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                sInstance.video_time++;
            }

            public void onFinish() {
            }
        }.start();
    }

    private void stopVideoTimer() {
        sInstance.video_time = 0;
        if (sInstance.countDownTimerVideo != null) {
            sInstance.countDownTimerVideo.cancel();
        }
    }

    /**
     * Requests a video only when none is loaded; an ad already loaded is just marked ACTION_LOADED
     * and running timers are stopped, with no new callback.
     */
    public void cacheVideo() {
        if(!isEnabled()){
            MyLog("Zedo not initialised");
            return;
        }
        if (sInstance.isVideoAvailable()) {
            sInstance.STATUS_VIDEO = sInstance.ACTION_LOADED;
            sInstance.stopVideoTimer();
            sInstance.stopLoadTimeVideo();
        } else {
            MyLog("ZedoWatchAndEngage init "+ZedoWatchAndEngage.isInitialized());
            // The first request initialises the SDK with the key, listener and activity; later
            // requests ask it to load.
            if(!ZedoWatchAndEngage.isInitialized()){
                MyLog("----- ZEDO INIT");
                ZedoWatchAndEngage.initialize(sInstance.key, sInstance.iZedoListener, sInstance.mContext);
            }else{
                ZedoWatchAndEngage.loadAd(sInstance.mContext);
                MyLog("----- ZEDO REQUEST");
            }
            // Sets STATUS_VIDEO to ACTION_REQUESTED before the timeout is armed, which the timeout
            // runnable checks for.
            sendCallBack(TYPE_VIDEO, ACTION_REQUESTED);
            // Arms the timeout and the video timer, then starts the load-time count.
            sInstance.cacheNextVideo();
            sInstance.setLoadTimeVideo();
        }
    }

    /**
     * Called on each request; removing the pending runnable first keeps only one timeout queued.
     */
    private void cacheNextVideo() {
        if (sInstance.requestHandlerVideo == null) {
            sInstance.requestHandlerVideo = new Handler();
        }
        sInstance.requestHandlerVideo.removeCallbacks(sInstance.requestRunnableVideo);
        // REQUEST_TIMEOUT is in seconds, e.g. 10 posts the runnable 10000 ms later.
        sInstance.requestHandlerVideo.postDelayed(sInstance.requestRunnableVideo, MediationManager.getInstance().REQUEST_TIMEOUT * 1000);

        sInstance.startVideoTimer();
    }

    /**
     * Built by setCallback during init; cacheVideo passes it to the SDK.
     */
    private RewardDelegate iZedoListener;

    private void setCallback() {
        // Bridges SDK events to sendCallBack; opened, clicked and left-application events call
        // only the superclass and report nothing.
        sInstance.iZedoListener = new RewardDelegate() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isAdLoaded = true;
                MyLog("----- isAdLoaded = true 1111");
                MyLog("----- ZEDO LOADED");
                // Each load spends one unit of weightage, which onAdClosed reads when choosing
                // what to cache next.
                sInstance.video_weightage_counter--;
                sendCallBack(TYPE_VIDEO, ACTION_LOADED);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

            }

            @Override
            public void onVideoStarted() {
                super.onVideoStarted();
                MyLog("----- ZEDO STARTED");
                sendCallBack(TYPE_VIDEO, ACTION_STARTED);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();

            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

            }

            @Override
            public void onRewarded() {
                super.onRewarded();
                MyLog("----- ZEDO REWARED");
                sendCallBack(TYPE_VIDEO, ACTION_GRATIFY);

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Cleared before the close event so isVideoAvailable reports false for the ad just
                // shown.
                isAdLoaded = false;
                MyLog("----- isAdLoaded = false 5555");
                MyLog("----- ZEDO CLOSED");
                sendCallBack(TYPE_VIDEO, ACTION_CLOSED);

                // Waits 2000 ms on the thread the close arrived on before choosing which priority
                // to cache next.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Non-sequential: refill this priority. Sequential with weightage: stay on
                        // this priority while the counter is above 0, e.g. weightage 2 gives two
                        // loads here, then priority + 1. Sequential without weightage: restart at
                        // 0 when caching from top, else this priority.
                        if (!MediationManager.getInstance().isSequential()) {
                            MediationManager.getInstance().cacheVideo(sInstance.getVideoPriority());
                        } else {
                            if (MediationManager.getInstance().isVideoCacheOnWeightage()) {
                                if (sInstance.video_weightage_counter > 0) {
                                    MediationManager.getInstance().cacheVideo(sInstance.getVideoPriority());
                                } else {
                                    MediationManager.getInstance().cacheVideo(sInstance.getVideoPriority() + 1);
                                }
                            } else {
                                if (MediationManager.getInstance().isCacheFromTop()) {
                                    MediationManager.getInstance().cacheVideo(0);
                                } else {
                                    MediationManager.getInstance().cacheVideo(sInstance.getVideoPriority());
                                }
                            }
                        }

                    }
                }, 2000);
            }
        };
    }

    /**
     * Reports the static isAdLoaded flag, set by onAdLoaded and cleared by init and onAdClosed;
     * false when disabled or when init never succeeded.
     */
    public boolean isVideoAvailable() {
        if(!isEnabled()){
            MyLog("Zedo not initialised");
            return false;
        }
        if(mContext == null){
            MyLog("Zedo isAdReadyToShow failed");
            return false;
        }
        MyLog("isAdReadyTOoShow =====  isAdReadyToShow "+isAdLoaded);
        return isAdLoaded;
    }
    public void showVideo() {
        if(!isEnabled()){
            MyLog("Zedo not initialised");
            return;
        }
        if(mContext == null){
            return;
        }
        MyLog("ZedoHelper showVideo");
        // The SDK show call runs on the UI thread; the show event and a funnel entry follow, with
        // the priority sent as a string, e.g. "2".
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ZedoWatchAndEngage.showAd(sInstance.mContext);
                sendCallBack(TYPE_VIDEO, ACTION_SHOW_VIDEO);
                AdsFunnel.getInstance().adShownOnPriority("zedo", "" + sInstance.getVideoPriority(), AD_TYPE);
            }
        });
    }
    //endregion

    //region Setter Getter
    public void enable(String key, boolean debug, boolean sdk_debug) {
        // Stores the key that makes isEnabled true; init still has to follow.
        this.key = key;
        this.debug = debug;
        this.sdk_debug = sdk_debug;
    }
    public void setIsFromMediation(boolean is_from_mediation){
        // A true flag clears the key and so disables this manager; false leaves it unchanged.
        if(is_from_mediation)key = null;
    }

    /**
     * Keeps the configured count so resetVideoWeightageCount can restore the working counter after
     * loads decrement it.
     */
    public void setWeightageCount(int video_weightage_counter) {
        sInstance.real_video_weightage_counter = video_weightage_counter;
        sInstance.video_weightage_counter = video_weightage_counter;
    }

    public void resetVideoWeightageCount() {
        sInstance.video_weightage_counter = sInstance.real_video_weightage_counter;
    }

    public void disable() {
        key = null;
    }

    public boolean isEnabled() {
        // Enabled means only a non-null key; enable sets it, disable and setIsFromMediation(true)
        // clear it.
        return key != null;
    }
    public void setPriorities(int video_priority, int ads_priority) {
        this.video_priority = video_priority;
        this.ads_priority = ads_priority;
    }
    public int getVideoPriority() {
        return video_priority;
    }
    //endregion

    //region Helper Methods
    private int ads_priority = -1;
    public void MyLog(String message) {
        // Every message goes out at error level, and only when sdk_debug was passed to enable.
        if (this.sdk_debug)
            Log.e(TAG, message);
    }

    /**
     * These lifecycle hooks only check enablement and log; they pass nothing to the SDK.
     */
    public void onResume(){
        if(!isEnabled()){
            MyLog("Zedo not initialised");
            return;
        }
    }
    public void onPause(){
        if(!isEnabled()){
            MyLog("Zedo not initialised");
            return;
        }
    }
    /**
     * Builds the event map, updates STATUS_VIDEO, stops timers where the action needs it and
     * notifies the callback, then logs the map to AdsFunnel.
     */
    private void sendCallBack(int type, int action) {
        if (param == null) {
            param = new HashMap<>();
        }
        param.clear();
        param.put("Ad Network", TAG);

        if (type == TYPE_VIDEO) {
            // Returning here skips the STATUS_VIDEO update and the funnel log, so with no callback
            // a request never reaches ACTION_REQUESTED and the timeout runnable never hands off.
            if (sInstance.videoCallback == null) {
                return;
            }
            param.put("Ad type", "Video");
            switch (action) {
                case ACTION_REQUESTED:
                    sInstance.STATUS_VIDEO = action;
                    param.put("Action", "Requested");
                    sInstance.videoCallback.onZedoRequestSend(param);
                    MyLog(TAG + " Rewarded Video ACTION_REQUESTED");
                    break;

                case ACTION_LOADED:
                    param.put("LoadTime", "" + sInstance.loadTimeVideo);
                    sInstance.STATUS_VIDEO = action;
                    // A load cancels the pending timeout so the next network isn't requested, then
                    // stops both timers after LoadTime was read.
                    if (sInstance.requestHandlerVideo != null && sInstance.requestRunnableVideo != null) {
                        sInstance.requestHandlerVideo.removeCallbacks(sInstance.requestRunnableVideo);
                    }
                    sInstance.stopVideoTimer();
                    sInstance.stopLoadTimeVideo();
                    param.put("Action", "Loaded");
                    sInstance.videoCallback.onZedoReady(param);
                    MediationManager.getInstance().resetRetryVideo();
                    MyLog(TAG + " Video ACTION_LOADED");
                    break;

                // Started is reported without changing STATUS_VIDEO.
                case ACTION_STARTED:
                    param.put("Action", "Started");
                    sInstance.videoCallback.onZedoStart(param);
                    MyLog(TAG + " Video ACTION_STARTED");
                    break;

                // Clicks reach only the funnel log; no callback method is called.
                case ACTION_CLICKED:
                    param.put("Action", "Clicked");
                    MyLog(TAG + " Video ACTION_CLICKED");
                    break;

                case ACTION_CLOSED:
                    sInstance.STATUS_VIDEO = action;
                    param.put("Action", "Closed");
                    sInstance.videoCallback.onZedoClosed(param);
                    MyLog(TAG + " Rewarded Video ACTION_CLOSED");
                    break;

                // Same teardown as a load, so an error also cancels the timeout hand-off.
                case ACTION_ERROR:
                    param.put("LoadTime", "" + sInstance.loadTimeVideo);
                    sInstance.STATUS_VIDEO = action;
                    if (sInstance.requestHandlerVideo != null && sInstance.requestRunnableVideo != null) {
                        sInstance.requestHandlerVideo.removeCallbacks(sInstance.requestRunnableVideo);
                    }
                    sInstance.stopVideoTimer();
                    sInstance.stopLoadTimeVideo();
                    param.put("Action", "Fail to Load");
                    if (ERROR_STR != null) {
                        param.put("Error_Msg", ERROR_STR);
                    }
                    sInstance.videoCallback.onZedoError(param);
                    MyLog(TAG + " Video ACTION_ERROR");
                    break;

                case ACTION_GRATIFY:
                    sInstance.STATUS_VIDEO = action;
                    param.put("Action", "Gratified");
                    sInstance.videoCallback.onZedoFinish(param);
                    MyLog(TAG + " Rewarded Video ACTION_GRATIFY");
                    break;

                case ACTION_SHOW_VIDEO:
                    sInstance.STATUS_VIDEO = action;
                    param.put("Action", "ShowVideo");
                    sInstance.videoCallback.onZedoShow(param);
                    MyLog(TAG + " Rewarded Video ACTION_SHOW_VIDEO");
                    break;
            }
        }

        // Every event reaches the funnel, including non-video types, which carry only the network
        // name.
        AdsFunnel.getInstance().TDLogEvent(param);
    }

    //endregion
}
