/*
 * Tests push notifications from start to finish. Asking for a token posts the device's
 * registration to the server. A delivered message is shown as a notification, and tapping it opens
 * the game and posts a clickthrough. Empty messages and messages of another type show nothing. The
 * deliver helper follows the broadcast-then-service path and returns what the notification manager
 * holds, so tests read its result rather than the service's state.
 */
package com.galreto.android.titans;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galreto.android.titans.notifications.NotificationIntentService;
import com.squareup.okhttp.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLDecoder;
import java.util.List;

public class NotificationsTest extends TitansTestBase {

    @Test
    public void registersForToken() throws Exception {
        answer("/notifications/device", new MockResponse().setResponseCode(202));
        start();
        ((NativeInterface) webView().getJavascriptInterfaces().get("NativeInterface")).ask_for_notification_token();
        waitFor(() -> requestsTo("/notifications/device").size() == 1);
        String body = requestsTo("/notifications/device").get(0).getBody().readUtf8();
        assertEquals("POST", requestsTo("/notifications/device").get(0).getMethod());
        // Registering must not count as a clickthrough.
        assertTrue(requestsTo("/notifications/clickthroughs").isEmpty());
        // Checks field order and encoding: the registration id is the sender id, a URL-encoded
        // colon, then hex digits and dashes.
        assertTrue(body, body.matches("platform_type=android&android_id=[^&]+&registration_id=YOUR_GOOGLE_SENDER_ID%3A[-0-9a-f]+&notification_type=gcm"));
    }

    /** GCM delivers the message to the receiver; the system then runs the service it started. */
    List<Notification> deliver(Intent gcm) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(gcm.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        // Lets the receiver run on the main looper, where it starts the service that is checked
        // next.
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        NotificationIntentService service = Robolectric.buildIntentService(NotificationIntentService.class, started).create().get();
        // onHandleIntent is protected in IntentService, so reflection runs it with the started
        // intent.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification posted so far in the test, not only this delivery's. The
        // empty checks in the last test hold only because nothing was posted before them.
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void showsMessageAndTracksItsClickthrough() throws Exception {
        // Marks the app as not in the foreground; the clickthrough below is expected to report
        // "background".
        App.activityPaused();
        List<Notification> shown = deliver(new Intent().putExtra("notification_message", "Your troops are ready")
                .putExtra("notification_badge", "3").putExtra("uid", "u7"));
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Titans", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The badge arrives as the string "3" and becomes the notification number 3.
        assertEquals(3, n.number);

        // The saved intent is the one the notification's PendingIntent sends when tapped.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TitansActivity.class.getName(), open.getComponent().getClassName());
        // Launching the activity with that intent is what makes the clickthrough post, so
        // controller and activity are replaced for the base class to clean up.
        controller = Robolectric.buildActivity(TitansActivity.class, open).setup();
        activity = controller.get();
        waitFor(() -> requestsTo("/notifications/clickthroughs").size() == 1);
        // The body is form-encoded, so it is decoded before the JSON after the field name is
        // parsed.
        String body = URLDecoder.decode(requestsTo("/notifications/clickthroughs").get(0).getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.startsWith("notification_json="));
        JSONObject json = new JSONObject(body.substring("notification_json=".length()));
        assertEquals("u7", json.getString("uid"));
        assertEquals("background", json.getString("application_state"));
    }

    @Test
    public void postsNothingForEmptyOrOtherMessages() throws Exception {
        assertTrue(deliver(new Intent().putExtra("notification_message", "").putExtra("uid", "u1")).isEmpty());
        // A "deleted_messages" type is dropped even though its text is not empty.
        assertTrue(deliver(new Intent().putExtra("notification_message", "hi").putExtra("message_type", "deleted_messages")).isEmpty());
        List<Notification> shown = deliver(new Intent().putExtra("notification_message", "no badge"));
        // Without a badge extra the number stays 0. Index 0 is this message, since the two earlier
        // deliveries posted nothing.
        assertEquals(0, shown.get(0).number);
    }
}
