/*
 * Helpers for runtime permissions. CheckPermission requests any missing permission and reports
 * whether the caller must wait, and onRequestPermissionsResult checks the grant array later
 * delivered to the activity.
 */
package com.special.riseofempires.strategygames.components;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

public final class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getName() + "_log";

    public enum Result {
        SUCC, FAIL, REQUESTING
    }

    /**
     * Returns SUCC when every permission is granted, or REQUESTING after starting a request whose
     * answer comes back through the activity with requestCode.
     */
    public static Result CheckPermission(Activity activity, String[] permissions, int requestCode) {
        // Below Android 6.0, permissions are granted at install, so SUCC is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasAllPermissions = true;
            try {
                for (String s : permissions) {
                    if (activity.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                        hasAllPermissions = false;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            if (hasAllPermissions) {
                return Result.SUCC;
            } else {
                // The whole array is requested again, including permissions already granted.
                activity.requestPermissions(permissions, requestCode);
                return Result.REQUESTING;
            }
        } else {
            return Result.SUCC;
        }
    }

    /**
     * 判断grantResults数组里的权限是否全部已授予
     *
     * @param grantResults
     * @return
     */
    public static boolean onRequestPermissionsResult(String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, from an interrupted request, yields false.
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // True only when the array is non-empty and every entry is granted.
        return grantResults.length > 0;
    }
}
