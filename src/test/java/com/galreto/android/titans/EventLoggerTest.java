/*
 * Robolectric tests of EventLogger against a recording web server, driven by page commands and the
 * activity controller. Helpers reach the logger's private state by reflection: runSchedule runs
 * the scheduled send now instead of after a minute, and stack gives the batch list. The tests
 * follow events through the schedule, a pause, the offline file, the backup across a restart, the
 * wait for a user id, and failed sends up to the 10000-event re-queue limit.
 */
package com.galreto.android.titans;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class EventLoggerTest extends TitansTestBase {
    /**
     * Path on the test server that receives the POSTed log batches.
     */
    static final String LOGS = "/logs/native_log";

    /** Runs the 60-second schedule's task now. */
    static void runSchedule() {
        ((Thread) ReflectionHelpers.getField(EventLogger.getInstance(), "scheduledLogThread")).run();
    }

    static List<ArrayList<JSONObject>> stack() {
        // Returns the logger's own list rather than a copy, so assertions see its batches as they
        // are now.
        return ReflectionHelpers.getField(EventLogger.getInstance(), "statisticsLogStack");
    }

    static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A WiFi network that is marked connected or disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The connectivity broadcast goes out, and idle runs the looper so the receivers have
        // handled it before the test goes on.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** The events of this name in the sends received so far. */
    List<JSONObject> sent(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (RecordedRequest request : requestsTo(LOGS)) {
            // clone reads a copy of the body, so the repeated calls from waitFor can read the same
            // request again.
            JSONArray logs = new JSONObject(request.getBody().clone().readUtf8()).getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                if (logs.getJSONObject(i).getString("event_name").equals(name)) {
                    found.add(logs.getJSONObject(i));
                }
            }
        }
        return found;
    }

    @Test
    public void sendsEventsOnScheduleAndOnPause() throws Exception {
        start();
        pageRequests("command.mute_music");
        runSchedule();
        // waitFor polls because the POST is made from the logger's HTTP handler thread.
        waitFor(() -> sent("mute_music").size() == 1);
        RecordedRequest request = requestsTo(LOGS).get(0);
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("User-Agent").startsWith("Titans/"));
        assertEquals("filter_web_cache", sent("mute_music").get(0).getString("event_type"));

        pageRequests("command.unmute_music");
        // The pause alone, with no schedule run, must send the second event. resume brings the
        // activity back for the rest of the test.
        controller.pause();
        waitFor(() -> sent("unmute_music").size() == 1);
        controller.resume();
    }

    @Test
    public void offlineEventsGoToTheFileAndAreSentWhenOnline() throws Exception {
        start();
        // Offline, the schedule run appends the batch to offlineLogs.txt and removes it from the
        // stack. What is left is the single fresh empty batch.
        setOnline(false);
        pageRequests("command.mute_music");
        runSchedule();
        File offline = new File(activity.getFilesDir(), "offlineLogs.txt");
        assertTrue(offline.exists());
        assertEquals(1, stack().size());
        assertTrue(stack().get(0).isEmpty());
        try (FileWriter writer = new FileWriter(offline, true)) {
            writer.write("{broken\n"); // a bad line is skipped, and the file still goes once read
        }

        setOnline(true);
        pageRequests("command.unmute_music");
        // With the network up and the file present, this run sends only the file, which is deleted
        // on reading. The newest batch, holding unmute_music, waits for the next run.
        runSchedule(); // the file only; the open batch waits for the next run
        waitFor(() -> sent("mute_music").size() == 1);
        assertFalse(offline.exists());
        assertTrue(sent("unmute_music").isEmpty());
        runSchedule();
        waitFor(() -> sent("unmute_music").size() == 1);
    }

    @Test
    public void backupOnPauseIsRestoredAndSentAtNextStart() throws Exception {
        start();
        pageRequests("command.mute_music");
        // The pause writes logs.txt while the batch is still in the stack, because a batch leaves
        // the stack only when a response comes.
        controller.pause().stop().destroy();
        waitFor(() -> sent("mute_music").size() == 1);
        String uuid = sent("mute_music").get(0).getString("event_uuid");
        assertTrue(new File(activity.getFilesDir(), "logs.txt").exists());

        // After the restart, the restore merges the backup into the newest batch and sends it. The
        // same event_uuid therefore arrives a second time, and logs.txt is deleted.
        freshSingletons(); // a new process
        start();
        waitFor(() -> sent("mute_music").size() == 2);
        assertEquals(uuid, sent("mute_music").get(1).getString("event_uuid"));
        assertFalse(new File(activity.getFilesDir(), "logs.txt").exists());
    }

    @Test
    public void waitsForTheUserIdThenAddsIt() throws Exception {
        // With this flag set and no user id, sendStatisticsToServer does nothing, so the event
        // stays in the one batch.
        EventLogger.waitUntilUserIDPresent = true;
        start();
        pageRequests("command.mute_music");
        runSchedule();
        assertEquals(1, stack().size());
        assertTrue(stack().get(0).toString().contains("\"event_name\":\"mute_music\""));

        // Once the id is set, the next run sends, and performSendToServer writes user_id into each
        // event.
        pageRequests("command.set_user_id?user_id=42");
        runSchedule();
        waitFor(() -> sent("mute_music").size() == 1);
        assertEquals("42", sent("mute_music").get(0).getString("user_id"));
    }

    @Test
    public void failedSendsAreRequeuedUpToTheLimit() throws Exception {
        // The dropped connection leads to onFailure, which puts the event back into the newest
        // batch and removes the in-flight batch, leaving one batch.
        answer(LOGS, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        start();
        pageRequests("command.mute_music");
        JSONObject event = stack().get(0).get(stack().get(0).size() - 1);
        runSchedule();
        waitFor(() -> stack().size() == 1 && stack().get(0).contains(event));

        // The second send fails with a 500. The test expects the failure to be handled once the
        // 10000 fillers are in the newest batch. onFailure then drops the in-flight batch, event
        // included, and logs log_queue_exceeded with the size it saw. That event is added last, so
        // its count equals the batch size less one.
        answer(LOGS, new MockResponse().setResponseCode(500));
        runSchedule();
        for (int i = 0; i < 10000; i++) {
            EventLogger.getInstance().logStatistic("filler", null, null);
        }
        waitFor(() -> stack().size() == 1 && stack().get(0).size() > 10000);
        List<JSONObject> open = stack().get(0);
        JSONObject last = open.get(open.size() - 1);
        assertFalse(open.contains(event));
        assertEquals("log_queue_exceeded", last.getString("event_name"));
        assertEquals(String.valueOf(open.size() - 1), last.getJSONObject("event_data").getString("count"));
    }
}
