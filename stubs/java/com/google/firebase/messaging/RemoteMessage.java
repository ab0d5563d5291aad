// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging; see FirebaseMessagingService):
// built from a Bundle: "from" is the sender, "NotificationBody" the notification body, other keys the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        String body = bundle.getString("NotificationBody");
        notification = body == null ? null : new Notification(body);
        for (String key : bundle.keySet()) {
            // Only these two keys are skipped; the real getData also drops keys such as
            // "collapse_key" and those prefixed "google." or "gcm.".
            if (key.equals("from") || key.equals("NotificationBody")) continue;
            Object value = bundle.get(key);
            if (value != null) data.put(key, value.toString());
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
