/*
 * Checks that the activity starts the game: it requests the page and "/recommended", loads the
 * base URL, registers NativeInterface and JSONCache, and handles command.set_user_id by storing
 * the id and setting EventLogger.userID.
 */
package com.galreto.android.titans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galreto.android.titans.cache.JSONCache;

import org.junit.Test;

import java.util.concurrent.Callable;

public class StartTest extends TitansTestBase {

    @Test
    public void startsTheGameWithItsObjectsAndCommands() throws Exception {
        start();
        assertNotNull(App.get());

        // Both requests go out from other threads after setup, so the test polls for them.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !requestsTo("/").isEmpty() && !requestsTo("/recommended").isEmpty();
            }
        });
        assertEquals("GET", requestsTo("/").get(0).getMethod());
        assertEquals(baseUrl, webView().getUrl());
        assertTrue(webView().getJavascriptInterfaces().get("NativeInterface") instanceof NativeInterface);
        assertTrue(webView().getJavascriptInterfaces().get("JSONCache") instanceof JSONCache);

        // The user id "42" must reach both the stored login data and EventLogger.
        pageRequests("command.set_user_id?user_id=42");
        assertEquals("42", AuthenticationInfo.getUserID(activity));
        assertEquals("42", EventLogger.userID);
        System.out.println("Titans started: game page " + webView().getUrl() + " loaded, objects "
                + webView().getJavascriptInterfaces().keySet() + ", command.set_user_id handled.");
    }
}
