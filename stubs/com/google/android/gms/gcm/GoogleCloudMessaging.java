/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push service, not rebuilt). Nothing
 * goes over the network.
 *
 * getInstance(context) gives one instance per application (a new Application, as in a new test,
 * gets a new one). register(senderId) returns senderId + ":" + a random UUID made once for that
 * instance, so repeats give the same id. getMessageType(intent) returns the intent's
 * "message_type" extra (the real values are "send_error" and "deleted_messages"), or
 * MESSAGE_TYPE_MESSAGE ("gcm") when it has none; the intent's action is not checked.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final Context appContext;
    private final String instanceId = UUID.randomUUID().toString();

    private GoogleCloudMessaging(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.appContext != app) {
            instance = new GoogleCloudMessaging(app);
        }
        return instance;
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IllegalArgumentException("No senderIds");
        }
        return senderId + ":" + instanceId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
