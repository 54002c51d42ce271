/*
 * Runs the analytics SDK's Api entry points under Robolectric against a local AnalyticsServer. It
 * checks what reaches the server, the shared preferences, the event database, the log files and
 * the alarms. setUp writes the app, api and id keys into the package's manifest metadata and sets
 * ANDROID_ID, then has the server answer Success and register the user id user-42. start() is the
 * common path: startContext, run the started services, and wait until the device is registered and
 * the sync alarm is set, returning the running Api service. Tests then fire the DataSyncReceiver
 * alarm, call Api statics directly or send commands to the service, waiting on preferences and
 * server requests until the SDK's work shows.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import host.AndroidHost;
import stubs.AnalyticsServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.counthandler.DataSyncScheduler;
import velverix.context.counthandler.ProfileSyncManager;
import velverix.context.storage.EventDatabase;
import velverix.context.storage.EventDatabase.EventTable;
import velverix.context.storage.EventRecord;
import velverix.context.utility.Logger;
import velverix.context.utility.PrefsHelper;
import velverix.jni.connector.ConnectorManager;
import velverix.logging.LogConfig;
import velverix.logging.LogFileHandler;
import velverix.logging.LogManager;
import velverix.ruleengine.pushmanager.PushManager;
import velverix.service.network.HttpClient;

/**
 * The analytics SDK's jobs through Api, as Android runs it, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Two profiles: the first belongs to another device, and the second carries A1B2C3, the
     * upper-case form of the ANDROID_ID set in setUp, which aSyncTick expects to be applied. Its
     * intervals come back scaled: pushInterval -5 is stored as -300000 ms (times 60000) and
     * delaySInterval -2 as -2000 ms (times 1000). Its two wifi hulls and one location become rows,
     * and its interests and geo are kept as JSON text.
     */
    private static final String PROFILES = "[{\"did\":\"someone-else\",\"gender\":\"male\"},"
            + "{\"did\":\"A1B2C3\",\"lastupdated\":{\"date\":\"2026-12-01T10:00:00.000Z\"},\"gender\":\"female\","
            + "\"wifihulls\":[{\"ssid\":\"home\"},{\"ssid\":\"work\"}],\"Interests\":[\"racing\",\"puzzles\"],"
            + "\"locationhull\":[{\"lat\":12.9,\"lng\":77.6}],\"geo\":{\"city\":\"Bengaluru\"},"
            + "\"pushInterval\":-5,\"delaySInterval\":-2,\"refname\":\"campaign-7\"}]";

    private AndroidHost host;
    private Context app;
    private AnalyticsServer server;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost(Api.class, Logger.class, LogManager.class, HttpClient.class, EventDatabase.class,
                ProfileSyncManager.class, DataSyncScheduler.class, ConnectorManager.class, PushManager.class);
        app = host.app;
        // The SDK's keys go into the application's manifest metadata through the package manager
        // shadow. The registration request is later expected to carry app-key-1 as app_key.
        Bundle keys = new Bundle();
        keys.putString("com.velverix.analytics.appkey", "app-key-1");
        keys.putString("com.velverix.analytics.apikey", "api-key-1");
        keys.putString("com.velverix.analytics.appid", "app-id-1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = keys;
        // This ANDROID_ID is the device id the SDK falls back to, and it is also sent as
        // android_id at registration.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The server is built from the keystore named by the stub.keystore system property. It
        // hands out user-42 at registration, which Api.getUserId returns later.
        server = new AnalyticsServer(System.getProperty("stub.keystore"), "changeit");
        server.answer("Success");
        server.register("user-42");
    }

    @After
    public void tearDown() {
        // setDefault(null) returns the JVM to its own default time zone, undoing the zone that
        // aSyncTick sets.
        AndroidHost.settle(300);
        server.stop();
        TimeZone.setDefault(null);
    }

    /**
     * Debugging is allowed and a sender id is set so they can be read back through
     * getSdkConfigInfo. The host runs the started services before the wait, which holds until
     * registration is done and a DataSyncReceiver alarm exists; the Api service object the host
     * created is returned.
     */
    private Api start() {
        SdkConfig config = new SdkConfig();
        config.setDebuggingStateAllowed(true);
        config.setGcmSenderId("sender-1");
        Api.startContext(app, config);
        host.runStartedServices();
        AndroidHost.waitFor("registration and the sync alarm",
                () -> Api.isDeviceRegistered(app) && AndroidHost.hasAlarm(app, DataSyncReceiver.class));
        return host.service(Api.class);
    }

    /**
     * The args form field holds the JSON payload that the metadata and heartbeat checks read.
     */
    private static String args(AnalyticsServer.Request request) {
        return request.fields.get("args");
    }

    /**
     * Heartbeats share the device-metadata path and are told apart by an hb key in their args.
     */
    private List<AnalyticsServer.Request> heartbeats() {
        List<AnalyticsServer.Request> found = server.requests("/i/V1/updateDeviceMetaData");
        found.removeIf(r -> !args(r).contains("\"hb\""));
        return found;
    }

    private List<EventRecord> rows(EventTable table) {
        return EventDatabase.getInstance(app).query(table, 0, "");
    }

    @Test
    public void startContextRegistersTheDeviceAndStartsTheModules() throws Exception {
        // On a device up for an hour the first tick still comes ten seconds from now.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        Api api = start();
        // triggerAtTime is measured against elapsedRealtime, so the alarm is expected on that
        // clock. An hour after boot, elapsedRealtime is at least 3600000 ms, and the trigger must
        // fall within the next 10000 ms, not at ten seconds after boot.
        long delay = AndroidHost.findAlarm(app, DataSyncReceiver.class).triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(delay > 0 && delay <= 10000);

        assertEquals("sender-1", Api.getSdkConfigInfo(app).getGcmSenderId());
        assertTrue(Api.getSdkConfigInfo(app).getDebuggingStateAllowed());
        // With no _ref set, the SDK reports self.
        assertEquals("self", ContextSdk.getCustomVariable("_ref", app));
        assertEquals("user-42", Api.getUserId(app));
        // The first registerDevice request carries the manifest app key and the ANDROID_ID from
        // setUp.
        AnalyticsServer.Request register = server.requests("/i/V1/registerDevice").get(0);
        assertEquals("app-key-1", register.fields.get("app_key"));
        assertEquals("a1b2c3", register.fields.get("android_id"));
        assertTrue(api.getDeviceModule().isRunning() && api.getRuleEngine().isRunning()
                && api.getAnalyticsHandler().isRunning() && api.getContextCollector().isRunning());
        // The SDK writes its own log file under the app's files folder, named after the package,
        // and both start-up lines must be in it.
        File log = new File(app.getFilesDir(), "appice_log_fld/appicesdk_" + app.getPackageName() + ".txt");
        String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(logged.contains("AppICE Service invoked") && logged.contains("AppICE modules loaded"));
    }

    @Test
    public void theDeviceIdFallsBackToTheAndroidId() {
        // The first call's result is not used, because the id reaches preferences later. The
        // advertising id client here always throws GooglePlayServicesNotAvailableException, so
        // isPlayServiceWorking stays false and the id falls back to ANDROID_ID.
        Api.getDeviceId(app);
        AndroidHost.waitFor("the stored device id", () -> "a1b2c3".equals(PrefsHelper.getString("sdkDeviceId", app)));
        assertFalse(Api.isPlayServiceWorking);
        assertEquals("a1b2c3", Api.getDeviceId(app));
        assertEquals("a1b2c3", Api.getAndroidId(app));
        assertEquals("a1b2c3", PrefsHelper.getString("sdkAndroidId", app));

        // Limited tracking is looked up the same way: a first call, a wait for
        // isLimitedTrackingFound, and then false, since no advertising id info is available.
        Api.getIsLimitedTracking(app);
        AndroidHost.waitFor("the tracking lookup", () -> Api.isLimitedTrackingFound);
        assertFalse(Api.getIsLimitedTracking(app));
    }

    @Test
    public void aSyncTickSendsTheHeartbeatAndAppliesTheProfile() {
        // The zone is fixed for this test only; tearDown resets it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        server.serveProfiles(PROFILES);
        Api api = start();
        // An old unknown gender row is put in before the tick. Afterwards the table holds only
        // female, so applying the profile replaces that table's rows rather than adding to them.
        EventRecord old = new EventRecord();
        old.setTable(EventTable.EGenderFrequentTbl.toString());
        old.setData("unknown");
        EventDatabase.getInstance(app).insert(old);

        // The fired tick must record appLastTickedTime. The wait then needs the INTEREST voting
        // started, the attribution saved and exactly one heartbeat sent.
        assertTrue(host.fireAlarm(DataSyncReceiver.class));
        assertTrue(PrefsHelper.getLong("appLastTickedTime", app) > 0);
        AndroidHost.waitFor("the profile", () -> "INTEREST".equals(api.getDeviceModule().getStartedVoting())
                && !PrefsHelper.getString("profileAttributionInfo", app).isEmpty() && heartbeats().size() == 1);

        assertEquals(1, rows(EventTable.EUserProfileTbl).size());
        // The profile's lastupdated date string is stored as epoch milliseconds.
        assertEquals(Instant.parse("2026-12-01T10:00:00Z").toEpochMilli(), rows(EventTable.EUserProfileTbl).get(0).getLastUpdated());
        assertEquals(List.of("female"), rows(EventTable.EGenderFrequentTbl).stream().map(EventRecord::getData).toList());
        assertEquals(2, rows(EventTable.EWifiFrequentTbl).size());
        // Interests and geo are stored as JSON text, one row each, while each wifi hull and each
        // location gets its own row.
        assertEquals("[\"racing\",\"puzzles\"]", rows(EventTable.EInterestFrequentTbl).get(0).getData());
        assertEquals(1, rows(EventTable.ELocationFrequentTbl).size());
        assertEquals("{\"city\":\"Bengaluru\"}", rows(EventTable.EGeoFrequentTbl).get(0).getData());
        assertEquals(-300000L, PrefsHelper.getLong("pushGlobalDiffTime", app));
        assertEquals(-2000L, PrefsHelper.getLong("delaySessionInterval", app));
        assertEquals("campaign-7", PrefsHelper.getString("profileAttributionInfo", app));

        // Within four hours no heartbeat, past them another.
        host.fireAlarm(DataSyncReceiver.class);
        // The tick right after the first sends no heartbeat, because the last one is seconds old
        // and inside the four-hour window.
        AndroidHost.settle(500);
        assertEquals(1, heartbeats().size());
        // Moving lastHeartBeatEpoch back 5 × 3600 × 1000 = 18000000 ms puts it past four hours
        // (14400000 ms), so the next tick sends the second heartbeat.
        PrefsHelper.putLong("lastHeartBeatEpoch", System.currentTimeMillis() - 5 * 3600 * 1000L, app);
        host.fireAlarm(DataSyncReceiver.class);
        AndroidHost.waitFor("the second heartbeat", () -> heartbeats().size() == 2);
        // Across the three ticks, the profile is fetched only once.
        assertEquals(1, server.requests("/o/profile").size());
    }

    @Test
    public void aProfileForAnotherDeviceChangesNothing() {
        // The only profile names another device, so nothing may be stored from it.
        server.serveProfiles("[{\"did\":\"someone-else\",\"gender\":\"male\",\"refname\":\"x\"}]");
        // A tick before the device is registered does not hold up later fetches.
        new ProfileSyncManager(app).fetchProfileIfDue();
        start();
        host.fireAlarm(DataSyncReceiver.class);
        // appLastDataDownloadTime shows that the fetch happened. The settle leaves time for any
        // write the profile might cause before the tables are checked.
        AndroidHost.waitFor("the profile fetch", () -> PrefsHelper.getLong("appLastDataDownloadTime", app) > 0);
        AndroidHost.settle(300);

        assertTrue(rows(EventTable.EUserProfileTbl).isEmpty());
        assertTrue(rows(EventTable.EGenderFrequentTbl).isEmpty());
        assertEquals("", PrefsHelper.getString("profileAttributionInfo", app));
    }

    @Test
    public void theLogFileStartsAfreshPastItsMaxSizeAndDebugNeedsTheFlag() throws Exception {
        File folder = new File(app.getFilesDir(), "logs");
        LogFileHandler handler = new LogFileHandler(folder.getPath(), "sdk.txt");
        handler.setMaxSize(100);
        LogConfig config = new LogConfig();
        config.addFileHandler(handler);
        LogManager.init(config, 3);
        File file = new File(folder, "sdk.txt");

        // Debug lines are dropped until Logger.setDebug(true), so this one does not even create
        // the file.
        Logger.debug("hidden");
        assertFalse(file.exists());
        Logger.setDebug(true);
        Logger.debug("shown");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("shown"));
        for (int i = 0; i < 4; i++) {
            Logger.log("line " + i + " of some length");
        }
        String logged = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertFalse(logged.contains("shown"));
        assertTrue(logged.contains("line 3") && file.length() <= 200);

        // With the server stopped the request fails: the body comes back empty and the status code
        // is anything but 200.
        HttpClient client = new HttpClient(app);
        server.stop();
        assertEquals("", client.request("https://api.analytics.example/i/V1/registerDevice?", "a=1", true));
        assertTrue(client.getStatusCode() != 200);
        // A new server replaces the stopped one, so tearDown has a running server to stop.
        server = new AnalyticsServer(System.getProperty("stub.keystore"), "changeit");
    }

    @Test
    public void metadataIsSentWholeThenOnlyWhatChanged() throws Exception {
        PrefsHelper.putBoolean("deviceFirstRegister", true, app);
        // The first run sends the whole app metadata, including pkg and _tz, and saves it to
        // lastAppMetaDataSaved.
        Api.startAppMetaDataRegister(app);
        AndroidHost.waitFor("the app metadata", () -> !PrefsHelper.getString("lastAppMetaDataSaved", app).isEmpty());
        JSONObject first = new JSONObject(args(server.requests("/i/V1/updateAppMetaData").get(0)));
        assertEquals(app.getPackageName(), first.getString("pkg"));
        assertTrue(first.has("_tz"));

        // A second run with nothing changed sends nothing, so the request count stays at 1.
        Api.startAppMetaDataRegister(app);
        AndroidHost.settle(500);
        assertEquals(1, server.requests("/i/V1/updateAppMetaData").size());

        // The saved copy gets a _tz of -1 and the server answers Failure. The next run sends only
        // the differing key with its current value, and the failed answer leaves -1 in the saved
        // copy.
        PrefsHelper.putString("lastAppMetaDataSaved", "{\"pkg\":\"" + app.getPackageName() + "\",\"_tz\":-1}", app);
        server.answer("Failure");
        Api.startAppMetaDataRegister(app);
        AndroidHost.waitFor("the changed metadata", () -> server.requests("/i/V1/updateAppMetaData").size() == 2);
        AndroidHost.settle(300);
        assertEquals("{\"_tz\":" + first.get("_tz") + "}", args(server.requests("/i/V1/updateAppMetaData").get(1)));
        assertTrue(PrefsHelper.getString("lastAppMetaDataSaved", app).contains("-1"));

        server.answer("Success");
        // Device metadata is sent the same way under Success and includes model, sdk_level and
        // carrier.
        Api.startDeviceMetaDataRegister(app);
        AndroidHost.waitFor("the device metadata", () -> !PrefsHelper.getString("lastDeviceMetaDataSaved", app).isEmpty());
        JSONObject device = new JSONObject(args(server.requests("/i/V1/updateDeviceMetaData").get(0)));
        assertTrue(device.has("model") && device.has("sdk_level") && device.has("carrier"));
    }

    @Test
    public void commandsReachTheModulesAndStopStopsThem() {
        Api api = start();
        // Command names are given in both lower and upper case, and each one reaches its module:
        // the voting type, the poll already voted, and the raw context-change JSON.
        api.handleCommand("votingmgr_start_voting", "votingmgr_voting_type", "INTEREST");
        api.handleCommand("VOTINGMGR_ALREADY_VOTED", "", "poll-3");
        api.handleCommand("rulemgr_context_change_event", "", "{\"screen\":\"shop\"}");
        assertEquals("INTEREST", api.getDeviceModule().getStartedVoting());
        assertEquals("poll-3", api.getDeviceModule().getVotedVoting());
        assertEquals("{\"screen\":\"shop\"}", api.getRuleEngine().getLastContextChange());

        // Removing the task leaves an alarm aimed at the Api service.
        api.onTaskRemoved(null);
        assertTrue(AndroidHost.hasAlarm(app, Api.class));

        // The voting module is kept before stopContext so its state can be checked after the stop;
        // stopping also cancels the sync alarm.
        velverix.context.voting.VotingManager voting = api.getDeviceModule();
        Api.stopContext(app);
        assertFalse(voting.isRunning());
        assertFalse(AndroidHost.hasAlarm(app, DataSyncReceiver.class));

        // handlePhoneRestartState starts the Api service only when ActivityManager does not list
        // it as running. With it listed nothing starts; with an empty list, the next started
        // service is Api.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Api.class);
        shadowOf(am).setServices(List.of(running));
        Api.handlePhoneRestartState(app);
        assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
        shadowOf(am).setServices(List.of());
        Api.handlePhoneRestartState(app);
        assertEquals(Api.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }
}
