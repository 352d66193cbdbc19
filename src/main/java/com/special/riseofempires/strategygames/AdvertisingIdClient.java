package com.special.riseofempires.strategygames;

import android.content.Context;

/**
 * Reads the Google advertising id through Google Play services. Blocking: call it off the main
 * thread. Throws when Play services are missing or the id can't be read.
 */
public class AdvertisingIdClient {
    public static String getGoogleAdId(Context context) throws Exception {
        return com.google.android.gms.ads.identifier.AdvertisingIdClient
                .getAdvertisingIdInfo(context).getId();
    }
}
