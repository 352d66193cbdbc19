/*
 * Checks the langTranslate command against a local translation service. Before any test runs,
 * startService binds TranslateService to a free port (port 0) and points the translate.endpoint
 * property at it; stopService removes both afterwards. A valid request answers "success" at once,
 * and the translation arrives later at the named callback, echoing the request under
 * fromUnityParam. A body that is not JSON produces exactly one failure message to
 * NativeSDKManager.Message.
 */
package com.special.riseofempires.strategygames;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import localserver.TranslateService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MyTranslateTest extends AppTest {
    private static HttpServer service;

    @BeforeClass
    public static void startService() throws Exception {
        service = TranslateService.start(0);
        System.setProperty("translate.endpoint",
                "http://127.0.0.1:" + service.getAddress().getPort() + "/translate_a/single");
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
        System.clearProperty("translate.endpoint");
    }

    @Test
    public void englishComesBackInSpanishAtTheCallback() throws Exception {
        String request = "{\"sourceLangCode\":\"en\",\"targetLangCode\":\"es\",\"content\":\"The house is big.\","
                + "\"callbackObjectName\":\"Chat\",\"callbackMethodName\":\"OnTranslate\"}";
        assertEquals("success", activity.unity2android("langTranslate", request));
        JSONObject reply = await("Chat", "OnTranslate", "success");
        assertEquals("La casa es grande.", reply.getString("result"));
        assertEquals("The house is big.", reply.getJSONObject("fromUnityParam").getString("content"));
    }

    @Test
    public void requestThatIsNotJsonFails() throws Exception {
        activity.unity2android("langTranslate", "hello");
        assertEquals(1, received("NativeSDKManager", "Message", "failure").size());
    }
}
