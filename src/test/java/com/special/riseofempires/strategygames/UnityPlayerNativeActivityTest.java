package com.special.riseofempires.strategygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class UnityPlayerNativeActivityTest extends AppTest {

    @Test
    public void startShowsUnityViewUnderTheSplash() {
        View unityView = activity.getUnityPlayer().getView();
        assertTrue(unityView.isShown());
        assertSame(unityView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        View splash = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertTrue(splash instanceof ImageView && splash.isShown());
    }

    @Test
    public void copyToPasteboard() {
        assertEquals("success", activity.unity2android("copyToPasteboard", "hello"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backKeyIsReportedToUnity() throws Exception {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(4, received("onKeyDown").get(0).getInt("keyCode"));
    }

    @Test
    public void appQuitFinishesTheActivity() {
        activity.unity2android("AppQuit", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void netStateFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        assertEquals(1, activity.GetNetState());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, activity.GetNetState());
    }

    @Test
    public void registeredNotifyIsPostedAndUnregisterCancelsIt() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        activity.RegisteNotify(7, "troops ready", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);

        new NotifcationReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("troops ready", shadowOf(shadowOf(notifications).getNotification(18)).getContentText().toString());

        activity.UnregisteNotify(7);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
