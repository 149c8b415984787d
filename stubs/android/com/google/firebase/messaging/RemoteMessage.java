// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data map and the notification body of a push.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    /** A push as delivered; body null means a data-only push (no notification). */
    public RemoteMessage(Map<String, String> data, String body) {
        mData = data != null ? data : new HashMap<>();
        mNotification = body != null ? new Notification(body) : null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
