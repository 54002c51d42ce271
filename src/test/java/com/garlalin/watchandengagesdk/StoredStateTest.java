/*
 * Checks the SDK pieces that run without a server. It merges Set-Cookie response headers into a
 * stored cookie string, writes settings JSON to storage and reads it back into DefaultManager's
 * static fields, and moves event trackers through the tracker table. The AndroidHost field resets
 * the statics of DefaultManager and SQLHelper for each test instance, so every test starts from
 * the state a new process would have.
 */
package com.garlalin.watchandengagesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garlalin.watchandengagesdk.database.SQLHelper;

import host.AndroidHost;

import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The parts of the ad SDK that need no server: cookie merging, stored settings, trackers.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    /**
     * The reset matters because setPreferences sets DefaultManager.isInitialized. Resetting also
     * closes any SQLiteOpenHelper held in a static field before it is replaced, so one test's
     * settings or open database cannot leak into the next.
     */
    private final AndroidHost host = new AndroidHost(DefaultManager.class, SQLHelper.class);
    private final Context context = host.app;

    @Test
    public void responseCookiesComeFirstAndOverrideTheRequestOnes() {
        Header[] headers = {new BasicHeader("Set-Cookie", "a=1; Path=/"), new BasicHeader("Set-Cookie", "b=2")};
        // Response cookies a=1 and b=2 come first, with attributes after ';' such as Path dropped.
        // The request's c=3 follows, and the request's a=0 is left out because the response set a.
        assertEquals("a=1;b=2;c=3", CookieHandler.mergeReqRespCookies(headers, "a=0;c=3"));
        assertEquals("a=0;c=3", CookieHandler.mergeReqRespCookies(new Header[0], "a=0;c=3"));
        // A blank Set-Cookie value adds no cookie, so the request string comes back unchanged,
        // just as with no headers.
        assertEquals("a=0;c=3", CookieHandler.mergeReqRespCookies(new Header[]{new BasicHeader("Set-Cookie", " ")}, "a=0;c=3"));
    }

    @Test
    public void settingsAreStoredAndReadBack() throws Exception {
        JSONObject json = new JSONObject("{\"parserVersion\":2.0,\"isWEEnabled\":true,"
                + "\"adParams\":{\"tagUrl\":\"http://127.0.0.1/vast?r=\",\"StartTime\":\"6\",\"EndTime\":\"22\",\"DeviceCap\":\"4\"},"
                + "\"wePageParams\":{\"publisherText\":\"Win\",\"MessageTimer\":5,\"maxAttemptCounter\":\"2\"}}");
        PreferenceLoader.setPreferences(json, context);
        assertTrue(DefaultManager.isInitialized);

        // Other values are written first, so the asserts below prove that initPreferences read
        // them from storage rather than finding them left over from setPreferences.
        DefaultManager.startTime = 0;
        DefaultManager.endTime = 24;
        DefaultManager.deviceCap = -1;
        DefaultManager.tagURL = "";
        DefaultManager.maxAttemptCounter = 3;
        PreferenceLoader.initPreferences(context);
        // The adParams values arrive as the strings "6", "22" and "4" and come back as ints.
        assertEquals(6, DefaultManager.startTime);
        assertEquals(22, DefaultManager.endTime);
        assertEquals(4, DefaultManager.deviceCap);
        assertEquals("http://127.0.0.1/vast?r=", DefaultManager.tagURL);
        assertEquals("Win", DefaultManager.publisherText);
        assertEquals(2, DefaultManager.maxAttemptCounter);
        // Gives any background work still running time to settle before the test ends.
        AndroidHost.settle(300);
    }

    @Test
    public void settingsWithoutAdParamsLeaveTheSdkUninitialized() throws Exception {
        // Without adParams the settings leave isInitialized false, even though the JSON parses.
        PreferenceLoader.setPreferences(new JSONObject("{\"wePageParams\":{}}"), context);
        assertFalse(DefaultManager.isInitialized);
    }

    @Test
    public void impressionTrackersGoFirstAndLeaveOnceTracked() {
        SQLHelper dao = SQLHelper.getInstance(context);
        dao.addingEventTrackersToDB(5, DefaultManager.impressionURLId, "http://t/imp");
        dao.addingEventTrackersToDB(5, DefaultManager.StartId, "http://t/start");
        dao.addingEventTrackersToDB(5, DefaultManager.CompleteId, "http://t/complete");
        // Adding trackers alone makes none of them due; a tracker is fetched only after its event
        // is marked as occurred.
        assertTrue(dao.fetchImpressionTrackers().isEmpty());

        dao.hasOccurred(5, DefaultManager.impressionURLId);
        dao.hasOccurred(5, DefaultManager.StartId);
        // Impression trackers and other occurred events come from separate queries. The complete
        // tracker was never marked, so it appears in neither list.
        assertEquals(Arrays.asList("http://t/imp"), dao.fetchImpressionTrackers());
        assertEquals(Arrays.asList("http://t/start"), dao.fetchOccurredEvents());

        dao.isTracked("http://t/imp");
        dao.isTracked("http://t/start");
        // Marking a URL as tracked removes it from both lists, so it is sent only once.
        assertTrue(dao.fetchImpressionTrackers().isEmpty());
        assertTrue(dao.fetchOccurredEvents().isEmpty());
    }
}
