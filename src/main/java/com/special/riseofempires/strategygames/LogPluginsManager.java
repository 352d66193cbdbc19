/*
 * Keeps one lazily created shared instance that remembers the activity handed to init, next to
 * three fixed string fields.
 */
package com.special.riseofempires.strategygames;

public class LogPluginsManager {

	final String  endpoint = "us-west-1.log.aliyuncs.com";
	final String accessKeyId = "YOUR_ACCESS_KEY_ID";
	final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";

    private UnityPlayerNativeActivity mActivity;
    private static LogPluginsManager instance;

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static LogPluginsManager getInstance() {
        if (instance == null) {
            instance = new LogPluginsManager();
        }
        return instance;
    }

    public void init(UnityPlayerNativeActivity activity) {
        mActivity = activity;
    }
}
