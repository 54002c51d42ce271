/*
 * Drives ZedoManager under Robolectric through enable, init, cache, show and close, and checks the
 * callbacks, log lines, started services and mediation requests that result. setUp puts a
 * recording MediationManager subclass into the mediation singleton, starts an AdServer with
 * settings and one inline ad whose answer is Blue, and builds a plain Activity to act as the game.
 * Callback keeps every callback's Action value in arrival order, with a copy of its parameters.
 * Mediation keeps every priority passed to cacheVideo. ready() is the shared path to a loaded ad:
 * enable, init, wait for the settings downloads, run the started services, then wait for Loaded.
 * Tests that skip ready() never run the started services themselves.
 */
package in.co.cc.nsdk.ad.zedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlalin.watchandengagesdk.DefaultManager;
import com.garlalin.watchandengagesdk.WEService;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;
import com.garlalin.watchandengagesdk.activity.WatchAndEngageActivity;
import com.garlalin.watchandengagesdk.database.SQLHelper;

import host.AndroidHost;
import in.co.cc.nsdk.ad.mediation.MediationManager;
import in.co.cc.nsdk.ad.nazara_adfunnel.AdsFunnel;
import stubs.AdServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * ZedoManager's mediation jobs as a game uses them, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class ZedoManagerTest {

    /**
     * Every callback goes through add, so actions and params grow together and share indexes.
     * Copy-on-write lists let the waitFor conditions iterate them while callbacks are still being
     * appended.
     */
    static final class Callback implements ZedoCallback {
        final List<String> actions = new CopyOnWriteArrayList<>();
        final List<HashMap<String, String>> params = new CopyOnWriteArrayList<>();
        /**
         * A copy of the map is stored, so a caller that reuses or changes its map afterwards
         * cannot alter what was recorded. The Action entry is null when the map has none.
         */
        private void add(HashMap<String, String> p) { actions.add(p.get("Action")); params.add(new HashMap<>(p)); }
        @Override public void onZedoReady(HashMap<String, String> p) { add(p); }
        @Override public void onZedoError(HashMap<String, String> p) { add(p); }
        @Override public void onZedoShow(HashMap<String, String> p) { add(p); }
        @Override public void onZedoRequestSend(HashMap<String, String> p) { add(p); }
        @Override public void onZedoStart(HashMap<String, String> p) { add(p); }
        @Override public void onZedoFinish(HashMap<String, String> p) { add(p); }
        @Override public void onZedoClosed(HashMap<String, String> p) { add(p); }
        /**
         * Counts exact, case-sensitive matches: two Requested callbacks give 2, and "requested"
         * gives 0.
         */
        long count(String action) { return actions.stream().filter(action::equals).count(); }
    }

    /** Records the priorities the mediation is asked to cache. */
    static final class Mediation extends MediationManager {
        final List<Integer> asked = new ArrayList<>();
        /**
         * Records the priority before delegating, so the real mediation logic still runs and asked
         * keeps the order of every request, including the ones a test makes itself.
         */
        @Override public void cacheVideo(int priority) { asked.add(priority); super.cacheVideo(priority); }
    }

    private AndroidHost host;
    private AdServer server;
    private Activity game;
    private ZedoManager zedo;
    private Mediation mediation;
    private final Callback callback = new Callback();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost(DefaultManager.class, SQLHelper.class, WEService.class, ZedoWatchAndEngage.class,
                ZedoManager.class, MediationManager.class, AdsFunnel.class);
        mediation = new Mediation();
        // sInstance is static, so it is set with a null target. The close and timeout tests expect
        // ZedoManager's mediation work to reach this recording subclass and show in
        // mediation.asked.
        Field instance = MediationManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, mediation);
        server = new AdServer(new File("stubs/assets"));
        // Device cap 3, maxAttemptCounter 2 and the publisher text go into the settings JSON. The
        // ad served next has id 5 and answer Blue, is inline (no wrapper) and has no companion.
        server.serveSettings(3, 2, "Answer to win");
        server.serveAd(5, "What colour is the sky?", "Blue", false, false);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        zedo = ZedoManager.getInstance();
        zedo.setPriorities(0, 0);
    }

    @After
    public void tearDown() {
        AndroidHost.settle(100);
        server.stop();
    }

    /**
     * init must succeed once enabled. The first wait needs at least two started services and
     * non-empty font, replay-icon and submit-icon paths in DefaultManager. Only after that are the
     * started services run and Loaded awaited.
     */
    private void ready() {
        zedo.enable(server.settingsUrl(), false, false);
        assertTrue(zedo.init(game, callback));
        AndroidHost.waitFor("settings", () -> shadowOf(host.app).getAllStartedServices().size() >= 2
                && !DefaultManager.replayIconPath.isEmpty() && !DefaultManager.submitIconPath.isEmpty()
                && !DefaultManager.fontFilePath.isEmpty());
        host.runStartedServices();
        AndroidHost.waitFor("ready", () -> callback.actions.contains("Loaded"));
    }

    /**
     * Reports a load and then a close through the SDK's static hooks, then advances the main
     * looper two seconds so work posted with up to that delay runs before the caller checks the
     * results.
     */
    private void closeOnce() {
        ZedoWatchAndEngage.onAdLoaded();
        ZedoWatchAndEngage.onAdClosed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Depth-first search in child order. Returns the first view of the given type whose text
     * equals text (any text when text is null), or null when the tree has none.
     */
    private static View find(ViewGroup group, Class<?> type, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The cast means text may only be given for TextView types such as Button and
            // EditText; another type with a non-null text would throw ClassCastException.
            if (type.isInstance(child) && (text == null || text.equals(((TextView) child).getText().toString()))) {
                return child;
            }
            // A subtree that holds a match is searched a second time to return that same view.
            if (child instanceof ViewGroup && find((ViewGroup) child, type, text) != null) {
                return find((ViewGroup) child, type, text);
            }
        }
        return null;
    }

    @Test
    public void initNeedsEnableAndAnActivity() {
        // init fails before enable, with a null activity, and after disable, and none of these
        // failures sends a callback.
        assertFalse(zedo.init(game, callback));
        zedo.enable(server.settingsUrl(), false, false);
        assertFalse(zedo.init(null, callback));
        zedo.disable();
        assertFalse(zedo.isEnabled());
        assertFalse(zedo.init(game, callback));
        assertTrue(callback.actions.isEmpty());
    }

    @Test
    public void initCachesUntilTheVideoIsReady() {
        ready();
        assertEquals("Requested", callback.actions.get(0));
        // indexOf gives Loaded's position in actions, which is also its position in params.
        assertTrue(callback.params.get(callback.actions.indexOf("Loaded")).containsKey("LoadTime"));
        assertTrue(zedo.isVideoAvailable());
        assertEquals(1, server.requests("/settings.json").size());

        // Once the SDK is initialized, a cache requests an ad.
        ZedoManager.isAdLoaded = false;
        // The flag is static and ready() ended with a loaded ad, so the test clears it for
        // cacheVideo to start a CycleRequestor service.
        zedo.cacheVideo();
        assertEquals("CycleRequestor", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void showVideoRunsTheAdToTheReward() {
        ready();
        zedo.showVideo();
        // The started services are run before the activity is brought up, and the ShowVideo and
        // Started callbacks are expected by then.
        host.runStartedServices();
        ActivityController<WatchAndEngageActivity> screen = host.runStartedActivity(WatchAndEngageActivity.class);
        assertTrue(callback.actions.contains("ShowVideo"));
        assertTrue(callback.actions.contains("Started"));

        ViewGroup root = (ViewGroup) screen.get().findViewById(android.R.id.content);
        // Playback is ended by calling the VideoView's registered completion listener directly,
        // with null for the MediaPlayer.
        shadowOf((VideoView) find(root, VideoView.class, null)).getOnCompletionListener().onCompletion(null);
        ((EditText) find(root, EditText.class, null)).setText("blue");
        find(root, Button.class, "Submit").performClick();
        assertTrue(callback.actions.contains("Gratified"));
        List<String> funnel = new ArrayList<>();
        // Every AdsFunnel log message is gathered. Each funnel action must appear in some message
        // as Action=name, and the shown line's priority 0 comes from setPriorities(0, 0) in setUp.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsFunnel")) {
            funnel.add(item.msg);
        }
        for (String action : new String[]{"Requested", "Loaded", "ShowVideo", "Started", "Gratified"}) {
            assertTrue(action, funnel.stream().anyMatch(m -> m.contains("Action=" + action)));
        }
        assertTrue(funnel.contains("shown zedo priority 0 type 1"));
    }

    @Test
    public void closingAsksForTheNextCacheAsTheModeSays() {
        // Priorities 1 and 1 are set before enable and init. Without ready(), the closes below
        // come from closeOnce alone.
        zedo.setPriorities(1, 1);
        zedo.enable(server.settingsUrl(), false, false);
        zedo.init(game, callback);

        closeOnce();
        assertTrue(callback.actions.contains("Closed"));
        // The first close asks the mediation for priority 1, the value set above.
        assertEquals(List.of(1), mediation.asked);

        mediation.setSequential(true);
        mediation.setVideoCacheOnWeightage(true);
        // Sequential weightage with a count of 2: after the list is cleared, the next close asks
        // for 1 again and the one after that asks for 2.
        zedo.setWeightageCount(2);
        mediation.asked.clear();
        closeOnce();
        assertEquals(1, (int) mediation.asked.get(0));
        mediation.asked.clear();
        closeOnce();
        assertEquals(2, (int) mediation.asked.get(0));

        mediation.setVideoCacheOnWeightage(false);
        // With weightage off and cache-from-top on, the close asks for priority 0.
        mediation.setCacheFromTop(true);
        mediation.asked.clear();
        closeOnce();
        assertEquals(0, (int) mediation.asked.get(0));
    }

    @Test
    public void anUnansweredRequestHandsOverAndRetriesAFewTimesOnly() {
        zedo.enable(server.settingsUrl(), false, false);
        zedo.init(game, callback);
        // Started services are never run in this test, so the request from init gets no answer.
        // The main looper is advanced by the full REQUEST_TIMEOUT, in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(mediation.REQUEST_TIMEOUT));
        // Priority 0 is the last one, so the hand-off to 1 starts again from 0.
        assertEquals(List.of(1), mediation.asked);
        // Two Requested callbacks: the one from init and one more after the hand-off to priority
        // 1.
        assertEquals(2, callback.count("Requested"));

        // These MAX_RETRY_VIDEO calls raise the count from 2 to only 1 + MAX_RETRY_VIDEO, so one
        // of them sends no request once the retry limit is reached.
        for (int i = 0; i < MediationManager.MAX_RETRY_VIDEO; i++) {
            mediation.cacheVideo(1);
        }
        assertEquals(1 + MediationManager.MAX_RETRY_VIDEO, callback.count("Requested"));

        // A load clears the count.
        closeOnce();
        // The rise of 2 over the earlier 1 + MAX_RETRY_VIDEO means closeOnce and this call each
        // sent one request.
        mediation.cacheVideo(1);
        assertEquals(3 + MediationManager.MAX_RETRY_VIDEO, callback.count("Requested"));
    }
}
