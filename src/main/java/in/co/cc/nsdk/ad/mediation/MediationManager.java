package in.co.cc.nsdk.ad.mediation;

import in.co.cc.nsdk.ad.zedo.ZedoManager;

/**
 * Decides which network caches the next video. Each network has a video priority (ZedoManager is
 * the one in these sources); a request past the last priority starts again from 0, at most
 * MAX_RETRY_VIDEO times until a load resets the count.
 */
public class MediationManager {

    private static MediationManager sInstance;

    /**
     * Seconds a network has to answer a request before the next priority is asked.
     */
    public int REQUEST_TIMEOUT = 10;

    public static final int MAX_RETRY_VIDEO = 3;

    private int retryVideo = 0;
    private boolean sequential = false;
    private boolean videoCacheOnWeightage = false;
    private boolean cacheFromTop = false;

    public static MediationManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediationManager();
        }
        return sInstance;
    }

    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public boolean isVideoCacheOnWeightage() {
        return videoCacheOnWeightage;
    }

    public void setVideoCacheOnWeightage(boolean videoCacheOnWeightage) {
        this.videoCacheOnWeightage = videoCacheOnWeightage;
    }

    public boolean isCacheFromTop() {
        return cacheFromTop;
    }

    public void setCacheFromTop(boolean cacheFromTop) {
        this.cacheFromTop = cacheFromTop;
    }

    /**
     * Asks the network with this video priority to cache; a priority that no network holds passes
     * on to the next one.
     */
    public void cacheVideo(int priority) {
        ZedoManager zedo = ZedoManager.getInstance();
        if (priority > zedo.getVideoPriority()) {
            if (retryVideo >= MAX_RETRY_VIDEO) {
                return;
            }
            retryVideo++;
            priority = 0;
        }
        if (priority == zedo.getVideoPriority()) {
            zedo.cacheVideo();
        } else {
            cacheVideo(priority + 1);
        }
    }

    public void resetRetryVideo() {
        retryVideo = 0;
    }
}
