/*
 * Stand-in for Firebase Cloud Messaging's service: the real one gets its tokens from Google's
 * servers, which can't be reached here. Android calls onNewToken with each new token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
