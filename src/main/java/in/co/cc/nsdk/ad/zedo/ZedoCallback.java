/*
 * Declares the video events ZedoManager.sendCallBack reports; each receives the same reused map,
 * which is cleared and refilled on the next event, so an implementation must copy it to keep it.
 */
package in.co.cc.nsdk.ad.zedo;

import java.util.HashMap;

public interface ZedoCallback {

    void onZedoReady(HashMap<String, String> param);

    void onZedoError(HashMap<String, String> param);

    void onZedoShow(HashMap<String, String> param);

    void onZedoRequestSend(HashMap<String, String> param);

    void onZedoStart(HashMap<String, String> param);

    void onZedoFinish(HashMap<String, String> param);

    void onZedoClosed(HashMap<String, String> param);
}
