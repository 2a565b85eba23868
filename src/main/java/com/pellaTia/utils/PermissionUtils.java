/*
 * Checks Android runtime permissions and asks for them when they are missing. On API 23 and later,
 * a permission that is not granted leads either to a rationale dialog whose Yes button makes the
 * request, or straight to the request. Either way false is returned at once, and the user's answer
 * arrives later in the activity's permission-result callback under the given request code. Below
 * API 23, permissions are granted at install, so true is returned.
 */
package com.pellaTia.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

public class PermissionUtils {
    /**
     * Method to check if Application has permission to WRITE_EXTERNAL_STORAGE memory
     *
     * @param context Activity context
     * @return Boolean if the permission is granted.
     */

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;

    /**
     * True only when writing to external storage is already allowed; false means a dialog or
     * request has just started under MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    public static boolean checkPermissionWRITE_EXTERNAL_STORAGE(
            final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The context is cast to Activity, so a non-Activity context throws
                // ClassCastException when the permission is missing on API 23+. The rationale flag
                // is true after the user has declined once without choosing never to be asked
                // again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showDialog("External storage", context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat
                            .requestPermissions(
                                    (Activity) context,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                // False even if the user grants the permission moments later; the blocked action
                // has to be redone from the permission-result callback.
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Always requests with the write-storage code, whatever permission string is passed;
     * checkPermission uses the four-argument overload instead.
     */
    private static void showDialog(final String msg, final Context context,
                                   final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        // Cancelling the dialog makes no request, so the permission stays missing until the next
        // check.
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{permission},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Method to check if Application has permission to access Camera
     *
     * @param context Activity context
     * @return Boolean if the permission is granted.
     */

    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 49374;

    public static boolean checkPermissionCAMERA(final Context context) {
        return checkPermission(context, Manifest.permission.CAMERA, MY_PERMISSIONS_REQUEST_CAMERA, "Camera");
    }

    /**
     * permType is the manifest permission, perm_req_id is the code reported with the result, and
     * preLogMessage is the word shown before " permission is necessary". For example,
     * checkPermissionCAMERA passes "Camera", which gives "Camera permission is necessary" and code
     * 49374.
     */
    public static boolean checkPermission(Context context, String permType, int perm_req_id, String preLogMessage) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permType) != PackageManager.PERMISSION_GRANTED) {
                // This cast to Activity has the same requirement: a non-Activity context fails
                // when the permission is missing on API 23+.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permType)) {
                    showDialog(preLogMessage, context, permType, perm_req_id);
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{permType}, perm_req_id);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same dialog as the three-argument version, but the caller's request code is captured by the
     * listener and passed on to the system request.
     */
    private static void showDialog(final String msg, final Context context, final String permission, int perm_req_id) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The system permission request runs only when the user taps Yes.
                ActivityCompat.requestPermissions((Activity) context,new String[] { permission }, perm_req_id);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

}
