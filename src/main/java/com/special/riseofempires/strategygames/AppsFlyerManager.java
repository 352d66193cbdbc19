package com.special.riseofempires.strategygames;

import android.util.Log;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of AppsFlyer attribution. init must run before any event. Each event's param
 * is a JSON object from Unity whose values go with the event.
 */
public class AppsFlyerManager {
    private static final String TAG = AppsFlyerManager.class.getName() + "_log";
    private static AppsFlyerManager instance;
    private UnityPlayerNativeActivity mActivity;

    public static AppsFlyerManager getInstance() {
        if (instance == null) {
            instance = new AppsFlyerManager();
        }
        return instance;
    }

    public void init(UnityPlayerNativeActivity activity) {
        mActivity = activity;
        AppsFlyerLib.getInstance().start(activity, activity.getString(R.string.appsflyer_dev_key));
    }

    public void LoginEvent(String param) {
        logEvent(AFInAppEventType.LOGIN, toValues(param));
    }

    public void PayEvent(String param) {
        logEvent(AFInAppEventType.PURCHASE, toValues(param));
    }

    public void UpdateEvent(String param) {
        logEvent(AFInAppEventType.UPDATE, toValues(param));
    }

    /**
     * The event is logged under param's "eventName"; its other values go with it.
     */
    public void NormalEvent(String param) {
        Map<String, Object> values = toValues(param);
        Object eventName = values.remove("eventName");
        if (eventName == null) {
            Log.e(TAG, "NormalEvent: no eventName in " + param);
            return;
        }
        logEvent(eventName.toString(), values);
    }

    private void logEvent(String eventName, Map<String, Object> values) {
        AppsFlyerLib.getInstance().logEvent(mActivity.getApplicationContext(), eventName, values);
    }

    /**
     * The values of the JSON object param; none when param is not JSON.
     */
    static Map<String, Object> toValues(String param) {
        Map<String, Object> values = new HashMap<>();
        try {
            JSONObject json = new JSONObject(param);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key));
            }
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "param is not json: " + param);
        }
        return values;
    }
}
