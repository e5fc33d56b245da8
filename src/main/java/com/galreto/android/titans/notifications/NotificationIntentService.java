/*
 * Handles incoming cloud-messaging intents on a background thread. For a regular message with a
 * non-empty notification_message extra, it posts a system notification. Tapping it opens
 * TitansActivity with a JSON payload holding the message uid and the current application state. An
 * optional notification_badge extra sets the notification number. Other message types, empty
 * extras or empty messages post nothing, and the intent is then handed to
 * NotificationReceiver.completeWakefulIntent.
 */
package com.galreto.android.titans.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galreto.android.titans.App;
import com.galreto.android.titans.R;
import com.galreto.android.titans.TitansActivity;
import com.galreto.android.titans.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationIntentService extends IntentService {
    public static final String TAG = "NotificationIntentService";

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.log(TAG, "Handling Intent.");

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String notificationMessage = intent.getStringExtra("notification_message");
                String notificationBadge = intent.getStringExtra("notification_badge");
                String uid = intent.getStringExtra("uid");
                // Built for every regular message before the empty-message check. JSONObject.put
                // with a null value removes the key, so the uid field is left out when the extra
                // is absent.
                String notificationJsonString = getNotificationJsonString(uid);

                Context context = getApplicationContext();

                if (notificationMessage != null && !notificationMessage.equals("")) {
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // This intent launches when the user clicks on the notification
                    Intent playIntent = new Intent(this, TitansActivity.class);

                    // A unique action makes each pending intent distinct, so multiple notifications
                    // each fire their own event.
                    playIntent.setAction(context.getPackageName() + System.currentTimeMillis());

                    // Attach the notification json (with the uid) for clickthrough tracking
                    playIntent.putExtra(NotificationRegistrar.NOTIFICATION_JSON, notificationJsonString);

                    // The request code is the current time in milliseconds truncated to int, which
                    // also keeps the pending intents distinct. FLAG_ONE_SHOT lets each one be sent
                    // only once.
                    PendingIntent restartIntent = PendingIntent.getActivity(
                            this,
                            (int) System.currentTimeMillis(),
                            playIntent,
                            PendingIntent.FLAG_ONE_SHOT
                        );

                    // The vibration pattern starts at once, vibrates 250 ms, pauses 200 ms, then
                    // vibrates 350 ms. Auto-cancel removes the notification when it is tapped.
                    Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(notificationMessage)
                    .setContentIntent(restartIntent)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setVibrate(new long[] { 0, 250, 200, 350 })
                    .build();

                    // Set the badge number if one was sent
                    if (notificationBadge != null && !notificationBadge.equals("")) {
                        // The badge must be a decimal integer string such as "3", since parseInt
                        // accepts nothing else.
                        notification.number = Integer.parseInt(notificationBadge);
                    }

                    // Using the current time as the notification id makes each message post a new
                    // notification instead of replacing the previous one.
                    mNotifyMgr.notify((int)System.currentTimeMillis(), notification);
                }
            }
        }

        // Runs after both branches, whether or not a notification was posted.
        NotificationReceiver.completeWakefulIntent(intent);
    }

    private String getNotificationJsonString(String uid) {
        // If a put fails, the JSON built so far is still returned, so the payload can lack the
        // application_state field.
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("application_state", App.getState());
        } catch (JSONException e) {
            Utils.log(TAG, "Received a json exception while converting notification to json: " + e);
            e.printStackTrace();
        }
        return json.toString();
    }
}
