/*
 * Plain holder with no validation or checks between fields. Each flag is false and the sender id
 * is an empty string until its setter is called.
 */
package velverix.activitysdk;

/**
 * The settings a game hands to Api.startContext.
 */
public class SdkConfig {

    private boolean analyticsTrackingAllowed = false;
    private boolean ruleEngineEventAllowed = false;
    private boolean debuggingAllowed = false;
    /**
     * Stored as given, so a null passed to the setter comes back from the getter as null.
     */
    private String gcmSenderId = "";

    public boolean getAnalyticsTrackingStateAllowed() {
        return analyticsTrackingAllowed;
    }

    public void setAnalyticsTrackingAllowedState(boolean allowed) {
        analyticsTrackingAllowed = allowed;
    }

    public boolean getRuleEngineEventAllowedState() {
        return ruleEngineEventAllowed;
    }

    public void setRuleEngineEventStateAllowed(boolean allowed) {
        ruleEngineEventAllowed = allowed;
    }

    public boolean getDebuggingStateAllowed() {
        return debuggingAllowed;
    }

    public void setDebuggingStateAllowed(boolean allowed) {
        debuggingAllowed = allowed;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }
}
