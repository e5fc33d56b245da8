/*
 * Gets a push registration ID from Google Cloud Messaging and posts it to the backend's device
 * endpoint as a URL-encoded form, together with the device's Android ID and fixed platform and
 * channel values. Separately, when the app is opened with notification JSON in its intent extras,
 * it posts that JSON to the clickthrough endpoint. Each request runs in its own new AsyncTask with
 * its own DefaultHttpClient, which is shut down when the task ends. Outcomes show up only in log
 * lines and, for unexpected exceptions, a crash report, since both public methods return void.
 */
package com.galreto.android.titans.notifications;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galreto.android.titans.App;
import com.galreto.android.titans.DeviceInfo;
import com.galreto.android.titans.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers this device for GCM with the backend and reports notification clicks. Both run on
 * AsyncTask background threads. The Boolean result is only used to leave early; nothing reads it.
 */
public class NotificationRegistrar {
    /**
     * Tag for every log line written by this class.
     */
    private static final String TAG = "NotificationRegistrar";

    /**
     * Sent as the platform_type and notification_type form fields of each registration request.
     */
    private static final String PLATFORM_TYPE = "android";
    private static final String NOTIFICATION_TYPE = "gcm";

    /**
     * Paths relative to baseUrl, joined with a single slash when each request is built.
     */
    private static final String NOTIFICATION_REGISTER_URL = "notifications/device";
    private static final String NOTIFICATION_TRACK_URL = "notifications/clickthroughs";

    /**
     * Intent extra key shared by NotificationIntentService (writer) and handleNotificationClick
     * (reader).
     */
    public static final String NOTIFICATION_JSON = "notification_json";

    /**
     * Shared by both requests; senderId is used only by gcm.register.
     */
    private String baseUrl;
    private String senderId;

    /**
     * Only stores the values; no network work happens until register or handleNotificationClick is
     * called.
     */
    public NotificationRegistrar(String baseUrl, String senderId) {
        this.baseUrl = baseUrl;
        this.senderId = senderId;
    }

    /**
     * Each call starts a new task, a new GCM registration and a new POST, so calling it twice
     * sends two registrations.
     */
    public void register() {
        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Created before the try so the finally block can always shut it down.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    // The application context from App.get() is used both here and for the Android
                    // ID below.
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(App.get().getApplicationContext());
                    // Blocking network call, so it must stay off the main thread. Its IOException
                    // is handled by the outer catch.
                    String registrationId = gcm.register(senderId);

                    // Encoded in the order added, as
                    // platform_type=android&android_id=...&registration_id=...&notification_type=gcm.
                    ArrayList<NameValuePair> postalParams = new ArrayList<NameValuePair>();
                    postalParams.add(new BasicNameValuePair("platform_type", PLATFORM_TYPE));
                    postalParams.add(new BasicNameValuePair("android_id", DeviceInfo.getAndroidId(App.get().getApplicationContext())));
                    postalParams.add(new BasicNameValuePair("registration_id", registrationId));
                    postalParams.add(new BasicNameValuePair("notification_type", NOTIFICATION_TYPE));
                    // Joined with one slash, so baseUrl should have no trailing slash: "x" gives
                    // "x/notifications/device".
                    HttpPost postRequest = new HttpPost(baseUrl + "/" + NOTIFICATION_REGISTER_URL);
                    try {
                        // If encoding fails, the task returns before any request is sent.
                        postRequest.setEntity(new UrlEncodedFormEntity(postalParams));
                    }
                    catch (UnsupportedEncodingException e) {
                        Utils.log(TAG, "Exception received while encoding notification registration params: " + e);
                        e.printStackTrace();
                        return false;
                    }

                    HttpResponse response = null;
                    try {
                        // Blocks until the response status arrives; the body is never read, and
                        // shutting down in finally releases the connection.
                        response = httpClient.execute(postRequest);
                    }
                    catch (ClientProtocolException e) {
                        Utils.log(TAG, "Exception while executing notification registration post request: " + e);
                        e.printStackTrace();
                        return false;
                    }
                    catch (IOException e) {
                        Utils.log(TAG, "Exception while executing notification registration post request: " + e);
                        e.printStackTrace();
                        return false;
                    }

                    // Only 202 counts as success here; any other status, 200 included, is logged
                    // as a failure.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_ACCEPTED) {
                        Utils.log(TAG, "Response error while registering for notifications: " + response.getStatusLine().getStatusCode());
                        return false;
                    }
                    else {
                        Utils.log(TAG, "Successfully registered for notifications.");
                    }
                }
                catch (IOException e) {
                    // Reached mainly from gcm.register, since the inner catches already handle
                    // IOExceptions from the POST.
                    Utils.log(TAG, "Google cloud messaging service is not available at this time: " + e);
                    e.printStackTrace();
                    return false;
                }
                catch (Exception e) {
                    // Any other exception, runtime ones included, is also passed to
                    // Utils.logCrashlytics, which the failures above are not.
                    Utils.log(TAG, "Received an unexpected exception while registering for notifications:" + e);
                    e.printStackTrace();
                    Utils.logCrashlytics(e);
                    return false;
                }
                finally {
                    // Runs on every path, early returns included, so no connections outlive the
                    // task.
                    httpClient.getConnectionManager().shutdown();
                }
                // Reached only after a 202 response.
                return true;
            }
        };
        // The parameters are ignored by doInBackground.
        task.execute(null, null, null);
    }

    /**
     * Ordinary launches carry no notification JSON, so only notification clicks post a
     * clickthrough.
     */
    public void handleNotificationClick(Bundle extras) {
        Utils.log(TAG, "handleNotificationClick called with extras: " + extras);
        // Null extras and a missing notification_json key both end without any request.
        if (extras != null) {
            String notificationJsonString = extras.getString(NOTIFICATION_JSON);
            if (notificationJsonString != null) {
                trackNotification(notificationJsonString);
            }
        }
    }

    /**
     * The parameter is final so the anonymous task can capture it.
     */
    private void trackNotification(final String notificationJson) {
        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                Utils.log(TAG, "Attempting to track the clicked notification.");

                // Same per-task client lifecycle as in register: created before the try and shut
                // down in finally.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    // Built the same way as the registration form, but with one field instead of
                    // four.
                    ArrayList<NameValuePair> postalParams = new ArrayList<NameValuePair>();
                    // The whole JSON string goes as one form field.
                    postalParams.add(new BasicNameValuePair("notification_json", notificationJson));

                    // With baseUrl "x" this gives "x/notifications/clickthroughs".
                    HttpPost postRequest = new HttpPost(baseUrl + "/" + NOTIFICATION_TRACK_URL);
                    try {
                        postRequest.setEntity(new UrlEncodedFormEntity(postalParams));
                    }
                    catch (UnsupportedEncodingException e) {
                        Utils.log(TAG, "Exception received while encoding notification tracking params: " + e);
                        e.printStackTrace();
                        return false;
                    }

                    HttpResponse response = null;
                    try {
                        // Blocks until the response status arrives; the body is never read before
                        // shutdown.
                        response = httpClient.execute(postRequest);
                    }
                    catch (ClientProtocolException e) {
                        // Caught before IOException because it is a subclass; both branches return
                        // false without a crash report.
                        Utils.log(TAG, "Exception while executing notification tracking post request: " + e);
                        e.printStackTrace();
                        return false;
                    }
                    catch (IOException e) {
                        Utils.log(TAG, "Exception while executing notification tracking post request: " + e);
                        e.printStackTrace();
                        return false;
                    }

                    // Tracking expects 200, unlike registration, which expects 202.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        Utils.log(TAG, "Response error while tracking notification: " + response.getStatusLine().getStatusCode());
                        return false;
                    }
                    else {
                        Utils.log(TAG, "Successfully tracked notification.");
                    }

                } catch (Exception e) {
                    Utils.log(TAG, "Received an unexpected exception while tracking notification:" + e);
                    e.printStackTrace();
                    Utils.logCrashlytics(e);
                    return false;
                }
                finally {
                    // Shut down whether tracking succeeded, failed or threw.
                    httpClient.getConnectionManager().shutdown();
                }
                // Reached only after a 200 response.
                return true;
            }
        };
        // As in register, the three nulls are never read by doInBackground.
        task.execute(null, null, null);
    }
}
