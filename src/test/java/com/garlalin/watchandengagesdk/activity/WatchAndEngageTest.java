/*
 * Runs the whole watch-and-engage flow against a local AdServer that serves settings, VAST
 * responses, media files and tracker endpoints. initialize() fetches the settings and assets, and
 * runCycle() delivers the started services and waits for the load to finish. showAdScreen() then
 * starts WatchAndEngageActivity, whose video, answer field and buttons the tests drive by hand.
 * Each test builds a new AndroidHost that resets the statics of DefaultManager, SQLHelper,
 * WEService and ZedoWatchAndEngage. Callbacks land in Events, and the SDK's stored state is read
 * through prefs() and the SQLHelper dao.
 */
package com.garlalin.watchandengagesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;

import com.garlalin.watchandengagesdk.DefaultManager;
import com.garlalin.watchandengagesdk.JSONParser;
import com.garlalin.watchandengagesdk.RewardDelegate;
import com.garlalin.watchandengagesdk.WEService;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;
import com.garlalin.watchandengagesdk.database.SQLHelper;

import host.AndroidHost;
import stubs.AdServer;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The watch-and-engage jobs as ZedoWatchAndEngage joins them, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAndEngageTest {

    /**
     * A relative path, so the tests must run from the directory that holds stubs/assets. Several
     * asserts compare downloaded file lengths against these originals.
     */
    static final File ASSETS = new File("stubs/assets");

    /**
     * Records each delegate callback by name; the tests check that a name is present, not the
     * order of names.
     */
    static final class Events extends RewardDelegate {
        /**
         * A copy-on-write list, so callbacks appended from other threads do not clash with the
         * test thread reading the list.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        @Override public void onAdLoaded() { seen.add("loaded"); }
        @Override public void onAdOpened() { seen.add("opened"); }
        @Override public void onVideoStarted() { seen.add("started"); }
        @Override public void onAdClicked() { seen.add("clicked"); }
        @Override public void onRewarded() { seen.add("rewarded"); }
        @Override public void onAdClosed() { seen.add("closed"); }
    }

    private AndroidHost host;
    private Context app;
    private AdServer server;
    private SQLHelper dao;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        // A new host per test resets these four classes' static fields. This runs before the
        // server starts, so no previous test's loading flags or counters remain.
        host = new AndroidHost(DefaultManager.class, SQLHelper.class, WEService.class, ZedoWatchAndEngage.class);
        app = host.app;
        dao = SQLHelper.getInstance(app);
        server = new AdServer(ASSETS);
        // The first value comes back as the stored deviceCap of 1, which the cap test below
        // depends on.
        server.serveSettings(1, 2, "Answer to win");
    }

    @After
    public void tearDown() {
        // Lets in-flight requests and tasks finish before the server stops, so they do not run
        // against a closed port.
        AndroidHost.settle(100);
        server.stop();
    }

    /**
     * The "ZWE" preferences file is where the SDK keeps its settings, cookie, counters and date,
     * as the asserts read them.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
    }

    /**
     * initialize() returns before its work is done. This waits until at least two services have
     * been recorded and all three asset paths are set; waitFor also waits for the AsyncTask pool
     * to drain.
     */
    private void initialize() {
        ZedoWatchAndEngage.initialize(server.settingsUrl(), events, app);
        AndroidHost.waitFor("settings and assets", () -> shadowOf(host.app).getAllStartedServices().size() >= 2
                && !DefaultManager.fontFilePath.isEmpty() && !DefaultManager.replayIconPath.isEmpty()
                && !DefaultManager.submitIconPath.isEmpty());
    }

    /**
     * Delivers every recorded service start, then waits until isAdLoading is false and no
     * AsyncTask remains.
     */
    private void runCycle() {
        host.runStartedServices();
        AndroidHost.waitFor("the ad cycle", () -> !DefaultManager.isAdLoading);
    }

    /**
     * Serves ad 5 with the given answer, loads it, calls showAd and delivers the service start
     * that showAd records. It then opens the activity; the result is null if the next started
     * activity is not WatchAndEngageActivity.
     */
    private ActivityController<WatchAndEngageActivity> showAdScreen(String answer) {
        server.serveAd(5, "What colour is the sky?", answer, false, false);
        initialize();
        runCycle();
        ZedoWatchAndEngage.showAd(app);
        host.runStartedServices();
        return host.runStartedActivity(WatchAndEngageActivity.class);
    }

    private void completeVideo(WatchAndEngageActivity screen) {
        // The shadow VideoView plays nothing, so the completion listener is called directly with a
        // null player to stand for the end of playback.
        shadowOf(screen.watchAndEngageVideoView).getOnCompletionListener().onCompletion(null);
    }

    private static void answer(WatchAndEngageActivity screen, String text) {
        // Sets the text and then clicks, so the submit handler reads the answer just as it would
        // from a user.
        screen.answerFieldEditText.setText(text);
        screen.submitAnswerButton.performClick();
    }

    /**
     * Takes everything after the first "&ct=" (the + 4 skips those four characters) and
     * URL-decodes it. Tests then look inside for '^'-ended fields such as "osn:Android^".
     */
    private static String ct(AdServer.Request request) throws Exception {
        return URLDecoder.decode(request.query.substring(request.query.indexOf("&ct=") + 4), "UTF-8");
    }

    @Test
    public void initializeStoresTheSettingsAndDownloadsTheAssets() throws Exception {
        // A null or empty settings URL is ignored: the assert below finds no request of any path
        // at the server.
        ZedoWatchAndEngage.initialize(null, events, app);
        ZedoWatchAndEngage.initialize("", events, app);
        AndroidHost.settle(200);
        assertTrue(server.requests("/").isEmpty());

        initialize();
        assertTrue(ZedoWatchAndEngage.isInitialized());
        // The tag URL from the served settings is stored as tagURL.
        assertEquals(server.url("/vast?r="), prefs().getString("tagURL", ""));
        assertEquals(1, prefs().getInt("deviceCap", -1));
        for (String key : new String[]{"fontFilePath", "replayIconPath", "submitIconPath"}) {
            File file = new File(prefs().getString(key, ""));
            assertTrue(key, file.isFile() && file.length() > 0);
        }
        // The downloaded font has the same length as the asset, showing the file was fully
        // written.
        assertEquals(new File(ASSETS, "ProximaNova-Light.otf").length(), new File(DefaultManager.fontFilePath).length());
    }

    @Test
    public void aSettingsUrlThatDoesNotAnswerLeavesItUninitialized() {
        String url = server.settingsUrl();
        // Stopping the server before initialize() leaves the settings URL with no answer.
        server.stop();
        ZedoWatchAndEngage.initialize(url, events, app);
        AndroidHost.settle(1000);
        assertFalse(ZedoWatchAndEngage.isInitialized());
        // With no settings, initialize() starts no services.
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
        // makeHttpRequest returns null both for an unreachable URL and for a relative path such as
        // "settings.json".
        assertNull(new JSONParser().makeHttpRequest(url, "POST", app));
        assertNull(new JSONParser().makeHttpRequest("settings.json", "GET", app));
    }

    @Test
    public void loadRequestsTheTagUrlAndStoresTheAd() throws Exception {
        server.serveAd(5, "What colour is the sky?", "Blue", false, false);
        initialize();
        runCycle();

        assertTrue(events.seen.contains("loaded"));
        assertTrue(ZedoWatchAndEngage.isAdAvailable());
        AdServer.Request request = server.requests("/vast").get(0);
        // The VAST request carries ZCBC=1 as its cookie, and its query holds tmy=1 followed by the
        // ct field list.
        assertEquals("ZCBC=1", request.cookie);
        assertTrue(request.query.contains("&tmy=1&ct="));
        assertTrue(ct(request).contains("osn:Android^"));
        assertEquals("What colour is the sky?", dao.getQuestion(5));
        assertEquals(new File(ASSETS, "ad-video.mp4").length(), new File(dao.getMediaPath(5)).length());
        // After the load, the stored cookie begins with the server's ZSRV cookie, because response
        // cookies come first when cookies are merged.
        assertTrue(prefs().getString("Cookie", "").startsWith("ZSRV="));
    }

    @Test
    public void anAdWithoutQuestionAndAnswerIsDroppedWithItsTrackers() {
        // Null question and answer, so the stored ad lacks both.
        server.serveAd(6, null, null, false, false);
        initialize();
        runCycle();

        assertFalse(ZedoWatchAndEngage.isAdAvailable());
        assertFalse(events.seen.contains("loaded"));
        SQLiteDatabase db = dao.getReadableDatabase();
        // isNewEntry(6) being true shows no row for ad 6 was kept. The database still being open
        // shows the drop did not close the shared helper.
        assertTrue(dao.isNewEntry(6));
        assertTrue(db.isOpen());
        // Marking the impression as occurred yields nothing, because the dropped ad's trackers
        // were deleted with it.
        dao.hasOccurred(6, DefaultManager.impressionURLId);
        assertTrue(dao.fetchImpressionTrackers().isEmpty());
    }

    @Test
    public void aWrapperAdTakesItsMediaFromTheWrappedVast() {
        // The first setting is 3 here instead of 1.
        server.serveSettings(3, 2, "Answer to win");
        // Ad 7 is served with both flags set. The asserts show it comes as a wrapper whose inner
        // VAST is fetched once from /wrapped, and that it brings a companion file.
        server.serveAd(7, "Name the fruit", "Apple", true, true);
        initialize();
        runCycle();

        assertTrue(ZedoWatchAndEngage.isAdAvailable());
        assertEquals(1, server.requests("/wrapped").size());
        // The media URL comes from the wrapped VAST, not from the wrapper.
        assertEquals(server.url("/files/ad-video.mp4"), dao.getMediaUrl(7));
        assertTrue(new File(dao.getCompanionMediaPath(7)).isFile());

        // The next ad has no companion and keeps none of this one's.
        server.serveAd(6, "Name the fruit", "Apple", false, false);
        ZedoWatchAndEngage.loadAd(app);
        runCycle();
        assertNull(dao.getCompanionMediaPath(6));
        // A response whose ad has no id (0) loads nothing, however the last one went.
        server.serveAd(0, "Name the fruit", "Apple", false, false);
        ZedoWatchAndEngage.loadAd(app);
        runCycle();
        assertFalse(ZedoWatchAndEngage.isAdAvailable());
    }

    @Test
    public void theFirstCyclePurgesAnAdOlderThan72Hours() throws Exception {
        // Two ads are stored by hand with real media files, then every row's last_accessed_time is
        // backdated by 73 hours (262,800,000 ms), one hour past the 72-hour limit.
        File oldMedia = new File(app.getFilesDir(), "old.mp4");
        File otherMedia = new File(app.getFilesDir(), "other.mp4");
        assertTrue(oldMedia.createNewFile() && otherMedia.createNewFile());
        dao.parserToDB(3, "http://old", "http://old/click", 3, "", "", "Q", "A");
        dao.downloaderToDB(oldMedia.getAbsolutePath(), 3);
        dao.parserToDB(4, "http://other", "http://other/click", 3, "", "", "Q", "A");
        dao.downloaderToDB(otherMedia.getAbsolutePath(), 4);
        dao.getWritableDatabase().execSQL("UPDATE AdServing SET last_accessed_time = ?",
                new Object[]{System.currentTimeMillis() - 73 * 3600 * 1000L});

        server.serveAd(5, "What colour is the sky?", "Blue", false, false);
        initialize();
        runCycle();

        // Both old rows are gone and their media files deleted, while the newly loaded ad 5 is
        // stored.
        assertTrue(dao.isNewEntry(3) && dao.isNewEntry(4));
        assertFalse(oldMedia.exists() || otherMedia.exists());
        assertFalse(dao.isNewEntry(5));
    }

    @Test
    public void withLocationPermissionTheRequestCarriesTheLocation() throws Exception {
        // The permission is granted and a GPS fix simulated before initialize(), so the SDK can
        // read a known location.
        shadowOf(host.app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        server.serveAd(5, "What colour is the sky?", "Blue", false, false);
        initialize();
        runCycle();

        // The latitude is stored as the string "12.5", and the ct field list carries both
        // coordinates.
        assertEquals("12.5", prefs().getString("key_latitude", ""));
        assertTrue(ct(server.requests("/vast").get(0)).contains("lat:12.5^long:77.25^"));
    }

    @Test
    public void showAdOpensTheScreenOnlyWithAnAdAndBelowTheCap() {
        // Before initialize(), showAd starts no activity.
        ZedoWatchAndEngage.showAd(app);
        host.runStartedServices();
        assertNull(shadowOf(host.app).getNextStartedActivity());

        server.serveAd(5, "What colour is the sky?", "Blue", false, false);
        initialize();
        runCycle();
        ZedoWatchAndEngage.showAd(app);
        host.runStartedServices();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WatchAndEngageActivity.class.getName(), opened.getComponent().getClassName());
        // Showing once stores an adWatchCounter of 1, equal to the deviceCap of 1.
        assertEquals(1, prefs().getInt("adWatchCounter", 0));

        // Zeroing the field leaves the stored adWatchCounter of 1 in place, so the refusal below
        // does not rest on this in-memory value.
        DefaultManager.adWatchCounter = 0; // as a restarted process has it
        ZedoWatchAndEngage.showAd(app);
        host.runStartedServices();
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // At the cap the cycle resets the VAST count instead of requesting ...
        ZedoWatchAndEngage.loadAd(app);
        runCycle();
        // Still one VAST request: this cycle made none, and the stored VASTEntryCounter became
        // "0".
        assertEquals(1, server.requests("/vast").size());
        assertEquals("0", prefs().getString("VASTEntryCounter", ""));
        // ... so the next day's cycle requests again.
        prefs().edit().putString("date", "2000-01-01").commit();
        ZedoWatchAndEngage.loadAd(app);
        runCycle();
        assertEquals(2, server.requests("/vast").size());
    }

    @Test
    public void aRightAnswerRewardsAndClosingMarksTheTrackers() {
        // Runs this test at 420dpi; the text-size assert below then checks for a positive size at
        // that density.
        RuntimeEnvironment.setQualifiers("+420dpi");
        ActivityController<WatchAndEngageActivity> controller = showAdScreen("Blue");
        WatchAndEngageActivity screen = controller.get();
        assertTrue(events.seen.contains("started") && events.seen.contains("opened"));
        // The question stays hidden until the video completes.
        assertEquals(View.GONE, screen.questionTextView.getVisibility());

        screen.totalVideoDuration = 31000; // what onPrepared gives for a 31 s video
        completeVideo(screen);
        assertEquals(View.VISIBLE, screen.questionTextView.getVisibility());
        assertEquals(Color.parseColor("#1F3A5F"), screen.questionTextView.getCurrentTextColor());
        assertTrue(screen.questionTextView.getTextSize() > 0);
        // "bLUEISH" is taken as right for "Blue", so the check ignores case and does not require
        // an exact match.
        answer(screen, "bLUEISH");
        assertEquals(View.VISIBLE, screen.onSuccessMessageShowView.getVisibility());
        assertTrue(events.seen.contains("rewarded"));

        screen.continueToGameButton.performClick();
        assertTrue(events.seen.contains("closed"));
        assertTrue(screen.isFinishing());
        // Destroying the activity records its trackers. A rewarded close through continue-to-game
        // records the quartile, progress and CorrectAnswers events, but not close.
        controller.pause().stop().destroy();
        List<String> occurred = dao.fetchOccurredEvents();
        for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "progress10", "progress30", "CorrectAnswers"}) {
            assertTrue(event, occurred.contains(server.url("/track/" + event + "?ad=5")));
        }
        assertFalse(occurred.contains(server.url("/track/close?ad=5")));
    }

    @Test
    public void wrongAnswersCountUntilTheScreenCloses() {
        ActivityController<WatchAndEngageActivity> controller = showAdScreen("B");
        WatchAndEngageActivity screen = controller.get();
        MediaPlayer player = new MediaPlayer();
        // An error callback during playback leaves the player unreleased (its state is not END),
        // and the screen still completes afterwards.
        shadowOf(screen.watchAndEngageVideoView).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.END);
        completeVideo(screen);

        // A blank answer counts as wrong: the error message and the replay button appear.
        answer(screen, " ");
        assertEquals(View.VISIBLE, screen.onErrorMessageShowView.getVisibility());
        assertEquals(View.VISIBLE, screen.replayButton.getVisibility());
        answer(screen, "Red");
        // Two wrong answers, the blank and "Red", bring the counter to 2.
        assertEquals(2, screen.localMaxAttemptCounter);
        assertFalse(events.seen.contains("rewarded"));
        assertFalse(screen.isFinishing());

        // At the limit even the right answer only closes the screen.
        answer(screen, "b");
        assertTrue(screen.isFinishing());
        assertFalse(events.seen.contains("rewarded"));
        controller.pause().stop().destroy();
        // Closing without a reward records the close tracker.
        assertTrue(dao.fetchOccurredEvents().contains(server.url("/track/close?ad=5")));
    }

    @Test
    public void visitAdvertiserOpensTheClickThrough() {
        ActivityController<WatchAndEngageActivity> controller = showAdScreen("Blue");
        WatchAndEngageActivity screen = controller.get();
        completeVideo(screen);
        // A partial answer is submitted before the click-through is tested.
        answer(screen, "Bl");

        screen.visitAdvertiserButton.performClick();
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The click-through opens a VIEW intent for the ad's landing URL; the click also fires
        // clicked and closed and finishes the screen.
        assertEquals(server.url("/landing?ad=5"), browser.getDataString());
        assertTrue(events.seen.contains("clicked") && events.seen.contains("closed"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fireUrlSendsImpressionsFirstThenTheOtherEvents() {
        showAdScreen("Blue");
        // The cookie stored by the load, before any tracker is sent.
        String cookie = prefs().getString("Cookie", "");

        // The first WEService alarm sends only the impression trackers; the start event waits for
        // the next run.
        assertTrue(host.fireAlarm(WEService.class));
        AndroidHost.waitFor("the impression", () -> dao.fetchImpressionTrackers().isEmpty());
        AdServer.Request impression = server.requests("/track/impression").get(0);
        assertEquals(cookie, impression.cookie);
        // Trackers go out with a user agent ending in the SDK's tag and version.
        assertTrue(impression.userAgent.endsWith("ZWatchAndEngageRW; 1.0.0"));
        assertTrue(server.requests("/track/start").isEmpty());
        String merged = prefs().getString("Cookie", "");
        assertFalse(merged.equals(cookie));
        // The impression response's ZCBC=1 is merged into the stored cookie, at its end.
        assertTrue(merged.endsWith(";ZCBC=1"));

        assertTrue(host.fireAlarm(WEService.class));
        AndroidHost.waitFor("the start event", () -> dao.fetchOccurredEvents().isEmpty());
        // The events go out in parallel, each with the cookie stored when it starts.
        String startCookie = server.requests("/track/start").get(0).cookie;
        // The start request carries the merged cookie, not the one stored before the impression.
        assertTrue(!startCookie.equals(cookie) && startCookie.endsWith(";ZCBC=1"));
    }
}
