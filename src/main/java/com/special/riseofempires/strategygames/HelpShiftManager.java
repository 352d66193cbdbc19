package com.special.riseofempires.strategygames;

import com.helpshift.Core;
import com.helpshift.support.Support;

/**
 * Process-wide holder of the Helpshift support desk. init must run before showFaq.
 */
public class HelpShiftManager {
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
        Support.showFAQSection(mActivity, sectionId, AppsFlyerManager.toValues(param));
    }
}
