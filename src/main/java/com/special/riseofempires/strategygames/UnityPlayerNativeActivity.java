/*
 * Bridges the Unity game and Android: onCreate starts several singleton SDK managers, then the
 * public methods here are called by name from Unity and answer back with JSON strings sent through
 * UnityPlayer.UnitySendMessage. Most generic requests enter through unity2android, which
 * dispatches on a type string and returns "success", "failure" or, for the synchronous DNS
 * lookups, a JSON result. Outbound messages go through android2unity or SetUnity to the
 * "NativeSDKManager" object's "NativeMessage" method, each JSON carrying a "type" field. Activity
 * and permission results are forwarded to the image crop helper, when one exists, and to
 * GooglePlayManager.
 */
package com.special.riseofempires.strategygames;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.special.riseofempires.strategygames.components.DNSUtil;
import com.special.riseofempires.strategygames.components.DNSUtilAsync;
import com.special.riseofempires.strategygames.components.ImageCrop_AWS;
import com.special.riseofempires.strategygames.components.MyInputDialog;
import com.special.riseofempires.strategygames.translate.MyTranslate;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import org.minidns.dnsserverlookup.android21.AndroidUsingLinkProperties;

public class UnityPlayerNativeActivity extends UnityPlayerActivity
{
    // 自定义枚举类型，供内部Unity消息使用
    public enum MessageType
    {
        GooglePay,          // GooglePlay支付
        GoogleQuery,        // GoogleQuery结果
        GoogleLogin,        // GooglePlay登录
        FireBaseToken,      // FireBaseToken请求
        LogReport,          // 日志报告
    };

    private final static String TAG = UnityPlayerNativeActivity.class.getName() + "_log";

    /**
     * Replaced by a new instance on every "editHeadPhoto" request and null until the first one, so
     * the result forwarding below checks it for null before use.
     */
    private ImageCrop_AWS _imageCrop;

    /*---------------------------------------Override methods---------------------------------------*
     |                         Lifecycle management for NativeActivity.                             |
     ---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.w("Unity", "UnityPlayerNativeActivity has been deprecated, please update your AndroidManifest " +
                "to use UnityPlayerActivity instead");
        // InitOnLayoutListener reads mUnityPlayer, so it is called only after the base onCreate
        // has run.
        super.onCreate(savedInstanceState);
        InitOnLayoutListener();

        //设定刘海屏模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above the window is kept out of the display cutout area; the
            // attributes are changed on the returned object and then applied with setAttributes.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);
        }

        //初始化SDK
        initSdk();

        //初始化SplashSDK
        UnitySplashSDK.getInstance().onCreate(this);

        // 初始化minidns的DNS服务器查找
        AndroidUsingLinkProperties.setup(getApplicationContext());
    }

    /// <summary>
    /// 初始化SDK
    /// </summary>
    void initSdk()
    {
        //初始化LogPlugin
        LogPluginsManager.getInstance().init(this);

        //初始化推送
        NotificationPushManager.getInstance().init(this);

        //初始化帮助
        HelpShiftManager.getInstance().init(this);

        //初始化谷歌登录
        GooglePlayManager.getInstance().init(this);

        //AppFlyer初始化
        AppsFlyerManager.getInstance().init(this);

        //初始化系统相关所有内容，耗时超过1秒时上报日志
        long st = System.currentTimeMillis();
        SystemInfoManager.getInstance().init(this);
        long et = System.currentTimeMillis();
        // Example: st = 5000 and et = 6200 gives 1200 > 1000, so a LogReport reaches Unity; a
        // duration of exactly 1000 ms sends nothing.
        if ((et - st) > 1000)
            sendUnityLog("SystemInfoManager get info, too long-----------------------------");
    }

    @Override
    protected void onResume() {
        // The base resume runs first, then GooglePlayManager gets its resume callback.
        super.onResume();

        //谷歌支付resume的时候拉起回调
        GooglePlayManager.getInstance().onResume();
    }

    /// <summary>
    /// 查询出facebook所要的KeyHash
    /// </summary>
    private void facebookHashKey(){
        // Reads this package's signing certificates and shows each one's SHA digest,
        // Base64-encoded, in its own dialog; if the package or the digest algorithm is not found,
        // nothing is shown.
        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.special.riseofempires.strategygames", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                new AlertDialog.Builder(this).setTitle("hash key").setMessage(hashKey).setPositiveButton("OK",null).show();
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
    }

    // 提供getUnityPlayer方法返回UnityPlayer自身
    public UnityPlayer getUnityPlayer()
    {
        return mUnityPlayer;
    }

    /** 【Unity-Android交互】
     * Unity调用Android代码，成功返回"success"，异常返回"failure"
     */
    public String unity2android(String type, final String paramStr) {

        // Unknown types fall through every branch and still return "success"; a null type throws
        // at type.equals, which the catch below turns into "failure".
        Log.d(TAG, "unity2android: type=" + type + ", paramStr=" + paramStr);

        try {
            if (type.equals("hideSplash")) {
                // 隐藏Splash
                UnitySplashSDK.getInstance().onHideSplash();
            } else if (type.equals("editHeadPhoto")) {
                // 换头像
                _imageCrop = new ImageCrop_AWS(this, paramStr);
            } else if (type.equals("copyToPasteboard")) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // paramStr is placed on the clipboard as plain text; the first argument is only
                // the clip's label.
                cmb.setPrimaryClip(ClipData.newPlainText("Napoleon",paramStr));
            } else if (type.equals("langTranslate")) {
                // 翻译
                MyTranslate translate = new MyTranslate();
                translate.translate(this, paramStr);
            } else if (type.equals("UIMyNativeInput")) {
                // 输入
                final UnityPlayerNativeActivity activity = this;
                // The dialog is created on the UI thread, so this method returns "success" before
                // the dialog has appeared.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyInputDialog.unity2android(activity, paramStr);
                    }
                });
            }
            else if (type.equals("lookupDns_A")) {
                // Returns a JSON string such as {"code":0,"result":...} instead of "success"; the
                // lookup runs on the calling thread and blocks it until resolution ends.
                return DNSUtil.queryDNS_A(paramStr);
            } else if (type.equals("lookupDns_TXT")) {
                return DNSUtil.queryDNS_TXT(paramStr);
            } else if (type.equals("DNSUtilAsync")) {
                // Returns "success" at once; the lookup results arrive later in a separate Unity
                // message of type "DNSUtilAsync".
                new DNSUtilAsync().queryDns(this, paramStr);
            }
            else if(type.equals("AppQuit"))
            {
                finish();
                // The process is killed right after finish, so the "success" return below is never
                // reached for this type.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return "success";
        }
        catch (Exception e) {
            // Any exception thrown by a branch, such as a failing clipboard service or helper
            // constructor, ends here and Unity receives "failure".
            Log.e(TAG, e.toString());
            return "failure";
        }
    } //unity2android

    /** 【Unity-Android交互】
     * Android通过Unity原生接口调用Unity代码
     * [注] callGameObjectName 和 callMethodName为null时使用默认值"NativeSDKManager"和"NativeMessage"，param为null时不发送
     */
    public void android2unity(String callGameObjectName, String callMethodName, String param) {
        Log.d(TAG, "android2unity: callGameObjectName = " + callGameObjectName + ", callMethodName = " + callMethodName + ", param = \n" + param);
        // A null param sends nothing at all; null object or method names fall back to the
        // defaults, so android2unity(null, null, "x") reaches NativeSDKManager.NativeMessage with
        // "x".
        if(null != param) {
            if (callGameObjectName == null) {
                callGameObjectName = "NativeSDKManager";
            }
            if (callMethodName == null) {
                callMethodName = "NativeMessage";
            }
            UnityPlayer.UnitySendMessage(callGameObjectName, callMethodName, param);
        }
    } //android2unity()
    /**
     * Shorthand for the default target; with a null strToken nothing is sent.
     */
    public void android2unity(String strToken) {
        android2unity("NativeSDKManager", "NativeMessage", strToken);
    }

    //2 key 事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回键的处理逻辑
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unity receives {"type":"onKeyDown","keyCode":4}; if building the JSON fails,
            // whatever fields were already added are still sent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "onKeyDown");
                jsonObject.put("keyCode", keyCode);
            } catch (JSONException e) {
                Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
            }
            android2unity(jsonObject.toString());
        }
        // Called for every key, including back, so the default back handling still runs after
        // Unity has been told.
        return super.onKeyDown(keyCode, event);
    }

    //3 activity 事件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GooglePlayManager", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both handlers with no requestCode check here; each receiver must
        // ignore codes that are not its own.
        if (_imageCrop != null) {
            _imageCrop.onActivityResult(requestCode, resultCode, data);
        }

        GooglePlayManager.getInstance().signActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (_imageCrop != null) {
            _imageCrop.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /*----------------------------单独为unity写的Googleplay相关内容-------------------------------*/
    public void GoogleLogin()
    {
        GooglePlayManager.getInstance().goolgLogin();
    }
    public void Pay(String payId, String payType, int payNum)
    {
        // payId must be a decimal integer string: "12" passes as 12, while "abc" throws
        // NumberFormatException to the caller, as nothing here catches it.
        GooglePlayManager.getInstance().googlePay(Integer.parseInt(payId), payType, payNum);
    }
    public void QueryPay(String payType)
    {
        GooglePlayManager.getInstance().googleQuery(payType);
    }

    /*----------------------------单独为unity写的AppFlyer相关内容-------------------------------*/
    public void DoRestart() {
    }
    public void AppFlyerEvent(String eventType, String param) {
        // Matching is case-sensitive; any other eventType is ignored, and a null one throws
        // NullPointerException.
        if(eventType.equals("Login"))
        {
            AppsFlyerManager.getInstance().LoginEvent(param);
        }
        else if (eventType.equals("Pay"))
        {
            AppsFlyerManager.getInstance().PayEvent(param);
        }
        else if (eventType.equals("UpdateEvent"))
        {
            AppsFlyerManager.getInstance().UpdateEvent(param);
        }
        else if (eventType.equals("NormalEvent"))
        {
            AppsFlyerManager.getInstance().NormalEvent(param);
        }
    }

    /*----------------------------单独为unity写的SystemInfo相关内容-------------------------------*/
    public String GetSysteInfoJson() {
        return SystemInfoManager.getInstance().getJson();
    }
    public int GetNetState() {
        return SystemInfoManager.getInstance().getNetWorkInfo();
    }

    /*----------------------------单独为unity写的HelpShift相关内容-------------------------------*/
    public void ShowFaq(String sectionId, String param) {
        HelpShiftManager.getInstance().showFaq(sectionId, param);
    }

    /*----------------------------单独为unity写的NotificationPush相关内容-------------------------------*/
    public void GetFireBaseToKen(){
        NotificationPushManager.getInstance().RequestToKey();
    }
    public void RegisteNotify(int notifyId, String content, int delayTime){
        NotificationPushManager.getInstance().registeNotify(notifyId, content, delayTime);
    }
    public void UnregisteNotify(int unregNotifyId){
        NotificationPushManager.getInstance().unregisteNotify(unregNotifyId);
    }

    /*----------------------------单独为unity写的发送消息到unity-------------------------------*/
    public void SetUnity(String val){
        // Unlike android2unity, this sends unconditionally and always to the fixed
        // NativeSDKManager.NativeMessage target.
        UnityPlayer.UnitySendMessage ("NativeSDKManager", "NativeMessage", val);
    }

    /*----------------------------发送日志到unity-------------------------------*/
    public void sendUnityLog(String message) {
        // Produces {"type":"LogReport","message":...}; a JSON error is only printed and the
        // message is dropped.
        JSONObject json = GetJsonByType(MessageType.LogReport);
        try {
            json.put("message", message);
            SetUnity(json.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void SendPlugLog(String s, String e) {
    }

    /*----------------------------工具方法-------------------------------*/
    /**
     * 获取一个默认类型为指定类型的Json对象
     */
    public JSONObject GetJsonByType(MessageType messageType)
    {
        JSONObject json = new JSONObject();
        try {
            // The enum's name becomes the type: MessageType.GoogleLogin yields
            // {"type":"GoogleLogin"}.
            json.put("type", messageType.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /*----------------------------Layout监听，向unity发送可见区域大小-------------------------------*/
    protected void InitOnLayoutListener() {
        // Fires on every global layout pass of the Unity view, for instance when the soft keyboard
        // shows or hides, sending Unity the width and height of the window's visible frame each
        // time.
        mUnityPlayer.getView().getViewTreeObserver().addOnGlobalLayoutListener(() -> runOnUiThread(() -> {
            JSONObject json = new JSONObject();
            try {
                Rect rect = new Rect();
                mUnityPlayer.getView().getWindowVisibleDisplayFrame(rect);
                json.put("type", "OnLayout");
                json.put("visibleDisplayFrameWidth", rect.width());
                json.put("visibleDisplayFrameHeight", rect.height());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            android2unity(json.toString());
        }));
    }
}
