/*
 * Stand-in for the Helpshift support library's Support (a remote support desk that can't be had
 * here): it only prints the FAQ section it was asked to show, with its config.
 */
package com.helpshift.support;

import android.app.Activity;

import java.util.Map;
import java.util.TreeMap;

public final class Support {
    public static void showFAQSection(Activity activity, String sectionPublishId, Map<String, Object> config) {
        System.out.println("Helpshift showFAQSection " + sectionPublishId + " " + new TreeMap<>(config));
    }
}
