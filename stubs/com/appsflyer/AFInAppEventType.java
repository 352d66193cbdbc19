/*
 * Stand-in for the AppsFlyer library's event names (see AppsFlyerLib in this folder).
 */
package com.appsflyer;

public class AFInAppEventType {
    public static final String LOGIN = "af_login";
    public static final String PURCHASE = "af_purchase";
    public static final String UPDATE = "af_update";
}
