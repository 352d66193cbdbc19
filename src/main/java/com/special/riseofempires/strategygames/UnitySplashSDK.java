package com.special.riseofempires.strategygames;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Process-wide holder of the splash shown over Unity's view from the start until Unity asks to
 * hide it.
 */
public class UnitySplashSDK {
    private static UnitySplashSDK instance;
    private UnityPlayerNativeActivity mActivity;
    private ImageView mSplash;

    public static UnitySplashSDK getInstance() {
        if (instance == null) {
            instance = new UnitySplashSDK();
        }
        return instance;
    }

    public void onCreate(UnityPlayerNativeActivity activity) {
        mActivity = activity;
        mSplash = new ImageView(activity);
        mSplash.setImageResource(R.drawable.app_icon);
        mSplash.setScaleType(ImageView.ScaleType.CENTER);
        mSplash.setBackgroundColor(Color.WHITE);
        activity.addContentView(mSplash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * May be called from any thread; the splash is removed on the UI thread.
     */
    public void onHideSplash() {
        final ImageView splash = mSplash;
        mSplash = null;
        if (splash == null) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            if (splash.getParent() != null) {
                ((ViewGroup) splash.getParent()).removeView(splash);
            }
        });
    }
}
