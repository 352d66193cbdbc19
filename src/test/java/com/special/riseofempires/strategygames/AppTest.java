package com.special.riseofempires.strategygames;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the activity as Android does, and reads what Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected UnityPlayerNativeActivity activity;

    @Before
    public void start() {
        UnityPlayer.MESSAGES.clear();
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    /** The messages sent to gameObject.method whose "type" is type, oldest first. */
    protected static List<JSONObject> received(String gameObject, String method, String type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        synchronized (UnityPlayer.MESSAGES) {
            for (String[] message : UnityPlayer.MESSAGES) {
                if (message[0].equals(gameObject) && message[1].equals(method) && message[2].startsWith("{")) {
                    JSONObject json = new JSONObject(message[2]);
                    if (type.equals(json.optString("type", json.optString("state")))) {
                        found.add(json);
                    }
                }
            }
        }
        return found;
    }

    protected static List<JSONObject> received(String type) throws JSONException {
        return received("NativeSDKManager", "NativeMessage", type);
    }

    /** Runs the main looper until a message of type reaches gameObject.method, for up to 20 s. */
    protected static JSONObject await(String gameObject, String method, String type) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<JSONObject> found = received(gameObject, method, type);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Unity got no " + type + " message at " + gameObject + "." + method);
    }
}
