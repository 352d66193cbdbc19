/*
 * Receives refreshed Firebase Cloud Messaging registration tokens and passes each non-null one to
 * the shared NotificationPushManager, which stores it and forwards it to Unity.
 */
package com.special.riseofempires.strategygames;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getName() + "_log";

    @Override
    public void onNewToken(String token) {
        try {
            // A null token is only logged and dropped, so the token already stored stays
            // unchanged.
            if(token == null){
                Log.d("MyFirebaseMessagingService","MyFirebaseMessagingService is Null");
                return;
            }
            Log.d("MyFirebaseMessagingService", "Refreshed token: " + token);
            NotificationPushManager.getInstance().setFireBaseToken(token);
        } catch (Exception e) {
            Log.e(TAG, "onNewToken error" + e.getMessage());
        }
    }
}
