/*
 * Robolectric tests of the Facebook connection and of the games service as the web page drives
 * them, through NativeInterface calls or command URLs. Before each test the Games and Session test
 * hooks are reset, and a new GameServiceManager is put into its static field. Helpers read what
 * the page was told: the evaluated scripts and the decoded Base64 JSON argument of a page
 * function. They also read which screen was started for a result and which events EventLogger has
 * queued. The tests answer those screens with receiveResult to follow the sign-in, cancel and
 * sign-out paths.
 */
package com.galreto.android.titans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class FacebookGameServiceTest extends TitansTestBase {

    @Before
    public void signedOut() {
        Games.resetForTest();
        Session.signOut();
        Session.setActiveSession(null);
        // Setting the static field by reflection makes each test start from a new
        // GameServiceManager, not one that an earlier test signed in.
        ReflectionHelpers.setStaticField(GameServiceManager.class, "instance", new GameServiceManager());
    }

    /**
     * A GraphUser that answers getId and getName, and getProperty for "id", "name" and "email".
     * Any other field gives null, and so does email when it is passed as null.
     */
    private static GraphUser user(final String id, final String name, final String email) {
        return new GraphUser() {
            public String getId() { return id; }
            public String getName() { return name; }
            public Object getProperty(String field) {
                return field.equals("id") ? id : field.equals("name") ? name : field.equals("email") ? email : null;
            }
        };
    }

    private NativeInterface page() {
        return (NativeInterface) webView().getJavascriptInterfaces().get("NativeInterface");
    }

    private List<String> scripts() {
        // idle runs the looper first, so scripts posted to it have been evaluated before the list
        // is read.
        idle();
        return webView().getEvaluatedScripts();
    }

    /** Waits for the page function call starting with prefix; gives the JSON of its Base64 argument. */
    private JSONObject pageCall(final String prefix) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return last(prefix) != null; }
        });
        String script = last(prefix);
        // The argument is everything after the prefix and two more characters, less the last two.
        // A script made of the prefix, two opening characters, the Base64 and two closing
        // characters therefore yields just the Base64.
        String base64 = script.substring(prefix.length() + 2, script.length() - 2);
        return new JSONObject(new String(java.util.Base64.getDecoder().decode(base64), "UTF-8"));
    }

    private String last(String prefix) {
        // found is overwritten on each match, so the latest matching script wins. It stays null
        // when nothing matches.
        String found = null;
        for (String script : scripts()) {
            if (script.startsWith(prefix)) found = script;
        }
        return found;
    }

    private List<JSONObject> logged(String event) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // The loop holds EventLogger.class, the lock the logger itself takes, so no batch changes
        // while it is read.
        List<List<JSONObject>> stack = ReflectionHelpers.getField(EventLogger.getInstance(), "statisticsLogStack");
        synchronized (EventLogger.class) {
            for (List<JSONObject> batch : stack) {
                for (JSONObject json : batch) {
                    if (json.getString("event_name").equals(event)) found.add(json);
                }
            }
        }
        return found;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(Config.SHARED_PREFS_KEY, 0);
    }

    private ShadowActivity.IntentForResult nextScreen() {
        idle();
        // Returns null when no screen was started, which the tests use to show that nothing
        // opened.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The Facebook sign-in screen has been started; it answers with resultCode. */
    private void facebookScreenAnswers(int resultCode) {
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(Session.SIGN_IN_ACTION, screen.intent.getAction());
        // 0xface is the request code expected for the Facebook sign-in screen.
        assertEquals(0xface, screen.requestCode);
        // Nothing may reach the page before the screen has answered.
        assertTrue(scripts().isEmpty());
        shadowOf(activity).receiveResult(screen.intent, resultCode, new Intent());
    }

    private void signIn() throws Exception {
        // The Games hook is marked signed in first, so the manual authenticate connects without a
        // screen.
        Games.signInForTest("player@example.com");
        pageRequests("command.game_center.authenticate?automatic=false");
        assertTrue(GameServiceManager.getInstance().isAuthenticated());
    }

    @Test
    public void connectFacebookGivesThePageTheUserAndToken() throws Exception {
        Session.signIn(user("7", "Ann Lee", "ann@example.com"), "token-7", null);
        start();
        pageRequests("command.connect_facebook");
        facebookScreenAnswers(Activity.RESULT_OK);

        // connectWithFacebook receives the id, the name, the email and the access token.
        JSONObject payload = pageCall("connectWithFacebook");
        assertEquals("7", payload.getString("facebook_id"));
        assertEquals("Ann Lee", payload.getString("facebook_name"));
        assertEquals("ann@example.com", payload.getString("facebook_email"));
        assertEquals("token-7", payload.getString("facebook_access_token"));
        // The payload, with its token, goes to the page alone and not to the event log.
        assertEquals("{}", logged("connect_facebook").get(0).getJSONObject("event_data").toString());
    }

    @Test
    public void facebookFriendsGivesThePageTheFriendsUsingTheApp() throws Exception {
        // Ann is signed in with two friends, and the page gets them in the order given.
        Session.signIn(user("7", "Ann", null), "t", Arrays.asList(user("8", "Bob", null), user("9", "Cy", null)));
        start();
        // Calling the interface method directly starts the same sign-in screen as the command URL.
        page().connect_facebook();
        facebookScreenAnswers(Activity.RESULT_OK);
        // The connection must finish before the friends are asked for.
        pageCall("connectWithFacebook");
        pageRequests("command.get_facebook_friends");

        JSONArray friends = pageCall("facebookFriends").getJSONArray("friends");
        assertEquals(2, friends.length());
        assertEquals("8", friends.getJSONObject(0).getString("id"));
        assertEquals("Bob", friends.getJSONObject(0).getString("name"));
        assertEquals("Cy", friends.getJSONObject(1).getString("name"));
    }

    @Test
    public void facebookFailuresReachNoPageFunction() throws Exception {
        start();
        // The player cancels the sign-in screen: the login fails, and there are no friends to ask for.
        Session.signIn(user("7", "Ann", null), "t", null);
        // The cancelled screen reaches no page function, and asking for friends in either form
        // adds none.
        page().connect_facebook();
        facebookScreenAnswers(Activity.RESULT_CANCELED);
        page().get_facebook_friends();
        pageRequests("command.get_facebook_friends");
        assertTrue(scripts().isEmpty());

        // An account whose user the Graph API does not give: the error dialog, and it is logged.
        Session.signIn(null, "t", Collections.<GraphUser>emptyList());
        // Here the sign-in has no Graph user, so no payload can be built for the page.
        pageRequests("command.connect_facebook");
        facebookScreenAnswers(Activity.RESULT_OK);
        // The dialog shows asynchronously, so the test polls for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null; }
        });
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Exactly one error-dialog event is queued, and still nothing reaches the page.
        assertEquals(1, logged("facebook_connect_error_dialog").size());
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void authenticateWithAnAccountTellsThePage() throws Exception {
        // With an account already there, authenticate connects without any screen.
        Games.signInForTest("player@example.com");
        start();
        pageRequests("command.game_center.authenticate");
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return scripts().contains("gameServiceAuthenticated(true, false)"); }
        });
        assertTrue(GameServiceManager.getInstance().isAuthenticated());
        assertNull(nextScreen());
    }

    @Test
    public void signInScreenDeclinedStopsAutomaticSignIn() throws Exception {
        start();
        // With no account, an automatic authenticate opens the Google sign-in screen with request
        // code 9001.
        page().game_center_authenticate("true");
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(GoogleApiClient.SIGN_IN_ACTION, screen.intent.getAction());
        assertEquals(9001, screen.requestCode);

        // Cancelling stores play_auto_sign_in as false, so a later automatic request opens no
        // screen.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs().getBoolean("play_auto_sign_in", true));
        pageRequests("command.game_center.authenticate?automatic=true");
        assertNull(nextScreen());

        // The player asks: the screen again, and automatic sign-in is back on.
        pageRequests("command.game_center.authenticate?automatic=false");
        screen = nextScreen();
        assertEquals(9001, screen.requestCode);
        // A manual request shows the screen again and sets play_auto_sign_in back to true.
        assertTrue(prefs().getBoolean("play_auto_sign_in", false));

        // Signing in on the screen connects.
        Games.signInForTest("player@example.com");
        // The account is signed in before the OK result, so the reconnect finds it, and the page
        // gets exactly one call.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(GameServiceManager.getInstance().isAuthenticated());
        assertEquals(Arrays.asList("gameServiceAuthenticated(true, false)"), scripts());
    }

    @Test
    public void scoresAndScreensOnlyWhileSignedIn() throws Exception {
        start();
        // While signed out, scores and screens are ignored: no screen is started and no score is
        // recorded.
        pageRequests("command.game_center.submit_leaderboards_entry?identifier=board&score=5");
        pageRequests("command.game_center.show_leaderboards");
        page().game_center_show_achievements();
        assertNull(nextScreen());
        assertTrue(Games.getSubmittedScores("board").isEmpty());

        signIn();
        pageRequests("command.game_center.submit_leaderboards_entry?identifier=board&score=1200");
        page().game_center_submit_leaderboards_entry("board", "900");
        // Scores from the URL and from the interface string both become longs, kept in the order
        // they were submitted.
        assertEquals(Arrays.asList(1200L, 900L), Games.getSubmittedScores("board"));

        pageRequests("command.game_center.show_leaderboards");
        ShadowActivity.IntentForResult screen = nextScreen();
        assertEquals(Games.SHOW_LEADERBOARDS_ACTION, screen.intent.getAction());
        // The leaderboards screen uses request code 1338, and the achievements screen uses 1337.
        assertEquals(1338, screen.requestCode);
        pageRequests("command.game_center.show_achievements");
        screen = nextScreen();
        assertEquals(Games.SHOW_ACHIEVEMENTS_ACTION, screen.intent.getAction());
        assertEquals(1337, screen.requestCode);

        // The screen answers "reconnect required": the player is signed out.
        shadowOf(activity).receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        idle();
        assertFalse(GameServiceManager.getInstance().isAuthenticated());
        assertEquals("gameServiceAuthenticated(false, false)", last("gameServiceAuthenticated"));
    }

    @Test
    public void achievementProgressIsKeptWhileSignedOutThenSent() throws Exception {
        start();
        pageRequests("command.game_center.submit_achievement?identifier=hero&percent=30");
        page().game_center_submit_achievement("hero", "50");
        pageRequests("command.game_center.submit_achievement?identifier=king&percent=60");
        pageRequests("command.game_center.submit_achievement?identifier=king&percent=70");
        // While signed out, percents add up per achievement in the shared preferences: hero gets
        // 30+50=80, and king gets 60+70=130, capped at 100.
        assertEquals(80, prefs().getInt("hero", 0));
        assertEquals(100, prefs().getInt("king", 0));
        assertEquals(0, Games.getAchievementSteps("hero"));

        signIn();
        pageRequests("command.game_center.submit_achievement?identifier=hero&percent=10");
        pageRequests("command.game_center.submit_achievement?identifier=king&percent=5");
        // After sign-in, the next submission adds the stored progress. hero gets 80+10=90 steps
        // and stays locked. king is capped at 100 and unlocked. Both stored entries are then
        // cleared.
        assertEquals(90, Games.getAchievementSteps("hero"));
        assertFalse(Games.isUnlocked("hero"));
        assertEquals(100, Games.getAchievementSteps("king"));
        assertTrue(Games.isUnlocked("king"));
        assertFalse(prefs().contains("hero"));
        assertFalse(prefs().contains("king"));
    }

    @Test
    public void isAuthenticatedAndDisconnectAnswerThePage() throws Exception {
        start();
        pageRequests("command.game_center.is_authenticated");
        // The is_authenticated answer carries true as its second argument, while the authenticate
        // and disconnect answers checked in these tests carry false.
        assertEquals("gameServiceAuthenticated(false, true)", last("gameServiceAuthenticated"));

        signIn();
        page().game_center_is_authenticated();
        assertEquals("gameServiceAuthenticated(true, true)", last("gameServiceAuthenticated"));

        // disconnect clears the signed-in account, marks the manager signed out and tells the
        // page.
        pageRequests("command.game_center.disconnect");
        assertNull(Games.getSignedInAccount());
        assertFalse(GameServiceManager.getInstance().isAuthenticated());
        assertEquals("gameServiceAuthenticated(false, false)", last("gameServiceAuthenticated"));
    }
}
