/*
 * Drives the page's commands in two ways and checks their effects: loading a
 * "command.<name>?params" URL through pageRequests, or calling the NativeInterface object
 * registered on the web view. The effects checked are stored login data, locale, started intents,
 * reloads, finishing and queued events. Back-key tests dispatch key events and read the scripts
 * the web view evaluated. JSONCache tests use the cache registered as "JSONCache", then open a
 * second instance on the same directory to see what reached disk. Each test calls start() first,
 * since webView() and the registered objects exist only after the activity is set up.
 */
package com.galreto.android.titans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.galreto.android.titans.cache.JSONCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Jobs 2 to 4: page commands (URL and NativeInterface), the back button, the page's JSON cache. */
public class PageCommandsTest extends TitansTestBase {

    @Before
    public void resetStandIns() {
        // Both are called statically, so what they recorded would carry over into this test; the
        // counts asserted later, such as getLoggedExceptions().size() == 1, rely on starting
        // empty.
        Crashlytics.reset();
        AppsFlyerLib.reset();
    }

    private NativeInterface nativeInterface() {
        // The cast fails with a ClassCastException if an object of another type is registered
        // under the name "NativeInterface".
        return (NativeInterface) webView().getJavascriptInterfaces().get("NativeInterface");
    }

    private JSONCache pageCache() {
        return (JSONCache) webView().getJavascriptInterfaces().get("JSONCache");
    }

    private String cachePath() {
        // A JSONCache built on this path, as the tests do, can only return what was written to
        // disk, not what another instance keeps in memory.
        return new File(activity.getCacheDir(), "JSONCache").getPath();
    }

    /** The events queued so far, oldest first. */
    private List<JSONObject> queuedEvents() {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // statisticsLogStack is a private list of batches read by reflection; freshSingletons
        // gives each test a new EventLogger, so it holds only this test's events.
        List<List<JSONObject>> stack = ReflectionHelpers.getField(EventLogger.getInstance(), "statisticsLogStack");
        for (List<JSONObject> batch : stack) {
            events.addAll(batch);
        }
        return events;
    }

    /**
     * The scan keeps the last match, so after two set_credential_token commands the second event
     * is returned; it returns null when none matches.
     */
    private JSONObject lastEvent(String name) throws Exception {
        JSONObject found = null;
        for (JSONObject event : queuedEvents()) {
            if (event.getString("event_name").equals(name)) {
                found = event;
            }
        }
        return found;
    }

    private void waitForPageLoads(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Every GET of the game page counts, including the first load, so
                // waitForPageLoads(2) returns once the page was requested twice in total.
                return requestsTo("/").size() >= count;
            }
        });
    }

    @Test
    public void credentialTokenAndUserIdAreStoredLoggedAndReported() throws Exception {
        start();
        // The token is stored, but neither the event log nor crash reports get it: they name the user id.
        pageRequests("command.set_credential_token?credential_token=tok1");
        assertEquals("tok1", AuthenticationInfo.getCredentialToken(activity));
        assertNull(Crashlytics.getUserIdentifier());
        assertEquals("{}", lastEvent("set_credential_token").getJSONObject("event_data").toString());

        // Setting the user id must reach both AuthenticationInfo and the static
        // EventLogger.userID.
        nativeInterface().set_user_id("77");
        assertEquals("77", AuthenticationInfo.getUserID(activity));
        assertEquals("77", EventLogger.userID);
        nativeInterface().appsflyer_event("broken", "{not json");
        assertEquals("77", Crashlytics.getUserIdentifier());

        // After the clear, the user identifier "77" can only come back through the
        // set_credential_token call below.
        Crashlytics.reset();
        nativeInterface().set_credential_token("tok2");
        assertEquals("tok2", AuthenticationInfo.getCredentialToken(activity));
        assertEquals("77", Crashlytics.getUserIdentifier());
        assertEquals("{}", lastEvent("set_credential_token").getJSONObject("event_data").toString());
    }

    @Test
    public void setLanguageChangesTheLocaleAndTheNextStartAppliesIt() throws Exception {
        start();
        // The code "pt-br" must become Locale("pt", "BR") in the resource configuration, while
        // LocalizationHelper keeps the code as it was given.
        pageRequests("command.set_language?language=pt-br");
        assertEquals(new Locale("pt", "BR"), activity.getResources().getConfiguration().locale);
        assertEquals("pt-br", LocalizationHelper.getInstance().getLanguageCode());
        assertEquals("pt-br", lastEvent("set_language").getJSONObject("event_data").getString("language"));

        nativeInterface().set_language("fr");
        assertEquals(new Locale("fr"), activity.getResources().getConfiguration().locale);

        // The activity is destroyed and the configuration forced to English, so the "fr" seen
        // after start() can only come from the saved language being applied again at start.
        controller.pause().stop().destroy();
        Configuration english = new Configuration(activity.getResources().getConfiguration());
        english.locale = Locale.ENGLISH;
        activity.getResources().updateConfiguration(english, null);
        start();
        assertEquals(new Locale("fr"), activity.getResources().getConfiguration().locale);
    }

    @Test
    public void openExternalUrlAddsASchemeAndLogsWhenNothingOpensIt() throws Exception {
        start();
        pageRequests("command.open_external_url?url=example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/news", intent.getDataString());
        pageRequests("command.open_external_url?url=https%3A%2F%2Fexample.com%2Fa%3Fb%3D1");
        assertEquals("https://example.com/a?b=1", shadowOf(activity).getNextStartedActivity().getDataString());

        nativeInterface().open_external_url("market://details?id=x");
        // NativeInterface calls need the main looper idled before the intent shows up;
        // pageRequests idles by itself.
        idle();
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities(true), Robolectric's startActivity throws when nothing resolves the
        // intent, which leads to the open_external_url_failed event.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        nativeInterface().open_external_url("https://example.com");
        idle();
        assertTrue(lastEvent("open_external_url_failed") != null);
    }

    @Test
    public void closeExitAndHardReload() throws Exception {
        start();
        // Waiting for the first load makes the request count taken below a settled starting point.
        waitForPageLoads(1);
        // close_app sends the home intent and leaves the activity running, as the check before
        // exit_app shows.
        pageRequests("command.close_app");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        int loads = requestsTo("/").size();
        pageRequests("command.hard_reload");
        waitForPageLoads(loads + 1);
        nativeInterface().hard_reload();
        waitForPageLoads(loads + 2);
        // Both reloads end at the base URL, not at the command URL that triggered the first one.
        assertEquals(baseUrl, webView().getUrl());

        assertFalse(activity.isFinishing());
        pageRequests("command.exit_app");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearAllCacheByUrlEmptiesTheJsonCacheAndReloads() throws Exception {
        start();
        waitForPageLoads(1);
        pageCache().put("hero", "{\"level\":3}");
        int loads = requestsTo("/").size();
        pageRequests("command.clear_all_cache");
        assertNull(pageCache().get("hero"));
        // A new instance on the same directory shows the disk copy is gone too, not just the
        // in-memory entry.
        assertNull(new JSONCache(1024, cachePath()).get("hero"));
        waitForPageLoads(loads + 1);
    }

    @Test
    public void appsFlyerEventGetsTheValuesAndBadJsonIsLogged() throws Exception {
        start();
        // JSON numbers come back as Double, so the count of 2 is compared as 2.0.
        nativeInterface().appsflyer_event("purchase", "{\"sku\":\"gems\",\"count\":2}");
        AppsFlyerLib.TrackedEvent event = AppsFlyerLib.getTrackedEvents().get(0);
        assertEquals("purchase", event.getName());
        assertEquals("gems", event.getValues().get("sku"));
        assertEquals(2.0, event.getValues().get("count"));

        // Malformed JSON tracks nothing more (size stays 1) and logs exactly one exception.
        nativeInterface().appsflyer_event("broken", "{not json");
        assertEquals(1, AppsFlyerLib.getTrackedEvents().size());
        assertEquals(1, Crashlytics.getLoggedExceptions().size());
    }

    @Test
    public void backKeyReleaseCallsThePage() throws Exception {
        start();
        // Only the ACTION_UP of the back key is acted on: it is consumed, runs backButtonPressed()
        // in the page and does not finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("backButtonPressed()"), webView().getEvaluatedScripts());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backPressAndOtherKeysGetTheDefaultHandling() throws Exception {
        start();
        // Sent straight to the web view, a back-key down and any other key go unconsumed and no
        // script runs.
        assertFalse(webView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(webView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(webView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(webView().getEvaluatedScripts().isEmpty());
    }

    @Test
    public void jsonCacheKeepsValuesOnDiskAcrossInstances() throws Exception {
        start();
        JSONCache cache = pageCache();
        cache.put("quests", "[1,2]");
        assertEquals("[1,2]", cache.get("quests"));
        // The second instance reads "[1,2]" from disk right after put, so writes reach disk
        // without any flush call.
        assertEquals("[1,2]", new JSONCache(1024, cachePath()).get("quests"));
        cache.delete("quests");
        assertNull(cache.get("quests"));
        assertNull(new JSONCache(1024, cachePath()).get("quests"));
    }

    @Test
    public void jsonCacheReadsFromDiskWhatMemoryCannotHoldAndClearEmptiesBoth() throws Exception {
        start();
        // The 13-character value "[1,2,3,4,5,6]" is larger than the first limit of 4, so the get
        // below has to be served from the disk copy.
        JSONCache small = new JSONCache(4, 100000, cachePath());
        small.put("big", "[1,2,3,4,5,6]");
        assertEquals("[1,2,3,4,5,6]", small.get("big"));

        JSONCache cache = pageCache();
        cache.put("a", "1");
        // clear also removes "big", written by another instance, because both share cachePath() on
        // disk.
        cache.clear();
        assertNull(cache.get("a"));
        assertNull(cache.get("big"));
        assertNull(new JSONCache(1024, cachePath()).get("a"));
        // The cache stays usable after clear; the new value reaches disk again.
        cache.put("b", "2");
        assertEquals("2", new JSONCache(1024, cachePath()).get("b"));
    }

    @Test
    public void commandsWithoutTheirParameterChangeNothing() throws Exception {
        start();
        Locale before = activity.getResources().getConfiguration().locale;
        // Each command lacks its parameter; set_language is given "lang" instead of "language". So
        // nothing may change and no event may be queued.
        pageRequests("command.set_credential_token");
        pageRequests("command.set_language?lang=fr");
        pageRequests("command.open_external_url");
        assertNull(AuthenticationInfo.getCredentialToken(activity));
        assertNull(Crashlytics.getUserIdentifier());
        assertEquals(before, activity.getResources().getConfiguration().locale);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(queuedEvents().isEmpty());
        // Command URLs are not loaded by the web view, so its URL stays at the base URL.
        assertEquals(baseUrl, webView().getUrl());
    }

    @Test
    public void unmatchedRequestIsNotIntercepted() throws Exception {
        start();
        // A path that is not a command is loaded normally: the server sees it and the web view's
        // URL changes.
        pageRequests("levels/1.json");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !requestsTo("/levels/1.json").isEmpty();
            }
        });
        assertEquals(baseUrl + "/levels/1.json", webView().getUrl());
        // Command interception still works after the page moved: the URL stays on the levels page.
        pageRequests("command.set_user_id?user_id=5");
        assertEquals(baseUrl + "/levels/1.json", webView().getUrl());
    }
}
