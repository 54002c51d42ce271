/*
 * Plays a small game under Robolectric: GameActivity starts the analytics SDK and asks ZedoManager
 * for an ad. Its callback calls showVideo as soon as onZedoReady arrives. play() starts a local
 * AdServer and AnalyticsServer and gives the app its analytics metadata keys and an ANDROID_ID. It
 * then launches GameActivity and for up to 30 seconds delivers started services until some
 * activity start is recorded. Afterwards it fires the analytics sync alarm if one is set and
 * prints every request each server saw. Nothing is asserted; the printed lines are the result.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.garlalin.watchandengagesdk.activity.WatchAndEngageActivity;

import host.AndroidHost;
import in.co.cc.nsdk.ad.zedo.ZedoCallback;
import in.co.cc.nsdk.ad.zedo.ZedoManager;
import stubs.AdServer;
import stubs.AnalyticsServer;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.context.counthandler.DataSyncReceiver;

/**
 * A short example game under Robolectric: it starts the analytics SDK and shows a watch-and-engage
 * ad through ZedoManager, while this runner plays Android's part. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Static, because Robolectric builds GameActivity without constructor arguments; play() sets
     * this before building the activity.
     */
    static AdServer adServer;

    /** The game: starts analytics, then caches the ad and shows it once it is ready. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Analytics starts first, with a default SdkConfig, before the ad manager is set up.
            Api.startContext(this, new SdkConfig());
            ZedoManager zedo = ZedoManager.getInstance();
            zedo.setPriorities(0, 0);
            zedo.enable(adServer.settingsUrl(), false, false);
            zedo.init(this, new ZedoCallback() {
                private void print(String event, HashMap<String, String> param) {
                    System.out.println("game: " + event + " " + param);
                }
                // Calling showVideo inside onZedoReady shows the ad as soon as it is cached; this
                // is what lets the loop in play() see a started activity.
                @Override public void onZedoReady(HashMap<String, String> p) { print("onZedoReady", p); ZedoManager.getInstance().showVideo(); }
                @Override public void onZedoError(HashMap<String, String> p) { print("onZedoError", p); }
                @Override public void onZedoShow(HashMap<String, String> p) { print("onZedoShow", p); }
                @Override public void onZedoRequestSend(HashMap<String, String> p) { print("onZedoRequestSend", p); }
                @Override public void onZedoStart(HashMap<String, String> p) { print("onZedoStart", p); }
                @Override public void onZedoFinish(HashMap<String, String> p) { print("onZedoFinish", p); }
                @Override public void onZedoClosed(HashMap<String, String> p) { print("onZedoClosed", p); }
            });
        }
    }

    @Test
    public void play() throws Exception {
        adServer = new AdServer(new File("stubs/assets"));
        // Settings and one ad whose right answer is "Blue".
        adServer.serveSettings(3, 3, "Watch the video and answer to win 50 coins");
        adServer.serveAd(5, "What colour is the sky?", "Blue", false, false);
        // The keystore path comes from the stub.keystore system property, so the run command must
        // set it.
        AnalyticsServer analytics = new AnalyticsServer(System.getProperty("stub.keystore"), "changeit");
        analytics.answer("Success");
        analytics.register("player-1");
        // The profile's did matches the ANDROID_ID set below, so the served profile belongs to
        // this device.
        analytics.serveProfiles("[{\"did\":\"5e1f00d\",\"gender\":\"female\",\"Interests\":[\"racing\"]}]");

        // What a device's app would have: its analytics keys and an ANDROID_ID.
        AndroidHost host = new AndroidHost();
        Bundle keys = new Bundle();
        keys.putString("com.velverix.analytics.appkey", "example-app-key");
        keys.putString("com.velverix.analytics.apikey", "example-api-key");
        keys.putString("com.velverix.analytics.appid", "example-app-id");
        // The keys go into the installed package's application metadata, where an SDK reads
        // manifest meta-data.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData = keys;
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d");

        // setup() runs create, start and resume, so onCreate starts both SDKs.
        Robolectric.buildActivity(GameActivity.class).setup();
        // The loop stops at the first recorded activity start or after 30 seconds, whichever comes
        // first.
        long end = System.currentTimeMillis() + 30000;
        WatchAndEngageActivity screen = null;
        while (screen == null && System.currentTimeMillis() < end) {
            host.runStartedServices();
            // peekNextStartedActivity does not consume the intent, so runStartedActivity can then
            // take that same intent and open it.
            if (shadowOf(host.app).peekNextStartedActivity() != null) {
                screen = host.runStartedActivity(WatchAndEngageActivity.class).get();
            }
            AndroidHost.settle(200);
        }
        // Fires the analytics sync alarm only if one was scheduled, then allows three seconds for
        // its requests.
        if (host.fireAlarm(DataSyncReceiver.class)) {
            AndroidHost.settle(3000);
        }
        System.out.println(screen != null ? "android: the ad screen is open" : "android: the ad screen did not open");
        // requests("/") gives every request the ad server received, and each one is printed.
        for (AdServer.Request r : adServer.requests("/")) {
            System.out.println("ad server: " + r);
        }
        for (String path : new String[]{"/i/V1/registerDevice", "/i/V1/updateDeviceMetaData", "/o/profile"}) {
            for (AnalyticsServer.Request r : analytics.requests(path)) {
                System.out.println("analytics server: " + r);
            }
        }
        analytics.stop();
        adServer.stop();
    }
}
