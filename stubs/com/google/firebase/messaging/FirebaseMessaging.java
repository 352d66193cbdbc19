/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (see FirebaseInstanceId in
 * com.google.firebase.iid): it only keeps the auto-init setting.
 */
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private volatile boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }
}
