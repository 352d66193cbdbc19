/*
 * Stand-in for the AppsFlyer attribution library (an ad-attribution service, not rebuilt here): it
 * only prints the start and each event it is asked to log, with the event's values.
 */
package com.appsflyer;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void start(Context context, String devKey) {
        System.out.println("AppsFlyer start devKey=" + devKey);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        System.out.println("AppsFlyer logEvent " + eventName + " " + new TreeMap<>(eventValues));
    }
}
