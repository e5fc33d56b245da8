/*
 * Manages the Play Games connection for one TitansActivity. init builds a GoogleApiClient with the
 * Plus and Games APIs, and it must run before any method that uses the client. authenticate
 * connects according to a stored "play_auto_sign_in" flag. The results come back through
 * onConnected, onConnectionFailed and onActivityResult, which either report to the activity
 * through gameServiceAuthenticated or start a sign-in resolution. Score, achievement and UI calls
 * act only while the client is connected, but achievement progress made offline is kept in shared
 * preferences and added to the next submission.
 */
package com.galreto.android.titans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;

public class GameServiceManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private TitansActivity activity;

    /**
     * A single shared instance is created when the class loads, and callers reach it through
     * getInstance.
     */
    private static GameServiceManager instance = new GameServiceManager();

    //return a GameServiceManager object
    public static GameServiceManager getInstance() {return instance; }

    // Request codes used when launching the Play Games activities
    private static int REQUEST_ACHIEVEMENTS = 1337;
    private static int REQUEST_LEADERBOARDS = 1338;
    /**
     * This request code is passed to the sign-in resolution in onConnectionFailed and matched in
     * onActivityResult to resume connecting.
     */
    private static int RC_SIGN_IN = 9001;

    private static final String TAG = "GameServiceManager";

    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;

    // Are we currently resolving a connection failure?
    private boolean mResolvingConnectionFailure = false;

    /**
     * Stores the activity that is used for dialogs and status callbacks, and registers this object
     * as both connection and failure listener. It does not connect yet.
     */
    public void init(TitansActivity activity) {
        this.activity = activity;
        mGoogleApiClient = new GoogleApiClient.Builder(this.activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
    }

    /**
     * With automatic true it connects only if the stored flag is true, which is the default when
     * the flag is unset. With automatic false it always connects, and a false flag is reset to
     * true. For example, after the user cancels sign-in the flag is false, so authenticate(true)
     * does nothing while authenticate(false) connects and re-enables auto sign-in.
     */
    public void authenticate(boolean automatic) {
        SharedPreferences prefs = App.get().getApplicationContext().getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        boolean autoSignIn = prefs.getBoolean("play_auto_sign_in", true);

        if (!automatic || autoSignIn) {
            mGoogleApiClient.connect();

            if (!autoSignIn) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("play_auto_sign_in", true);
                editor.commit();
            }
        }
    }

    /**
     * When the client is not connected the score is dropped and nothing is queued.
     */
    public void submitScore(String scoreKey, int score) {
        if (isAuthenticated()) {
            Games.Leaderboards.submitScore(mGoogleApiClient, scoreKey, score);
        }
    }

    /**
     * Progress accumulates and is capped at 100. For example, with 30 stored and percent 50,
     * newPercent is 80: offline it stores 80, and online it removes the stored value and
     * increments by 80. With 70 stored plus 50, newPercent is 100, which also unlocks the
     * achievement.
     */
    public void submitAchievement(String achievementID, int percent) {
        Context appContext = App.get().getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        int achievementPercent = prefs.getInt(achievementID, 0);
        int newPercent = Math.min(achievementPercent + percent, 100);

        if (isAuthenticated()) {
            // The pending offline value is now folded into newPercent, so removing it keeps it
            // from being sent a second time.
            if(achievementPercent > 0) {
                editor.remove(achievementID);
            }
            Games.Achievements.increment(mGoogleApiClient, achievementID, newPercent);
            if (newPercent == 100) {
                Games.Achievements.unlock(mGoogleApiClient, achievementID);
            }
        } else {
            editor.putInt(achievementID, newPercent);
        }
        // commit writes synchronously, so either the remove or the put is saved before the method
        // returns.
        editor.commit();
    }

    /**
     * The request code lets onActivityResult detect a reconnect-required response from this
     * screen.
     */
    public void showLeaderboards() {
        if (isAuthenticated()) {
            activity.startActivityForResult(
                Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
                REQUEST_LEADERBOARDS
            );
        }
    }

    public void showAchievements() {
        if (isAuthenticated()) {
            activity.startActivityForResult(
                    Games.Achievements.getAchievementsIntent(mGoogleApiClient),
                    REQUEST_ACHIEVEMENTS
            );
        }
    }

    /**
     * The null check covers calls made before init has built the client.
     */
    public boolean isAuthenticated() {
        return (mGoogleApiClient!=null && mGoogleApiClient.isConnected());
    }

    /**
     * Signs out of Games before disconnecting. The activity is told it is unauthenticated even if
     * the client was already disconnected.
     */
    public void disconnect() {
        if(mGoogleApiClient.isConnected()) {
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
        activity.gameServiceAuthenticated(false, false);
    }

    /**
     * Drops the connection without signing out of Games.
     */
    public void disconnectClient() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * For RC_SIGN_IN it clears the in-progress flag and then reconnects on RESULT_OK. Any other
     * response stores play_auto_sign_in as false, so authenticate(true) stops prompting.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // This response means the Games session became invalid inside the achievements or
        // leaderboards screen, so the client is dropped and the activity is told it is signed out.
        if ((requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARDS) && responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            disconnectClient();
            activity.gameServiceAuthenticated(false, false);
        } else if (requestCode == RC_SIGN_IN) {
            mResolvingConnectionFailure = false;

            if (responseCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                SharedPreferences prefs = App.get().getApplicationContext().getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("play_auto_sign_in", false);
                editor.commit();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        activity.gameServiceAuthenticated(true, false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The guard keeps a second resolution from starting while one is already showing its UI.
        if (!mResolvingConnectionFailure) {
            mResolvingConnectionFailure = true;

            // The flag stays set only when a resolution activity started, because its result will
            // clear the flag in onActivityResult. Otherwise the flag is cleared at once so a later
            // failure can try again.
            if (!resolveConnectionFailure(activity, mGoogleApiClient, connectionResult, RC_SIGN_IN, R.string.play_games_signin_error)) {
                mResolvingConnectionFailure = false;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects immediately whatever the suspension cause is.
        mGoogleApiClient.connect();
    }
    
    /**
     * A plain OK dialog that is used as the last fallback message.
     */
    private static void showAlert(Activity activity, int titleId) {
        new AlertDialog.Builder(activity).setMessage(titleId)
            .setNeutralButton(android.R.string.ok, null).create().show();
    }

    /**
     * Returns true only when startResolutionForResult succeeds, since only then will a result
     * reach onActivityResult with requestCode. If sending the intent fails, it calls connect
     * again. With no resolution available, it shows the Play services error dialog for the error
     * code, or the fallback alert when there is none; these paths return false.
     */
    private static boolean resolveConnectionFailure(Activity activity, GoogleApiClient apiClient, ConnectionResult result,
                                                    int requestCode, int fallbackStringId) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                apiClient.connect();
            }
        } else {
            int errorCode = result.getErrorCode();
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);

            if (errorDialog != null) {
                errorDialog.show();
            } else {
                showAlert(activity, fallbackStringId);
                return false;
            }
        }

        return false;
    }
}
