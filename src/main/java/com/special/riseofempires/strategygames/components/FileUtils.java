package com.special.riseofempires.strategygames.components;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public final class FileUtils {
    private static final String TAG = FileUtils.class.getName() + "_log";

    /**
     * Uri of the image picked in the album: the file behind a media content uri where the media
     * store names one, else the uri as the album gave it.
     */
    public static Uri getFileUri(Activity activity, Intent data) {
        Uri uri = data.getData();
        if (uri == null || !"content".equals(uri.getScheme())) {
            return uri;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return Uri.fromFile(new File(cursor.getString(0)));
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileUri: " + e);
        }
        return uri;
    }
}
