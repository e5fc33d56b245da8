/*
 * The JUnit order matters: freshSingletons and startServer run before each test, and the test
 * calls start() itself. stopServer destroys the activity, if one was started, before shutting the
 * server down. Requests are recorded on the server's dispatcher thread and read on the test
 * thread, so the shared lists and maps are concurrent. waitFor polls, idling the main looper,
 * because app work finishes on other threads.
 */
package com.galreto.android.titans;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the app against a MockWebServer game server on this machine. Answers are set per path with
 * {@link #answer}; every request is kept in {@link #requests}. An unknown path gets "{}".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TitansTestBase {
    protected MockWebServer server;
    protected String baseUrl;
    /**
     * The dispatcher thread adds to this list while tests read it, hence the copy-on-write list.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<RecordedRequest>();
    /**
     * Tests may replace an answer mid-run while the dispatcher reads it.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<String, MockResponse>();
    protected ActivityController<TitansActivity> controller;
    protected TitansActivity activity;

    /** The app's singletons live as long as the test JVM; each test gets new ones on its own files. */
    @Before
    public void freshSingletons() {
        // Each class's static "instance" is set to a new object from its no-argument constructor,
        // so no state from an earlier test leaks in.
        for (Class<?> singleton : new Class<?>[] {PackageDownloader.class, EventLogger.class, AudioHandler.class, AssetRetriever.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", ReflectionHelpers.callConstructor(singleton));
        }
        // userID is static and is not reset by the new EventLogger instance.
        EventLogger.userID = null;
        EventLogger.waitUntilUserIDPresent = false;
    }

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The query is dropped, so "/x?y=1" uses the answer set for "/x".
                String path = request.getPath().split("\\?")[0];
                MockResponse answer = answers.get(path);
                // The game page "/" gets an HTML body, and any other path without an answer gets
                // "{}".
                return answer != null ? answer : new MockResponse().setBody(path.equals("/") ? "<html>game</html>" : "{}");
            }
        });
        server.start();
        // The trailing slash is removed, so baseUrl + "/" + path has a single slash.
        baseUrl = server.url("/").toString().replaceAll("/$", "");
        // The app reads these Config fields, so it talks only to this server.
        Config.TEMP_BASEURL = baseUrl;
        Config.TEMP_TREASURER_URL = baseUrl + "/store/payments/google_play/create";
    }

    @After
    public void stopServer() throws Exception {
        // controller stays null when a test never called start().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    protected void answer(String path, MockResponse response) {
        answers.put(path, response);
    }

    protected TitansActivity start() {
        // setup() runs the activity through create, start and resume, so the web view exists
        // afterwards.
        controller = Robolectric.buildActivity(TitansActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected UkenWebView webView() {
        // The web view is expected to be the first child of the content view.
        return (UkenWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page requests a URL, as it does for a command. */
    protected void pageRequests(String path) {
        webView().load(baseUrl + "/" + path, null);
        // Command handling is posted to the main looper, so it runs before this returns.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s of real time. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 10_000_000_000 ns is 10 s, measured with nanoTime so clock changes don't affect it.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The 20 ms sleep gives background threads time to make progress between checks.
            Thread.sleep(20);
        }
    }

    protected List<RecordedRequest> requestsTo(String path) {
        // A fresh list is returned on each call, so callers see a snapshot that later requests do
        // not change.
        List<RecordedRequest> found = new CopyOnWriteArrayList<RecordedRequest>();
        for (RecordedRequest request : requests) {
            if (request.getPath().split("\\?")[0].equals(path)) {
                found.add(request);
            }
        }
        return found;
    }
}
