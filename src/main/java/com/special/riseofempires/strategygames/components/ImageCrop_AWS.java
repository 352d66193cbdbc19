/*
 * Lets a Unity game get a picture from the album or camera, crop it with the system crop activity,
 * upload the cropped file to an S3 bucket using session credentials, and report the outcome back
 * to Unity as JSON. The constructor parses Unity's JSON request and either opens the named source
 * or shows a chooser, and a permission check may defer that step to onRequestPermissionsResult.
 * Each step starts an activity whose result must be passed to onActivityResult, which chains a
 * pick or capture into startPhotoZoom and a finished crop into uploadImage. The path in
 * fileSaveURL is shared across these calls: the camera writes there first, then GetFileSaveUri
 * replaces it with the crop output that uploadImage sends. Outcomes are reported through
 * handleErrMessage, handleCancelMessage or handleUploadSuccess, each of which sends one JSON
 * message through back2unity.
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

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.special.riseofempires.strategygames.R;
import com.special.riseofempires.strategygames.UnityPlayerNativeActivity;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one request: its hashCode is the permission request code, and its fields
 * carry that request's state between activity results.
 */
public class ImageCrop_AWS {
    private static final String TAG = ImageCrop_AWS.class.getName() + "_log";

    private static final String INTENT_IMAGE_TYPE = "image/*";

    // 不同的请求代码
    private enum RequestCode {
        /**
         * Request codes are these ordinals, so PHOTOGRAPH is 0, SELECT_FROM_ALBUM is 1 and
         * CROP_COMPLETE is 2; reordering the constants changes the codes that onActivityResult
         * compares against.
         */
        PHOTOGRAPH, SELECT_FROM_ALBUM, CROP_COMPLETE
    }

    // 交互错误类型
    private enum ErrType {
        /**
         * GetValue supplies the errType string Unity receives; for example, UPLOAD_TIMEOUT is sent
         * as "UploadTimeout".
         */
        UNKNOWN("Unknown"),

        GET_PERMISSION_FAIL("GetPermissionFail"),
        REQUEST_PERMISSION_FAIL("RequestPermissionFail"),

        OPEN_ALBUM_FAIL("OpenAlbumFail"),
        CROP_IMAGE_FAIL("CropImageFail"),
        UPLOAD_TIMEOUT("UploadTimeout"),
        UPLOAD_FAIL("UploadFail");

        private String _value = "Unknown";
        ErrType(String value) {
            _value = value;
        }
        public String GetValue() {
            return _value;
        }
    }

    /**
     * Both storage permissions are checked together, for the album and the camera alike.
     */
    private static final String [] PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    // 所有的交互信息都保存于 json 中
    // 从 unity 中接收的数据
    private JSONObject fromUnityParam;
    // 发往 unity 的信息
    private JSONObject toUnityParam;

    // 保存截取后头像的url
    private String fileSaveURL;

    // The source asked for, "OpenAlbum" or "OpenCamera"; a permission result opens it.
    private String method;

    // unity 的 Activity
    private UnityPlayerNativeActivity _activity;


    /**
     * The whole request starts from construction. A parse failure reports UNKNOWN while
     * fromUnityParam is still null, so back2unity falls back to its default callback names.
     */
    public ImageCrop_AWS(UnityPlayerNativeActivity activity, String param) {
        _activity = activity;

        //将String转化为 json 数据
        try {
            fromUnityParam = new JSONObject(param);
        } catch (JSONException e) {
            String message = "translate: Wrapping parameters as json failed! " +
                    e.getMessage();
            Log.e(TAG, message);
            handleErrMessage(ErrType.UNKNOWN, message);
            return;
        }

        // A missing or unrecognised "method" value opens the chooser; for example, {"method":""}
        // goes to showSelectDialog.
        switch (fromUnityParam.optString("method")) {
            case "OpenCamera":
                openCamera();
                break;
            case "OpenAlbum":
                openAlbum();
                break;
            default:
                this.showSelectDialog();
        }
    }

    /**
     *  显示选择框
     */
    private void showSelectDialog() {
        // The labels come from Unity with English defaults, so a request without them still shows
        // Select with Album and Camera.
        String selectDialogTitle = fromUnityParam.optString("selectDialogTitle",
                "Select");
        String albumText = fromUnityParam.optString("albumText",
                "Album");
        String cameraText = fromUnityParam.optString("cameraText",
                "Camera");

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(selectDialogTitle);
        // Item order matters, because onClick treats index 0 as the album and any other index as
        // the camera.
        final String[] chooseItem = { albumText, cameraText };

        builder.setItems(chooseItem,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    openAlbum();
                } else {
                    openCamera();
                }
            }
        });
        // The dialog is not cancelable, so it can only end by picking a source, and it offers no
        // path to a cancel message.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * 打开相册
     */
    private void openAlbum() {
        // The source is recorded before the check so that a deferred permission grant reopens this
        // same source.
        method = "OpenAlbum";
        PermissionUtils.Result rst = PermissionUtils.CheckPermission(_activity,
                ImageCrop_AWS.PERMISSIONS, this.hashCode());
        // A REQUESTING result reports nothing and leaves the next step to
        // onRequestPermissionsResult, which matches the same hashCode. Any other non-success
        // result is reported as GET_PERMISSION_FAIL.
        if (rst == PermissionUtils.Result.SUCC) {
            _openAlbum();
        } else if (rst != PermissionUtils.Result.REQUESTING){
            handleErrMessage(ErrType.GET_PERMISSION_FAIL,
                    "Get Permission Failure");
        }
    }

    private void _openAlbum() {
        try {
            Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
            // URI grant flags are added only on N and later; older versions get the plain pick
            // intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                openAlbumIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                openAlbumIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, INTENT_IMAGE_TYPE);
            // The picked image returns through onActivityResult with request code 1.
            _activity.startActivityForResult(openAlbumIntent, RequestCode.SELECT_FROM_ALBUM.ordinal());
        } catch (Exception e) {
            // Any failure to start the picker, such as no app handling ACTION_PICK, becomes
            // OPEN_ALBUM_FAIL.
            handleErrMessage(ErrType.OPEN_ALBUM_FAIL, e.getMessage());
        }
    }


    /**
     * open camera
     */
    private void openCamera() {
        // Permission handling is the same as in openAlbum, with the camera recorded as the source
        // to resume.
        method = "OpenCamera";
        PermissionUtils.Result rst = PermissionUtils.CheckPermission(_activity,
                ImageCrop_AWS.PERMISSIONS, this.hashCode());
        if (rst == PermissionUtils.Result.SUCC) {
            _openCamera();
        } else if (rst != PermissionUtils.Result.REQUESTING){
            handleErrMessage(ErrType.GET_PERMISSION_FAIL,
                    "Get Permission Failure");
        }
    }

    private void _openCamera() {
        try {
            // 保存照片
            fileSaveURL = fromUnityParam.optString("tempSaveURL",
                    Environment.getExternalStorageDirectory() + "/temp.jpg");

            // The camera writes the full photo to fileSaveURL, which onActivityResult later reads
            // as the crop input. The default path is temp.jpg at the external storage root.
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 添加图片保存位置
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileSaveURL)));
            // The photo returns through onActivityResult with request code 0.
            _activity.startActivityForResult(openCameraIntent, RequestCode.PHOTOGRAPH.ordinal());
        } catch (Exception e) {
            // Failures here are reported as UNKNOWN rather than as a camera-specific type.
            handleErrMessage(ErrType.UNKNOWN, e.getMessage());
        }
    }

    /**
     * 交互的 result
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes that match none of the three branches are ignored and send nothing to
        // Unity.
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        // open album
        if (requestCode == RequestCode.SELECT_FROM_ALBUM.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // FileUtils.getFileUri turns the pick result into the Uri handed to the crop
                    // step.
                    startPhotoZoom(FileUtils.getFileUri(_activity, data));
                } else {
                    handleErrMessage(ErrType.OPEN_ALBUM_FAIL, "open Album failure, data is null");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user cancel
                handleCancelMessage();
            } else {
                // unknown error
                handleErrMessage(ErrType.OPEN_ALBUM_FAIL, "open Album failure");
            }
            return;
        }// open camera
        else if (requestCode == RequestCode.PHOTOGRAPH.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                // This Uri is built before startPhotoZoom runs, so it still names the camera file
                // even though GetFileSaveUri then repoints fileSaveURL at the crop output.
                startPhotoZoom(Uri.fromFile(new File(fileSaveURL)));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user cancel
                handleCancelMessage();
            } else {
                // unknown error
                handleErrMessage(ErrType.UNKNOWN, "open Camera failure");
            }
            return;
        } else if (requestCode == RequestCode.CROP_COMPLETE.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                // By now fileSaveURL names the crop output, which uploadImage checks and sends;
                // any exception it throws becomes UNKNOWN.
                try {
                    // upload to AWS
                    uploadImage();
                } catch (Exception e) {
                    handleErrMessage(ErrType.UNKNOWN, e.getMessage());
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user cancel
                handleCancelMessage();
            } else {
                // unknown error
                handleErrMessage(ErrType.CROP_IMAGE_FAIL, "crop image failure");
            }
            return;
        }
    }

    /**
     * 获取权限后加载相应交互
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only results that carry this instance's hashCode, the code passed to CheckPermission,
        // are handled.
        if (requestCode != this.hashCode()) {
            return;
        }
        // The flow resumes with the source that openAlbum or openCamera recorded, whether Unity's
        // request or the chooser asked for it.
        if (PermissionUtils.onRequestPermissionsResult(permissions, grantResults)) {
            // method was set by openAlbum or openCamera before their permission check, so the
            // grant resumes the source that was asked for.
            switch (method) {
                case "OpenCamera":
                    _openCamera();
                    break;
                case "OpenAlbum":
                    _openAlbum();
                    break;
            }
        } else {
            // A denial ends the request with REQUEST_PERMISSION_FAIL.
            handleErrMessage(ErrType.REQUEST_PERMISSION_FAIL, "Request Permission Failure");
        }
    }

    /**
     * 获取存储文件的 uri, 如果文件不存在则创建文件
     * @return file's Uri
     */
    private Uri GetFileSaveUri() {
        // This overwrites fileSaveURL with the crop output path, the file that uploadImage later
        // sends. By default the path is the external storage root plus the package name and
        // /tempFiles/temp.png.
        fileSaveURL = fromUnityParam.optString("saveURL",
                Environment.getExternalStorageDirectory() + "/" + _activity.getPackageName() + "/tempFiles/temp.png");
        File file = new File(fileSaveURL);
        // An existing file is reused as is; otherwise the parent directories and an empty file are
        // created first.
        if (!file.exists()) {
            File dir = file.getParentFile();
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    String message = "create dir failure: dir: " + dir.toString();
                    handleErrMessage(ErrType.UNKNOWN, message);
                    // A null return has already been reported to Unity, so startPhotoZoom simply
                    // stops.
                    return null;
                }
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                String message = "create file failure: url: " + fileSaveURL + "errMessage: " + e.getMessage();
                handleErrMessage(ErrType.UNKNOWN, message);
                return null;
            }
        }
        return Uri.fromFile(file);
    }

    /**
     * 根据 uri 进行裁剪
     */
    private void startPhotoZoom(Uri uri) {
        // This uses the system crop action string, and the crop result returns through
        // onActivityResult with request code 2.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        cropIntent.setDataAndType(uri, INTENT_IMAGE_TYPE);
        cropIntent.putExtra("crop", "true");

        // The output Uri is fetched after the input Uri is fixed, because GetFileSaveUri replaces
        // fileSaveURL.
        Uri outUri = GetFileSaveUri();
        if (outUri == null) {
            return;
        }
        // 剪切的输出路径
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        // 截取区域长宽的显示
        cropIntent.putExtra("aspectX", fromUnityParam.optDouble("aspectX", 1.0));
        cropIntent.putExtra("aspectY", fromUnityParam.optDouble("aspectY", 1.0));
        // 截取图片的像素大小
        cropIntent.putExtra("outputX", fromUnityParam.optInt("outputX", 256));
        cropIntent.putExtra("outputY", fromUnityParam.optInt("outputY", 256));
        // 是否返回数据
        cropIntent.putExtra("return-data", false);
        // no face detection
        cropIntent.putExtra("noFaceDetection", false);

        // PNG output matches the .png default save path. With return-data false, the image is
        // expected in the EXTRA_OUTPUT file rather than in the result intent.
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

        try {
            _activity.startActivityForResult(cropIntent, RequestCode.CROP_COMPLETE.ordinal());
        } catch (Exception e) {
            e.printStackTrace();
            String message = "start Activity failure"
                    + "errMessage: " + e.getMessage();
            handleErrMessage(ErrType.UNKNOWN, message);
        }
    }


    /**
     * onProgressChanged checks this for null, which is the case when the dialog failed to build or
     * has already been closed.
     */
    private HorizontalProgressBarWithNumber uploadProgressBar;
    private AlertDialog uploadDialog;

    @SuppressLint("StaticFieldLeak")
    private void uploadImage() {
        // This reads fileSaveURL as set by GetFileSaveUri; a missing crop output ends the request
        // with UPLOAD_FAIL before any network setup.
        if (!new File(fileSaveURL).exists()) {
            handleErrMessage(ErrType.UPLOAD_FAIL, "uploadImage => file not exists! url:" + fileSaveURL);
            return;
        }

        String bucketName, fileName;
        try {
            // Any missing ossInfo key throws JSONException and ends the request as UNKNOWN before
            // the progress dialog appears.
            JSONObject ossInfo = fromUnityParam.getJSONObject("ossInfo");
            bucketName = ossInfo.getString("bucketName");
            fileName = ossInfo.getString("fileName");
            Log.d(TAG, "uploadImage: bucketName=" + bucketName
                    + ", fileName=" + fileName);
        } catch (JSONException e) {
            handleErrMessage(ErrType.UNKNOWN, e.getMessage());
            return;
        }

        String endPoint, AccessKeyId, AccessKeySecret, SecurityToken;
        try {
            JSONObject ossInfo = fromUnityParam.getJSONObject("ossInfo");

            endPoint = ossInfo.getString("endpoint");
            AccessKeyId = ossInfo.getString("AccessKeyId");
            AccessKeySecret = ossInfo.getString("AccessKeySecret");
            SecurityToken = ossInfo.getString("SecurityToken");
            Log.d(TAG, "uploadImage: endpoint=" + endPoint
                    + ", AccessKeyId=" + AccessKeyId);
        } catch (JSONException e) {
            handleErrMessage(ErrType.UNKNOWN, e.getMessage());
            return;
        }

        final BasicSessionCredentials credentials = new BasicSessionCredentials(AccessKeyId,
                AccessKeySecret, SecurityToken);

        // The endpoint value from Unity is passed as the region name.
        AmazonS3Client s3Client = new AmazonS3Client(credentials, Region.getRegion(endPoint));

        // TransferUtility's uploads need the SDK's network-loss handler to exist first.
        TransferNetworkLossHandler.getInstance(_activity.getApplicationContext());
        final TransferUtility transferUtility = TransferUtility.builder()
                .context(_activity)
                .s3Client(s3Client)
                .build();

        // 15 秒超时
        final Timer timeoutChecker = new Timer();

        // 构建 UploadInfo 进度条界面
        initUploadInfoView();

        // initUploadInfoView has already run at this point, so uploadProgressBar exists by the
        // time progress callbacks arrive.
        final TransferObserver observer = transferUtility.upload(bucketName, fileName, new File(fileSaveURL));
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.e(TAG, "--onStateChanged---state--" + state);
                // COMPLETED first cancels the timer so the pending timeout task does not also
                // report, then closes the dialog and reports success.
                if (TransferState.COMPLETED == state) {
                    try {
                        timeoutChecker.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    closeUploadInfoView();

                    handleUploadSuccess();
                } else if (TransferState.FAILED == state) {
                    // FAIL do nothing
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                try {
                    // Multiplying before dividing keeps the percentage: 51200 of 204800 bytes
                    // gives 5120000 / 204800 = 25, whereas dividing first would give 0. A zero
                    // bytesTotal throws ArithmeticException, which the catch absorbs, leaving the
                    // bar unchanged.
                    int progress = (int) ((bytesCurrent * 100) / bytesTotal);
                    Log.d(TAG, "uploadImage =>  upload progress: currentSize: " + bytesCurrent
                            + " totalSize: " + bytesTotal + "progress: " + progress);
                    if (uploadProgressBar != null)
                        uploadProgressBar.setProgress(progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // An error stops the timer, closes the dialog and reports UPLOAD_FAIL with the
                // exception message, or with an empty message when ex is null.
                try {
                    timeoutChecker.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                closeUploadInfoView();

                String message = ex != null ? ex.getMessage() : "";
                handleErrMessage(ErrType.UPLOAD_FAIL, "uploadImage => upload failure "
                        + message);
            }
        });

        // 开启函数超时检测
        timeoutChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                // This fires once after 15000 ms unless COMPLETED or onError cancelled the timer
                // first. It cancels both the timer and the transfer before reporting
                // UPLOAD_TIMEOUT.
                try {
                    timeoutChecker.cancel();
                    transferUtility.cancel(observer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                closeUploadInfoView();

                handleErrMessage(ErrType.UPLOAD_TIMEOUT,
                        "uploadImage => upload failure, timeout");
            }
        }, 15000);
    }

    /**
     * A failure to build the dialog is only logged, so the upload continues without a progress
     * view and uploadProgressBar may stay null.
     */
    private void initUploadInfoView() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setIcon(R.drawable.app_icon);
            builder.setTitle("uploading");

            // The inflated root is cast to LinearLayout, so the layout's root must be one;
            // otherwise the cast throws and the catch below absorbs it.
            LinearLayout view = (LinearLayout) _activity
                    .getLayoutInflater()
                    .inflate(R.layout.upload_info_view, null);
            builder.setView(view);

            // 初始化变量 uploadProgressBar
            uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
            builder.setCancelable(false);
            uploadDialog = builder.create();
            uploadDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * If no dialog exists, dismiss throws, the catch swallows it and both fields keep their
     * values. Otherwise, clearing uploadProgressBar stops later progress callbacks from touching
     * the closed view.
     */
    private void closeUploadInfoView() {
        try {
            uploadDialog.dismiss();
            uploadDialog = null;
            uploadProgressBar = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This sends state "failure" with the echoed request, errType and errMessage. A fresh object
     * is built each time, so no keys from an earlier message carry over.
     */
    private void handleErrMessage(ErrType errType, String errMessage) {
        Log.e(TAG, "handleErrMessage: " + errMessage);
        toUnityParam = new JSONObject();
        try {
            toUnityParam.put("state", "failure");
            toUnityParam.put("fromUnityParam", fromUnityParam);
            toUnityParam.put("errType", errType.GetValue());
            toUnityParam.put("errMessage", errMessage);
        } catch (JSONException ex) {
            Log.e(TAG, "finish: wrap json failure!" + ex.getMessage());
        }
        back2unity();
    }
    /**
     * This sends state "userCancel" with the original request echoed back.
     */
    private void handleCancelMessage() {
        Log.d(TAG, "user cancel");
        toUnityParam = new JSONObject();
        try {
            toUnityParam.put("state", "userCancel");
            toUnityParam.put("fromUnityParam", fromUnityParam);
        } catch (JSONException ex) {
            Log.e(TAG, "finish: wrap json failure!" + ex.getMessage());
        }
        back2unity();
    }
    /**
     * A success message carries only the state and the echoed request; the uploaded path is logged
     * but not sent.
     */
    private void handleUploadSuccess() {
        Log.d(TAG, "handleUploadSuccess: upload success, url=" + fileSaveURL);
        toUnityParam = new JSONObject();
        try {
            toUnityParam.put("state", "success");
            toUnityParam.put("fromUnityParam", fromUnityParam);
        } catch (JSONException ex) {
            Log.e(TAG, "finish: wrap json failure!" + ex.getMessage());
        }
        back2unity();
    }

    /**
     * The message is routed to the Unity object and method named in the request, with
     * NativeSDKManager and Message as the defaults.
     */
    private void back2unity() {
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

        if (fromUnityParam != null) {
            _activity.android2unity(
                    fromUnityParam.optString("callbackObjectName", "NativeSDKManager"),
                    fromUnityParam.optString("callbackMethodName", "Message"),
                    toUnityParam.toString()
            );
        } else {
            // fromUnityParam is null only when the constructor's parse failed, so fixed callback
            // names are used here.
            _activity.android2unity(
                    "NativeSDKManager",
                    "Message",
                    toUnityParam.toString()
            );
        }
    }
}
