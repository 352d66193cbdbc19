/*
 * Lets Unity pick or shoot a photo, crop it with the system crop activity, and upload the cropped
 * PNG to an OSS bucket, then report the outcome back to Unity as JSON. The constructor parses
 * Unity's JSON request and either opens the album or camera directly or asks the user to choose.
 * Once storage permission is granted, the chosen source runs, and its result reaches
 * onActivityResult, which starts cropping; the crop result then starts the upload. The host
 * activity has to forward its activity and permission results here. Each path ends in exactly one
 * success, cancel or failure message sent through back2unity.
 */
package com.special.riseofempires.strategygames.components;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.special.riseofempires.strategygames.R;
import com.special.riseofempires.strategygames.UnityPlayerNativeActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCrop {
    private static final String TAG = ImageCrop.class.getName() + "_log";
    /**
     * Ordinals are the request codes sent with startActivityForResult: PHOTOGRAPH 0,
     * SELECT_FROM_ALBUM 1, CROP_COMPLETE 2; onActivityResult compares against the same ordinals,
     * so reordering the constants changes the codes on both sides together.
     */
    private enum RequestCode {
        PHOTOGRAPH,
        SELECT_FROM_ALBUM,
        CROP_COMPLETE
    }

    private static final String INTENT_IMAGE_TYPE = "image/*";
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Host activity, used to launch intents and dialogs and to send the final JSON reply to Unity.
     */
    private UnityPlayerNativeActivity _activity;
    /**
     * Stays null only when the constructor's JSON parse fails; back2unity then falls back to
     * default callback names.
     */
    private JSONObject fromUnityParam;
    private JSONObject toUnityParam;
    /**
     * Shared path whose meaning changes over the flow: first the camera capture target, then, once
     * GetFileSaveUri runs, the crop output that uploadImage sends.
     */
    private String fileSaveURL;
    // The source asked for, "OpenAlbum" or "OpenCamera"; a permission result opens it.
    private String method;
    /**
     * The dialog and the bar exist only while an upload is running; closeUploadInfoView clears
     * both, so the progress callback checks the bar for null.
     */
    private AlertDialog uploadDialog;
    private HorizontalProgressBarWithNumber uploadProgressBar;

    public ImageCrop(UnityPlayerNativeActivity _activity, String param) {
        this._activity = _activity;
        try {
            fromUnityParam = new JSONObject(param);
        } catch (JSONException e) {
            String errMessage = "translate: Wrapping parameters as json failed! " + e.getMessage();
            Log.e(TAG, errMessage);
            handleErrMessage(errMessage);
            return;
        }

        // optString returns an empty string when "method" is missing, so an absent or unknown
        // method falls to the chooser dialog.
        switch (fromUnityParam.optString("method")) {
            case "OpenAlbum":
                openAlbum();
                break;
            case "OpenCamera":
                openCamera();
                break;
            default:
                showSelectDialog();
                break;
        }
    }

    // 打开相册/打开相机选择框
    private void showSelectDialog() {
        // Each label falls back to its English default when Unity leaves it out.
        String selectDialogTitle = fromUnityParam.optString("selectDialogTitle", "Select");
        String albumText = fromUnityParam.optString("albumText", "Album");
        String cameraText = fromUnityParam.optString("cameraText", "Camera");
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(selectDialogTitle);
        final String[] chooseItem = new String[]{albumText, cameraText};
        //    设置一个下拉的列表选择项
        builder.setItems(chooseItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the album item; any other index opens the camera.
                if (which == 0) {
                    openAlbum();
                } else {
                    openCamera();
                }
            }
        });
        // Not cancelable, so the dialog can only be closed by picking a source; no cancel reply is
        // sent from here.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void openAlbum(){
        method = "OpenAlbum";
        // The request code is this instance's hashCode, which onRequestPermissionsResult uses to
        // pick out its own result. SUCC opens the album now, REQUESTING waits for that callback,
        // and any other result is reported as a failure.
        PermissionUtils.Result ret = PermissionUtils.CheckPermission(
                _activity, PERMISSIONS, hashCode());
        if (ret == PermissionUtils.Result.SUCC) {
            _openAlbum();
        } else if (ret != PermissionUtils.Result.REQUESTING) {
            handleErrMessage("Get Permission Failure");
        }
    }

    private void _openAlbum() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 内容提供者
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, INTENT_IMAGE_TYPE);
            // A failure to launch, such as no app handling ACTION_PICK, is caught below and sent
            // to Unity as an error.
            _activity.startActivityForResult(intent, RequestCode.SELECT_FROM_ALBUM.ordinal());
        } catch (Exception e) {
            handleErrMessage(e.getMessage());
        }
    }

    private void openCamera(){
        method = "OpenCamera";
        // Same three-way handling as openAlbum, with "OpenCamera" recorded so a later grant opens
        // the camera.
        PermissionUtils.Result ret = PermissionUtils.CheckPermission(
                _activity, PERMISSIONS, hashCode());
        if (ret == PermissionUtils.Result.SUCC) {
            _openCamera();
        } else if (ret != PermissionUtils.Result.REQUESTING) {
            handleErrMessage("Get Permission Failure");
        }
    }

    private void _openCamera() {
        try {
            String defaultTempSaveURL = Environment.getExternalStorageDirectory() + "/temp.jpg";
            // The capture path is stored in fileSaveURL because the camera result carries no image
            // data; onActivityResult reads the photo back from this path.
            fileSaveURL = fromUnityParam.optString("tempSaveURL", defaultTempSaveURL);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileSaveURL)));
            _activity.startActivityForResult(intent, RequestCode.PHOTOGRAPH.ordinal());
        } catch (Exception e) {
            handleErrMessage(e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Request codes other than these three ordinals are ignored, so results meant for other
        // parts of the activity pass through untouched.
        if (requestCode == RequestCode.SELECT_FROM_ALBUM.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // FileUtils.getFileUri turns the picked item into a Uri that the crop intent
                    // can read.
                    startPhotoZoom(FileUtils.getFileUri(_activity, data));
                }else{
                    handleErrMessage("open Album failure, data is null");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handleCancelMessage();
            } else {
                handleErrMessage("open Album failure");
            }
        } else if (requestCode == RequestCode.PHOTOGRAPH.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                // The Uri is built from fileSaveURL before startPhotoZoom calls GetFileSaveUri,
                // which replaces fileSaveURL with the crop output path.
                startPhotoZoom(Uri.fromFile(new File(fileSaveURL)));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handleCancelMessage();
            } else {
                handleErrMessage("open Camera failure");
            }
        } else if (requestCode == RequestCode.CROP_COMPLETE.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                try{
                    // Any exception thrown while starting the upload is turned into a failure
                    // reply instead of reaching the activity.
                    uploadImage();
                } catch (Exception e) {
                    handleErrMessage(e.getMessage());
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handleCancelMessage();
            } else {
                handleErrMessage("crop image failure");
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results whose code is not this instance's hashCode belong to other requests and are
        // skipped.
        if( requestCode != hashCode()){
            return ;
        }

        if (PermissionUtils.onRequestPermissionsResult(permissions, grantResults)) {
            // do real operate: open the source that openAlbum or openCamera recorded
            switch (method) {
                case "OpenAlbum":
                    _openAlbum();
                    break;
                case "OpenCamera":
                    _openCamera();
                    break;
            }
        } else {
            handleErrMessage("Request Permission Failure");
        }
    }

    // 获取裁剪完毕的文件存储路径
    private Uri GetFileSaveUri() {
        // Unity may override this default with "saveURL"; the result also becomes fileSaveURL, the
        // file uploadImage later sends.
        String defaultSaveURL = Environment.getExternalStorageDirectory() + "/" + _activity.getPackageName() + "/tempFiles/temp.png";
        fileSaveURL = fromUnityParam.optString("saveURL", defaultSaveURL);

        final File file = new File(fileSaveURL);
        // An existing file is reused as is; a missing one gets its parent directories and an empty
        // file. Either failure sends an error reply and returns null.
        if (!file.exists()) {
            File dir = file.getParentFile();
            if (!dir.exists() && dir.mkdirs() == false) {
                handleErrMessage("create dir failure: dir: " + dir.toString());
                return null;
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                handleErrMessage("create file failure: url: " + fileSaveURL
                        + "errMessage: " + e.getMessage());
                return null;
            }
        }
        return Uri.fromFile(file);
    }

    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 内容提供者
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Read and write grants are added only on N and later, where the data Uri points into a
        // content provider.
        intent.setDataAndType(uri, INTENT_IMAGE_TYPE);
        intent.putExtra("crop", "true");

        // create file
        Uri outputUri = GetFileSaveUri();
        // A null Uri means GetFileSaveUri has already sent the error reply, so the crop is not
        // started.
        if (outputUri == null) {
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        // param
        intent.putExtra("aspectX", fromUnityParam.optDouble("aspectX", 1d));
        intent.putExtra("aspectY", fromUnityParam.optDouble("aspectY", 1d));
        intent.putExtra("outputX", fromUnityParam.optInt("outputX", 256));
        intent.putExtra("outputY", fromUnityParam.optInt("outputY", 256));

        // With return-data false, the crop result is taken from the EXTRA_OUTPUT file instead of a
        // Bitmap in the result intent, and the upload reads that file.
        intent.putExtra("return-data", false);  // 是否返回bitmap对象
        intent.putExtra("noFaceDetection", false);    // 是否禁用人脸识别
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

        // 开始启动裁剪Activity
        _activity.startActivityForResult(intent, RequestCode.CROP_COMPLETE.ordinal());
    }

    /**
     * Builds an OSS client from STS credentials in "ossInfo". All four fields are required: any
     * missing one sends a failure reply and returns null, so callers need not report again.
     */
    private OSS initAliyunOss() {
        String endpoint, AccessKeyId, AccessKeySecret, SecurityToken;
        try {
            JSONObject ossInfo = fromUnityParam.getJSONObject("ossInfo");
            endpoint = ossInfo.getString("endpoint");
            AccessKeyId = ossInfo.getString("AccessKeyId");
            AccessKeySecret = ossInfo.getString("AccessKeySecret");
            SecurityToken = ossInfo.getString("SecurityToken");
            Log.d(TAG, "initAliyunOssClient: endpoint=" + endpoint
                    + ", AccessKeyId=" + AccessKeyId);
        } catch (JSONException e) {
            handleErrMessage(e.getMessage());
            return null;
        }

        OSSStsTokenCredentialProvider credential = new OSSStsTokenCredentialProvider(AccessKeyId, AccessKeySecret, SecurityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // Connection and socket timeouts match the 15 s limit uploadImage places on the whole
        // upload.
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        OSS oss = new OSSClient(_activity.getApplicationContext(), endpoint, credential, conf);
        OSSLog.enableLog(); //输出本地日志

        return oss;
    }

    @SuppressLint("StaticFieldLeak")
    private void uploadImage() {
        // fileSaveURL now holds the crop output written by the crop activity.
        File file = new File(fileSaveURL);
        if(!file.exists()) {
            handleErrMessage("uploadImage => file not exists! url:" + fileSaveURL);
            return;
        }
        OSS oss = initAliyunOss();
        // initAliyunOss has already replied on failure, so this path only logs.
        if(oss == null) {
            Log.e(TAG, "uploadImage => oss is empty!");
            return;
        }

        String bucketName, fileName, callbackURL;
        try {
            JSONObject ossInfo = fromUnityParam.getJSONObject("ossInfo");
            bucketName = ossInfo.getString("bucketName");
            fileName = ossInfo.getString("fileName");
            // optString yields an empty string when callbackURL is missing, which the check below
            // treats as no callback.
            callbackURL = ossInfo.optString("callbackURL");
            Log.d(TAG, "uploadImage: bucketName=" + bucketName + ", fileName=" + fileName);
        } catch (JSONException e) {
            handleErrMessage(e.getMessage());
            return;
        }
        PutObjectRequest put = new PutObjectRequest(bucketName, fileName, fileSaveURL);
        // 设置CRC64校验
        put.setCRC64(OSSRequest.CRC64Config.YES);
        // 设置回调
        if (callbackURL != null && !callbackURL.isEmpty()) {
            // The anonymous HashMap subclass fills its entries in an instance initializer; the
            // callback body is the literal string shown.
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", callbackURL);
                    put("callbackBody", "filename=${object}");
                }
            });
        }
        // 初始化上传进度view
        initUploadInfoView();
        // 设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                try {
                    // Integer percentage, e.g. 512 of 2048 bytes gives 512*100/2048 = 25. The
                    // multiply comes before the divide, so small fractions do not round to zero.
                    int percents = (int) (currentSize * 100 / totalSize);
                    Log.d(TAG, "uploadImage =>  upload progress: currentSize: " + currentSize + " totalSize: " + totalSize
                            + "progress: " + percents);
                    if (uploadProgressBar != null) {
                        uploadProgressBar.setProgress(percents);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 异步上传
        Timer timer = new Timer();
        OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                try{
                    // Stopping the timer first keeps the timeout from sending a second reply after
                    // success.
                    timer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeUploadInfoView();
                handleUploadSuccess();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Only the timeout cancels the task, and it has already replied to Unity.
                if (clientException != null && clientException.isCanceledException()) {
                    return;
                }
                try {
                    timer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeUploadInfoView();
                String clientMessage = "";
                String serviceMessage = "";
                if (clientException != null) {
                    clientMessage = clientException.toString();
                }
                if (serviceException != null) {
                    serviceMessage = serviceException.toString();
                }
                // A service error takes precedence over a client error in the message sent to
                // Unity.
                String errMsg = (serviceException != null) ? serviceMessage : clientMessage;
                handleErrMessage("uploadImage => upload failure " + errMsg);
            }
        });
        // 超时后取消任务
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    timer.cancel();
                    task.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeUploadInfoView();
                handleErrMessage("uploadImage => upload failure, timeout");
            }
        }, 15 * 1000);
    }

    /**
     * Shows a non-cancelable progress dialog from upload_info_view; any failure is only printed,
     * so the upload still runs without visible progress.
     */
    private void initUploadInfoView() {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setIcon(R.drawable.app_icon);
            builder.setTitle("uploading");
            LinearLayout view = (LinearLayout) _activity.getLayoutInflater().inflate(R.layout.upload_info_view, null);
            builder.setView(view);
            // The layout must contain uploadProgressBar; the progress callback writes to this
            // view.
            uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
            builder.setCancelable(false);
            uploadDialog = builder.create();
            uploadDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling this with no dialog showing throws inside the try and is only printed, so it is
     * harmless to call from every upload exit path.
     */
    private void closeUploadInfoView() {
        try{
            uploadDialog.dismiss();
            uploadDialog = null;
            uploadProgressBar = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleErrMessage(String errMessage) {
        Log.e(TAG, "handleErrMessage: " +errMessage);
        // Each reply builds a fresh object, so no fields from an earlier reply carry over. The
        // original request is echoed back so Unity can match the reply to its call.
        toUnityParam = new JSONObject();
        try {
            toUnityParam.put("state", "failure");
            toUnityParam.put("fromUnityParam", fromUnityParam);
            toUnityParam.put("errMessage", errMessage);
        } catch (JSONException e) {
            Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
        }

        back2unity();
    }

    /**
     * Sends state "userCancel" with the echoed request and no error text.
     */
    private void handleCancelMessage() {
        Log.d(TAG, "user cancel");
        toUnityParam = new JSONObject();
        try {
            toUnityParam.put("state", "userCancel");
            toUnityParam.put("fromUnityParam", fromUnityParam);
        } catch (JSONException e) {
            Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
        }
        back2unity();
    }

    // 上传完成
    private void handleUploadSuccess() {
        Log.d(TAG, "handleUploadSuccess: upload success, url=" + fileSaveURL);
        toUnityParam = new JSONObject();
        try {
            toUnityParam.put("state", "success");
            toUnityParam.put("fromUnityParam", fromUnityParam);
        } catch (JSONException e) {
            Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
        }

        back2unity();
    }

    private void back2unity() {
        // Covers a call with no reply built yet by sending a "userCancel" state.
        if (toUnityParam == null) {
            Log.d(TAG, "user cancel");
            toUnityParam = new JSONObject();
            try {
                toUnityParam.put("state", "userCancel");
                toUnityParam.put("fromUnityParam", fromUnityParam);
            } catch (JSONException e) {
                Log.e(TAG, "finish: wrap json failure!" + e.getMessage());
            }
        }

        // When the request never parsed, the reply goes to the default "NativeSDKManager" object
        // and "Message" method; otherwise Unity may name its own receiver in the request.
        if (fromUnityParam != null) {
            _activity.android2unity(
                    fromUnityParam.optString("callbackObjectName", "NativeSDKManager"),
                    fromUnityParam.optString("callbackMethodName", "Message"),
                    toUnityParam.toString());
        } else {
            _activity.android2unity("NativeSDKManager", "Message", toUnityParam.toString());
        }
    }
}
