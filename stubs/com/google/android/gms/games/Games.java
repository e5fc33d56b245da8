/*
 * Stand-in for Google Play services' Games (Play Games sign-in, leaderboards and achievements, not
 * rebuilt). Nothing is sent anywhere; what a connected client sends is kept here for tests to read.
 *
 * Test hooks (static, shared by every client):
 *   Games.signInForTest(String accountName)  signs a Play Games account in; GoogleApiClient.connect()
 *                                            succeeds only while one is signed in. None is at first.
 *   Games.signOutForTest()                   signs the account out (as Games.signOut(client) does).
 *   Games.resetForTest()                     signs out and forgets all scores and achievements.
 * Readers:
 *   Games.getSignedInAccount()               the signed-in account name, or null.
 *   Games.getSubmittedScores(String id)      scores sent to leaderboard id, in order sent (a copy).
 *   Games.getAchievementSteps(String id)     sum of the steps sent by Achievements.increment (0 if none).
 *   Games.isUnlocked(String id)              whether Achievements.unlock was sent for id.
 *
 * Calls made with a client that is not connected keep nothing. Increments are summed without a cap
 * and never unlock by themselves. Games.signOut(client) signs the account out (if the client is
 * connected) but leaves the client connected until disconnect(). The screens are plain Intents with
 * actions SHOW_LEADERBOARDS_ACTION and SHOW_ACHIEVEMENTS_ACTION.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final String SHOW_LEADERBOARDS_ACTION = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String SHOW_ACHIEVEMENTS_ACTION = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static String signedInAccount;
    private static final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();
    private static final Map<String, Integer> achievementSteps = new HashMap<String, Integer>();
    private static final Set<String> unlocked = new HashSet<String>();

    private Games() {
    }

    public static void signOut(GoogleApiClient client) {
        if (client.isConnected()) {
            signOutForTest();
        }
    }

    public static final class Leaderboards {
        private Leaderboards() {
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            if (!client.isConnected()) {
                return;
            }
            synchronized (Games.class) {
                List<Long> list = scores.get(leaderboardId);
                if (list == null) {
                    list = new ArrayList<Long>();
                    scores.put(leaderboardId, list);
                }
                list.add(score);
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(SHOW_LEADERBOARDS_ACTION);
        }
    }

    public static final class Achievements {
        private Achievements() {
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            if (!client.isConnected()) {
                return;
            }
            synchronized (Games.class) {
                Integer steps = achievementSteps.get(id);
                achievementSteps.put(id, (steps == null ? 0 : steps) + numSteps);
            }
        }

        public static void unlock(GoogleApiClient client, String id) {
            if (!client.isConnected()) {
                return;
            }
            synchronized (Games.class) {
                unlocked.add(id);
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(SHOW_ACHIEVEMENTS_ACTION);
        }
    }

    // Test hooks.

    public static synchronized void signInForTest(String accountName) {
        signedInAccount = accountName;
    }

    public static synchronized void signOutForTest() {
        signedInAccount = null;
    }

    public static synchronized void resetForTest() {
        signedInAccount = null;
        scores.clear();
        achievementSteps.clear();
        unlocked.clear();
    }

    // Readers.

    public static synchronized String getSignedInAccount() {
        return signedInAccount;
    }

    public static synchronized List<Long> getSubmittedScores(String leaderboardId) {
        List<Long> list = scores.get(leaderboardId);
        return list == null ? new ArrayList<Long>() : new ArrayList<Long>(list);
    }

    public static synchronized int getAchievementSteps(String id) {
        Integer steps = achievementSteps.get(id);
        return steps == null ? 0 : steps;
    }

    public static synchronized boolean isUnlocked(String id) {
        return unlocked.contains(id);
    }
}
