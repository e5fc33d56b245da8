/*
 * Checks that the game page reloads after the connection drops and returns, and that the network
 * status callback reports only real changes. Both tests start the app through the shared base
 * class and switch connectivity with setOnline.
 */
package com.galreto.android.titans;

import static com.galreto.android.titans.EventLoggerTest.setOnline;
import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatusTest extends TitansTestBase {

    @Test
    public void reloadsTheGameWhenTheConnectionComesBack() throws Exception {
        start();
        // The first load of "/" must be counted before going offline, so that a count of 2 later
        // means exactly one reload.
        waitFor(() -> requestsTo("/").size() == 1);
        setOnline(false);
        setOnline(true);
        waitFor(() -> requestsTo("/").size() == 2);
        assertEquals(baseUrl, webView().getUrl());
    }

    @Test
    public void reportsOnlyChangesWithShouldReload() throws Exception {
        start();
        List<String> calls = new ArrayList<>();
        NetworkStatusCentre.setNetworkStatusCallback((connected, shouldReload) -> calls.add(connected + "/" + shouldReload));
        setOnline(false);
        setOnline(false);
        setOnline(true);
        setOnline(true);
        // The first expected entry comes before any change, so the callback is told the current
        // state when it is set. Repeating a state adds nothing.
        assertEquals(List.of("true/false", "false/true", "true/true"), calls);
    }
}
