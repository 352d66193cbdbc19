package com.special.riseofempires.strategygames;

import android.util.Log;

import com.helpshift.Core;
import com.helpshift.support.Support;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the Helpshift support desk. init must run before showFaq.
 */
public class HelpShiftManager {
    private static final String TAG = HelpShiftManager.class.getName() + "_log";
    private static HelpShiftManager instance;
    private UnityPlayerNativeActivity mActivity;

    public static HelpShiftManager getInstance() {
        if (instance == null) {
            instance = new HelpShiftManager();
        }
        return instance;
    }

    public void init(UnityPlayerNativeActivity activity) {
        mActivity = activity;
        Core.install(activity.getApplication(),
                activity.getString(R.string.helpshift_api_key),
                activity.getString(R.string.helpshift_domain),
                activity.getString(R.string.helpshift_app_id));
    }

    /**
     * Opens the FAQ section sectionId. param is a JSON object from Unity whose values become the
     * section's config; anything that is not JSON gives an empty config.
     */
    public void showFaq(String sectionId, String param) {
        Map<String, Object> config = new HashMap<>();
        try {
            JSONObject json = new JSONObject(param);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, json.get(key));
            }
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "showFaq: param is not json: " + param);
        }
        Support.showFAQSection(mActivity, sectionId, config);
    }
}
