/*
 * Schedules local notifications as AlarmManager alarms that fire broadcasts to
 * NotifcationReceiver, and relays the Firebase messaging token to Unity. init must be called with
 * the activity before the other instance methods, since they all reach the system through it.
 * start fetches the alarm service, creates the notification channel on Android O and later, and
 * enables Firebase auto-init. checkStart runs start only while alm is still null, so RequestToKey,
 * registeNotify and unregisteNotify can be called in any order after init. Tokens arrive from
 * checkFirebaseToken's asynchronous lookup or from the messaging service, and both paths go
 * through setFireBaseToken.
 */
package com.special.riseofempires.strategygames;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPushManager {

    private static NotificationPushManager instance;
    private static final String TAG = NotificationPushManager.class.getName() + "_log";
    public static NotificationPushManager getInstance() {
        if (instance == null) {
            instance = new NotificationPushManager();
        }

        return instance;
    }
    UnityPlayerNativeActivity activity;

    public void init(UnityPlayerNativeActivity activity) {
        this.activity = activity;
    }

    /**
     * Register and cancel build intents with this same action and component; PendingIntent
     * matching ignores extras but compares these and the request code, so unregisteNotify finds
     * the alarm that registeNotify set for the same id.
     */
    protected static final String ACTION = "com.android.broadcast.MY_NOTIFY_RECEIVER_ACTION";
    /**
     * Null until start has fetched the service; checkStart treats null as "not started yet".
     */
    private AlarmManager alm = null;
    String fireBaseToKen;

    void start() {
        try{
            alm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String default_notification_channel_name = activity.getResources().getString(R.string.default_notification_channel_name);
                String CHANNEL_ID = activity.getResources().getString(R.string.default_notification_channel_id);

                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, default_notification_channel_name, NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(true);
                channel.enableLights(true);
                manager.createNotificationChannel(channel);
            }
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        }catch (Exception ex){
            String error = ex.getMessage();
            Log.e(TAG, "init error" + error);
            activity.sendUnityLog(error);
        }
    }

    /**
     * Starting first also turns on Firebase auto-init before the token is requested.
     */
    public void RequestToKey(){
        checkStart();
        checkFirebaseToken();
    }

    void checkFirebaseToken() {
        try {
            // The lookup is asynchronous: the token reaches Unity later from onComplete through
            // setFireBaseToken, and a failed task is only logged.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("NotificationPushManager", "getInstanceId failed", task.getException());
                                return;
                            }
                            String token = task.getResult().getToken();
                            setFireBaseToken(token);
                            Log.d("checkFirebaseToken", "token: " + fireBaseToKen);
                        }
                    });
        }catch (Exception ex){
            String error = ex.getMessage();
            Log.e(TAG, "checkFirebaseToken error" + error  );
        }
    }

    /**
     * time is a delay in seconds from now, e.g. time 3600 sets the alarm one hour after this call.
     * id is also the PendingIntent request code, so each id owns one alarm and registering the
     * same id again replaces the earlier alarm.
     */
    protected void registeNotify(int id, String info, int time) {
        try {
            checkStart();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, time);
            Intent intent = new Intent(activity, NotifcationReceiver.class);
            intent.setAction(ACTION);
            Bundle mbundle = new Bundle();
            mbundle.putString("info", info);
            mbundle.putInt("id", id);
            intent.putExtras(mbundle);
            // FLAG_UPDATE_CURRENT swaps the new info and id extras into an existing matching
            // PendingIntent.
            PendingIntent sender = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
            alm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            Log.d("NotificationPushManager", "registeNotify" + "id: " + id + ", time: " + time + ", message: " + info);
        }catch (Exception ex){
            String error = ex.getMessage();
            Log.e(TAG, "registeNotify error" + error);
        }
    }

    /**
     * The intent carries no extras, yet it still matches the registered one, because extras are
     * not part of the comparison.
     */
    protected void unregisteNotify(int id) {
        try {
            checkStart();
            Intent intent = new Intent(activity, NotifcationReceiver.class);
            intent.setAction(ACTION);
            PendingIntent sender = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alm.cancel(sender);
            Log.d("NotificationPushManager", "unregisteNotify" + "id is  " + id);
        }catch (Exception ex){
            String error = ex.getMessage();
            Log.e(TAG, "unregisteNotify error" + error);
        }
    }


    /**
     * Every new token is stored and forwarded to Unity right away.
     */
    public void setFireBaseToken(String token) {
        fireBaseToKen = token;
        SendUnityFireBaseToken();
    }

    public void SendUnityFireBaseToken() {
        // Nothing is sent until a non-empty token is known.
        if(fireBaseToKen == null || fireBaseToKen.length() <= 0){
            return;
        }

        // Adds the token under "token" to the message object the activity builds for the
        // FireBaseToken type, then sends the serialised text to Unity.
        JSONObject obj = activity.GetJsonByType(UnityPlayerNativeActivity.MessageType.FireBaseToken);
        try {
            obj.put("token", fireBaseToKen);
            activity.SetUnity(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void checkStart(){
        if(alm==null){
            start();
        }
    }
}
