/*
 * Declares the four no-argument events a video ad listener receives.
 */
package in.co.cc.nsdk.ad.videoad;

public interface VideoAdCallBack {


    void onDownloadCompleted();

    void onErrorReceived();

    void onAdFinished();

    void onClosed();
}
