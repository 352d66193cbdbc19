/*
 * Bridges a translation request from Unity to the translation service and sends the outcome back
 * as a JSON string. translate parses the request, reads the language codes and content, and passes
 * them to TranslateUtils with a callback. A parse failure goes to handleErrMessage, and a finished
 * translation goes to handleSuccess. Each of these builds toUnityParam and calls back2unity, which
 * sends it through the activity stored by translate, so translate must run first.
 */
package com.special.riseofempires.strategygames.translate;

import android.util.Log;

import com.special.riseofempires.strategygames.UnityPlayerNativeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTranslate {
    private static final String TAG = MyTranslate.class.getName() + "_log";

    private UnityPlayerNativeActivity _activity;
    /**
     * Holds the parsed request, which is echoed in every reply so Unity can match the reply to its
     * request; it stays null when parsing fails.
     */
    private JSONObject fromUnityParam;
    private JSONObject toUnityParam;


    public void translate(UnityPlayerNativeActivity activity, String params) {
        _activity = activity;
        try {
            this.fromUnityParam = new JSONObject(params);
        } catch (JSONException e) {
            String errMsg = "translate: Wrapping parameters as json failed! " + e.getMessage();
            Log.e(TAG, errMsg);
            handleErrMessage(errMsg);
            return;
        }

        // Missing keys fall back to defaults, so {"content":"hi"} translates "hi" from "auto" to
        // "en".
        String sourceLangCode = fromUnityParam.optString("sourceLangCode", "auto");
        String targetLangCode = fromUnityParam.optString("targetLangCode", "en");
        String content = fromUnityParam.optString("content", "content empty");

        TranslateCallback callback = new TranslateCallback() {
            @Override
            public void onTranslateDone(String result) {
                Log.d(TAG, "onTranslateDone: " + result);
                handleSuccess(result);
            }
        };

        // No reply is sent here; it is sent only when the callback fires.
        new TranslateUtils().translate(activity, sourceLangCode, targetLangCode, content, callback);
    }

    private void handleErrMessage(String errMessage) {
        Log.e(TAG, "handleErrMessage: " + errMessage);

        toUnityParam = new JSONObject();
        try {
            toUnityParam.put("state", "failure");
            toUnityParam.put("fromUnityParam", this.fromUnityParam);
            toUnityParam.put("errMessage", errMessage);
        } catch (JSONException e) {
            Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
        }
        back2unity();
    }

    private void handleSuccess(String result) {
        Log.d(TAG, "handleSuccess: translate result: " + result);

        toUnityParam = new JSONObject();
        try {
            toUnityParam.put("state", "success");
            toUnityParam.put("fromUnityParam", this.fromUnityParam);
            toUnityParam.put("result", result);
        } catch (JSONException e) {
            Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
        }
        back2unity();
    }

    private void back2unity() {
        // When no reply has been built, a userCancel reply is sent instead.
        if (toUnityParam == null) {
            Log.d(TAG, "user cancel");
            toUnityParam = new JSONObject();
            try {
                toUnityParam.put("state", "userCancel");
                toUnityParam.put("fromUnityParam", this.fromUnityParam);
            } catch (JSONException e) {
                Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
            }
        }
        // When parsing failed this is null, so the reply goes to the default object and method.
        if (fromUnityParam != null) {
            String gameObjectName = fromUnityParam.optString("callbackObjectName", "NativeSDKManager");
            String callbackMethodName = fromUnityParam.optString("callbackMethodName", "Message");

            _activity.android2unity(gameObjectName, callbackMethodName, toUnityParam.toString());
        } else {
            _activity.android2unity("NativeSDKManager", "Message", toUnityParam.toString());
        }
    }
}
