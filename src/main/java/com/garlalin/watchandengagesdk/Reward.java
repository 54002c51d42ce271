/*
 * Listener interface with seven no-argument callbacks for ad events, from loading through reward
 * to closing.
 */
package com.garlalin.watchandengagesdk;

public interface Reward {
    void onAdLoaded();
    void onAdOpened();
    void onVideoStarted();
    void onAdClicked();
    void onAdLeftApplication();
    void onRewarded();
    void onAdClosed();
}
