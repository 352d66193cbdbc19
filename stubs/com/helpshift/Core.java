/*
 * Stand-in for the Helpshift support library's Core (a remote support desk that can't be had
 * here): it only prints what it was asked to install.
 */
package com.helpshift;

import android.app.Application;

public final class Core {
    public static void install(Application application, String apiKey, String domain, String appId) {
        System.out.println("Helpshift install apiKey=" + apiKey + " domain=" + domain + " appId=" + appId);
    }
}
