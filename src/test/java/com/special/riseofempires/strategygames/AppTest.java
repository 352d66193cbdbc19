/*
 * Base for the Robolectric tests. Before each test it clears the recorded Unity messages and
 * builds the activity through its full start-up, so each test sees only the messages it causes.
 * received filters the recorded messages by target and type. await drives the main looper until
 * such a message shows up, which covers replies sent later or from other threads. useLocalResolver
 * lets the DNS tests route lookups through a local server.
 */
package com.special.riseofempires.strategygames;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.minidns.hla.ResolverApi;
import org.minidns.iterative.ReliableDnsClient;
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
        // Cleared before setup, so the log holds this test's start-up messages and nothing from
        // earlier tests.
        UnityPlayer.MESSAGES.clear();
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    /**
     * Points the device's DNS at the resolver on 127.0.0.1:53 and keeps minidns to it: no
     * iterative fallback to the root servers, no hard-coded public servers.
     */
    protected static void useLocalResolver(Context context) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        // Gives the shadowed ConnectivityManager these link properties, so code reading the active
        // network's DNS servers sees only 127.0.0.1.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), linkProperties);
        ReliableDnsClient client = (ReliableDnsClient) ResolverApi.INSTANCE.getClient();
        client.setMode(ReliableDnsClient.Mode.recursiveOnly);
        client.setUseHardcodedDnsServers(false);
    }

    /** The messages sent to gameObject.method whose "type" is type, oldest first. */
    protected static List<JSONObject> received(String gameObject, String method, String type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        // The shared list is locked while iterating, since messages may be added from other
        // threads.
        synchronized (UnityPlayer.MESSAGES) {
            for (String[] message : UnityPlayer.MESSAGES) {
                // Only payloads that look like JSON objects are parsed; other strings are skipped
                // rather than failing the parse.
                if (message[0].equals(gameObject) && message[1].equals(method) && message[2].startsWith("{")) {
                    JSONObject json = new JSONObject(message[2]);
                    // Matches the "type" field, or "state" when type is absent, so the crop
                    // replies can be found by success, failure or userCancel.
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
        // Each of the 400 rounds advances the looper clock 50 ms and sleeps 50 ms, giving
        // background work about 20 s of real time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<JSONObject> found = received(gameObject, method, type);
            if (!found.isEmpty()) {
                // When several matches have arrived, the newest one is returned.
                return found.get(found.size() - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Unity got no " + type + " message at " + gameObject + "." + method);
    }
}
