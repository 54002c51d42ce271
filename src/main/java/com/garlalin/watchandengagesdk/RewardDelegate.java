/*
 * Gives every Reward callback an empty body, so a subclass overrides only the events it needs.
 */
package com.garlalin.watchandengagesdk;

public abstract class RewardDelegate implements Reward {

    public void onAdLoaded() {}
    public void onAdOpened() {}
    public void onVideoStarted() {}
    public void onAdClicked() {}
    public void onAdLeftApplication() {}
    public void onRewarded() {}
    public void onAdClosed() {}

}
