/*
 * Declares the video ad events a listener receives, covering request, ready or error, show, start,
 * player close and completion, finish and click, each carrying a map of string details.
 */
package in.co.cc.nsdk.ad.zapr;

import java.util.HashMap;

public interface ZaprVideoCallback {

    void onAdReady(HashMap<String, String> param);

    void onVideoAdError(HashMap<String, String> param);

    void onShowVideo(HashMap<String, String> param);

    void onVideoAdRequestSend(HashMap<String, String> param);

    void onVideoAdStarted(HashMap<String, String> param);

    void onVideoPlayerClosed(HashMap<String, String> param);

    void onVideoPlayerCompleted(HashMap<String, String> param);

    void onVideoAdFinished(HashMap<String, String> param);

    void onVideoAdClicked(HashMap<String, String> param);
}
