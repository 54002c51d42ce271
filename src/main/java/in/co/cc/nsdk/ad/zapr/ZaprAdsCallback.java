/*
 * Declares the interstitial ad events a listener receives, from request through load or failure,
 * show, display, click and close, each carrying a map of string details.
 */
package in.co.cc.nsdk.ad.zapr;

import java.util.HashMap;

public interface ZaprAdsCallback {

    void onInterstitialAdLoaded(HashMap<String, String> param);

    void onFailedToLoadInterstitialAd(HashMap<String, String> param);

    void onShowInterstitialAd(HashMap<String, String> param);

    void onInterstitialAdRequestSend(HashMap<String, String> param);

    void onInterstitialAdShown(HashMap<String, String> param);

    void onInterstitialAdClosed(HashMap<String, String> param);

    void onInterstitialAdClicked(HashMap<String, String> param);
}
