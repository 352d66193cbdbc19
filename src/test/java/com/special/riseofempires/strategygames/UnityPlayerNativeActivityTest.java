/*
 * Exercises the activity's entry points for Unity under Robolectric: commands through
 * unity2android, public methods such as GetNetState, RegisteNotify and GetSysteInfoJson, and the
 * messages the activity reports to Unity, read back with received and await. System services are
 * arranged through Robolectric shadows before each call, such as the active network, scheduled
 * alarms, running tasks and processes. Libraries that only print their calls, such as the
 * AppsFlyer library used here, are checked by capturing standard output with printed.
 */
package com.special.riseofempires.strategygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.provider.Settings;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;

public class UnityPlayerNativeActivityTest extends AppTest {

    @Test
    public void startShowsUnityViewUnderTheSplash() {
        View unityView = activity.getUnityPlayer().getView();
        assertTrue(unityView.isShown());
        // The Unity view is the first child of the content frame, and the splash image lies over
        // it as the second.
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
        // 4 is the value of KeyEvent.KEYCODE_BACK; Unity receives the raw key code.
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
        // Wi-Fi gives 1 and no active network gives -1; other network types are not checked here.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        assertEquals(1, activity.GetNetState());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, activity.GetNetState());
    }

    @Test
    public void registeredNotifyIsPostedAndUnregisterCancelsIt() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The notification is registered with id 7 but is looked up below as 18.
        activity.RegisteNotify(7, "troops ready", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);

        // Android lists the app's own task even when the app is in the background.
        ActivityManager.RunningTaskInfo ownTask = new ActivityManager.RunningTaskInfo();
        ownTask.topActivity = activity.getComponentName();
        ShadowActivityManager activityManager = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setTasks(Collections.singletonList(ownTask));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With only the task list set, the receiver posts nothing; notification 18 appears only
        // after the process is marked cached below.
        new NotifcationReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        assertNull(shadowOf(notifications).getNotification(18));

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        // Marks this very process, by its own pid, as cached, meaning it is in the background.
        background.pid = android.os.Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        activityManager.setProcesses(Collections.singletonList(background));
        new NotifcationReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        assertEquals("troops ready", shadowOf(shadowOf(notifications).getNotification(18)).getContentText().toString());

        activity.UnregisteNotify(7);
        // Unregistering with the id used to register removes the pending alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void hideSplashTakesTheSplashAway() {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("success", activity.unity2android("hideSplash", ""));
        // The children are counted only after posted work has run, and only the Unity view should
        // be left.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void layoutPassSendsTheVisibleFrame() throws Exception {
        UnityPlayer.MESSAGES.clear();
        View unityView = activity.getUnityPlayer().getView();
        // Firing the global layout listeners by hand produces the OnLayout report, whose width and
        // height must match the window's visible display frame.
        unityView.getViewTreeObserver().dispatchOnGlobalLayout();
        android.graphics.Rect frame = new android.graphics.Rect();
        unityView.getWindowVisibleDisplayFrame(frame);
        JSONObject layout = received("OnLayout").get(0);
        assertEquals(frame.width(), layout.getInt("visibleDisplayFrameWidth"));
        assertEquals(frame.height(), layout.getInt("visibleDisplayFrameHeight"));
        // A non-zero width shows that the comparison is not between two empty frames.
        assertTrue(frame.width() > 0);
    }

    @Test
    public void systemInfoHasEveryKey() throws Exception {
        // A fixed Android id makes vUDID predictable: it is the name-based (MD5, version 3) UUID
        // of the id's UTF-8 bytes, and the next call must return the same value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d12ab34ef");
        JSONObject info = new JSONObject(activity.GetSysteInfoJson());
        // Exactly 13 keys are expected, so adding or removing one fails this test.
        assertEquals(13, info.length());
        assertEquals(activity.getPackageName(), info.getString("vPackageName"));
        assertEquals("1.0", info.getString("vClientVersion"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, info.getInt("iScreenWidth"));
        assertEquals(activity.GetNetState(), info.getInt("vNetwork"));
        assertEquals("", info.getString("vGAID"));
        assertEquals(UUID.nameUUIDFromBytes("5f3a9c0d12ab34ef".getBytes("utf8")).toString(), info.getString("vUDID"));
        assertEquals(info.getString("vUDID"), new JSONObject(activity.GetSysteInfoJson()).getString("vUDID"));
    }

    @Test
    public void pushTokenReachesUnity() throws Exception {
        // The token is read with await rather than received, the form these tests use for replies
        // that come later.
        activity.GetFireBaseToKen();
        String token = await("NativeSDKManager", "NativeMessage", "FireBaseToken").getString("token");
        assertFalse(token.isEmpty());

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("refreshed-token");
        // A refreshed token is sent as the second FireBaseToken message; a null token sends
        // nothing, so the count stays at 2.
        assertEquals("refreshed-token", received("FireBaseToken").get(1).getString("token"));
        service.onNewToken(null);
        assertEquals(2, received("FireBaseToken").size());
    }

    @Test
    public void faqSectionReachesHelpshiftWithItsConfig() {
        // Section id 12 and the config's keys reach showFAQSection as a map.
        String printed = printed(() -> activity.ShowFaq("12", "{\"hideContactUs\":true,\"tags\":\"vip\"}"));
        assertTrue(printed, printed.contains("showFAQSection 12 {hideContactUs=true, tags=vip}"));
    }

    @Test
    public void attributionEventsReachAppsFlyer() {
        String printed = printed(() -> {
            // Login, Pay and UpdateEvent map to AppsFlyer's af_login, af_purchase and af_update
            // names; NormalEvent takes its name from eventName, which is then left out of the
            // logged values.
            activity.AppFlyerEvent("Login", "{\"uid\":\"7\"}");
            activity.AppFlyerEvent("Pay", "{\"af_revenue\":4.99}");
            activity.AppFlyerEvent("UpdateEvent", "{\"version\":\"2.1\"}");
            activity.AppFlyerEvent("NormalEvent", "{\"eventName\":\"level_up\",\"level\":3}");
        });
        assertTrue(printed, printed.contains("logEvent af_login {uid=7}"));
        assertTrue(printed, printed.contains("logEvent af_purchase {af_revenue=4.99}"));
        assertTrue(printed, printed.contains("logEvent af_update {version=2.1}"));
        assertTrue(printed, printed.contains("logEvent level_up {level=3}"));
    }

    private static String printed(Runnable action) {
        // The real System.out is restored in finally, so an action that throws cannot leave output
        // captured. Autoflush makes each println reach the buffer at once.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }
}
