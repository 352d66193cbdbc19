/*
 * Collects device and app details and serialises them into one JSON object string. init stores the
 * activity and starts a background lookup of the Google advertising id; it must run before any
 * getter, since they read through the activity. Most getters fill a field on their first call,
 * return that cached value afterwards, and turn null into an empty string. getJson calls the
 * getters one after another, so its first call fills those caches. The advertising id is written
 * by the background thread and reads as empty until that lookup succeeds.
 */
package com.special.riseofempires.strategygames;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SystemInfoManager {

    private static SystemInfoManager instance;
    UnityPlayerNativeActivity activity;
    String countryCode = null;
    String versionName = null;
    String packageName = null;

    String systemModel = null;
    String systemVersion = null;

    /**
     * Zero marks "not read yet" for the screen sizes and memory, so their getters query the system
     * again while the value is still zero.
     */
    int screenWidth = 0;
    int screenHeigth = 0;

    /**
     * Total memory in units of one million bytes, filled by getMemory.
     */
    long memory = 0;

    String macAddress = null;
    String goolgAdvertisingId = null;
    String androidId = null;
    String uDID = null;

    public static SystemInfoManager getInstance() {
        if (instance == null) {
            instance = new SystemInfoManager();
        }

        return instance;
    }

    public void init(UnityPlayerNativeActivity activity) {
        this.activity = activity;
        loadAdvertisingId();
    }

    public String getPackageName() {
        if (packageName == null) {
            packageName = activity.getPackageName();
        }

        return packageName == null ? "" : packageName;
    }

    /**
     * Throws if the package lookup fails; inside getJson that ends the filling of the object
     * early.
     */
    public String getVersionName() throws Exception {
        if (versionName == null) {
            versionName = activity.getPackageManager().
                    getPackageInfo(activity.getPackageName(), 0).versionName;
        }

        return versionName == null ? "" : versionName;
    }

    /**
     * Uses the locale at first call; a later locale change is not picked up because the value is
     * cached.
     */
    public String getCountryCode() {
        if (countryCode == null) {
            countryCode = activity.getApplicationContext()
                    .getResources().getConfiguration().locale
                    .getCountry();
        }

        return countryCode == null ? "" : countryCode;
    }

    public String getSystemVersion() {
        if (systemVersion == null) {
            systemVersion = Build.VERSION.RELEASE;
        }

        return systemVersion == null ? "" : systemVersion;
    }

    public String getSystemModel() {
        if (systemModel == null) {
            systemModel = Build.MODEL;
        }

        return systemModel == null ? "" : systemModel;
    }

    /**
     * Not cached, so each call reflects the current connection: -1 for no active network, 0 for
     * mobile, 1 for Wi-Fi, and -1 for any other network type.
     */
    public int getNetWorkInfo() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return -1;
        }

        int netType = activeNetwork.getType();
        int netState = -1;

        switch (netType) {
            case ConnectivityManager.TYPE_MOBILE:
                netState = 0;
                break;
            case ConnectivityManager.TYPE_WIFI:
                netState = 1;
                break;
        }

        return netState;
    }

    public int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        }

        return screenWidth;
    }

    public int getScreenHeigth() {
        if (screenHeigth == 0) {
            screenHeigth = activity.getResources().getDisplayMetrics().heightPixels;
        }

        return screenHeigth;
    }

    public long getMemory() {
        if (memory == 0) {
            ActivityManager activityManager = (ActivityManager) activity
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Integer division truncates, e.g. 3,987,654,321 bytes gives 3987.
            memory = memoryInfo.totalMem / 1000000;
        }

        return memory;
    }

    /**
     * Always returns 1.
     */
    public int getSystemType() {
        return 1;
    }

    /**
     * When the Wi-Fi service or connection info is missing it returns "" without caching, so the
     * next call tries again; getJson does not include this value.
     */
    public String getMacAddress() {
        if (macAddress == null) {
            Context myContext = activity.getApplicationContext();
            WifiManager wifiMan = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan == null) {
                return "";
            }

            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }

            macAddress = wifiInfo.getMacAddress();
        }

        if (macAddress == null) {
            return "";
        }
        return macAddress;
    }

    public String getAndroidId() {
        if (androidId == null) {
            androidId = Settings.System.getString(
                    activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId == null ? "" : androidId;
    }

    protected final String PREFS_FILE = "gank_device_id.xml";
    protected final String PREFS_DEVICE_ID = "gank_device_id";

    /**
     * The lookup order is cached field, stored preference, hash of the Android ID, hash of the
     * device id, then a random UUID. The chosen value is saved to preferences, so even a random
     * one stays the same across app restarts. The synchronized block keeps concurrent first calls
     * from computing and saving different ids.
     */
    @SuppressLint("MissingPermission")
    public String getUDID() {
        synchronized (this) {
            if (uDID == null) {
                // A private preferences file of this app, so the stored id lasts until the app's
                // data is cleared.
                final SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                final String id = prefs.getString(PREFS_DEVICE_ID, null);

                if (id != null) {
                    // Use the ids previously computed and stored in the prefs file
                    uDID = id;

                } else {

                    final String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // Use the Android ID unless it's broken, in which case fallback on deviceId,
                    // unless it's not available, then fallback on a random number which we store
                    // to a prefs file
                    try {
                        // Every value except null and the compared constant becomes a name-based
                        // UUID, so the same input always yields the same id.
                        if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                            // A name-based UUID is an MD5 hash of the bytes, so the same Android
                            // ID always gives the same UUID string.
                            uDID = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                        } else {
                            final String deviceId = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                            // Falls back to a random UUID only when the device id is null as well.
                            uDID = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString();
                        }
                    } catch (UnsupportedEncodingException e) {
                        // "utf8" is an alias of the UTF-8 charset every Java runtime provides, so
                        // this rethrow is not expected to happen.
                        throw new RuntimeException(e);
                    }

                    // Write the value out to the prefs file
                    prefs.edit().putString(PREFS_DEVICE_ID, uDID).commit();
                }
            }
            if (uDID != null) {
                return uDID;
            }
        }

        return "";
    }

    /**
     * Each call starts a new single-thread executor whose one task writes the result into
     * goolgAdvertisingId.
     */
    void loadAdvertisingId(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the lookup throws, the field keeps its earlier value, and the getter
                    // returns "" while that is still null.
                    goolgAdvertisingId = AdvertisingIdClient.getGoogleAdId(activity.getApplicationContext());
                    Log.e("MainActivity", "adid:  " + goolgAdvertisingId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The worker thread ends once the lookup has run.
        executor.shutdown();
    }

    public String getGoolgAdvertisingId() {
        return goolgAdvertisingId == null ? "" : goolgAdvertisingId;
    }

    /**
     * Keys are filled in this order; the serialised object is returned even when a getter throws.
     */
    public String getJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("vCountry", getCountryCode());
            obj.put("vClientVersion", getVersionName());
            obj.put("vPackageName", getPackageName());
            obj.put("vOS", getSystemType());
            obj.put("vDeviceName", getSystemModel());
            obj.put("vOsVersion", getSystemVersion());
            obj.put("vNetwork", getNetWorkInfo());
            obj.put("iScreenWidth", getScreenWidth());
            obj.put("iScreenHight", getScreenHeigth());
            obj.put("iMemory", getMemory());
            obj.put("vGAID", getGoolgAdvertisingId());
            obj.put("vAndroidID", getAndroidId());
            obj.put("vUDID", getUDID());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj.toString();
    }
}
