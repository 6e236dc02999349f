/*
 * Wraps Android runtime permission checks for activities and support fragments, and adds a dialog
 * that leads the user to the app's system settings page. Each public check method fixes its
 * permission list and hands it to checkPermissions or checkPermissionsInFragment. Both helpers use
 * isGranted to test every permission and send a request only when at least one is missing. The
 * dialog is independent of the checks and reports the pressed button through
 * CustomPermissionDialogCallback.
 */
package com.tellanor.droid.utils.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.tellanor.droid.R;

/**
 * Runtime permission checks. Each check returns true when the permission is held; otherwise it
 * asks for it with the caller's request code and returns false, and the answer arrives in the
 * caller's onRequestPermissionsResult. The ...InFragment variants ask through the fragment, so
 * the fragment's own onRequestPermissionsResult gets the answer.
 */
public class PermissionManager {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PermissionManager() {
    }

    /**
     * Implemented by callers of showCustomPermissionDialog and may be null there, in which case a
     * button press only dismisses the dialog (and opens settings).
     */
    public interface CustomPermissionDialogCallback {
        /**
         * Runs after the dialog has been dismissed through the negative button.
         */
        void onCancelClick();

        /**
         * Runs after the settings intent was started, or after its failure was logged, so it fires
         * in both cases.
         */
        void onOpenSettingClick();
    }

    public static boolean checkReadPhoneStatePermission(Activity activity, int requestCode) {
        return checkPermissions(activity, requestCode, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Asks for fine and coarse location together; true only when both are held.
     */
    public static boolean checkAccessFineLocationPermission(Activity activity, int requestCode) {
        // If either permission is missing, both are requested in one call, so the arrays in
        // onRequestPermissionsResult hold two entries in this order.
        return checkPermissions(activity, requestCode, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean checkPhoneCallPermission(Activity activity, int requestCode) {
        return checkPermissions(activity, requestCode, Manifest.permission.CALL_PHONE);
    }

    public static boolean checkReadStoragePermission(Activity activity, int requestCode) {
        return checkPermissions(activity, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkWriteStoragePermission(Activity activity, int requestCode) {
        return checkPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The activity is used only to test the grant state; the request goes through the fragment,
     * which must be attached to an activity at that moment.
     */
    public static boolean checkReadPhoneStatePermissionInFragment(Activity activity, Fragment fragment, int requestCode) {
        return checkPermissionsInFragment(activity, fragment, requestCode, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean checkReadStoragePermissionInFragment(Activity activity, Fragment fragment, int requestCode) {
        return checkPermissionsInFragment(activity, fragment, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkWriteStoragePermissionInFragment(Activity activity, Fragment fragment, int requestCode) {
        return checkPermissionsInFragment(activity, fragment, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Tells the user that a permission was refused for good and offers the app's settings page.
     * The callback hears which button was pressed; the settings page is opened here.
     */
    public static AlertDialog showCustomPermissionDialog(final Activity activity, String message, final CustomPermissionDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // Back and outside taps can't close the dialog, so it ends only through a button and one
        // of the callbacks always runs.
        builder.setCancelable(false);
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null)
                    callback.onCancelClick();
            }
        });
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The package URI points at this app's own details screen in system settings.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                // startActivity throws when nothing handles the intent; the error is only printed,
                // and the callback below still runs.
                try {
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (callback != null)
                    callback.onOpenSettingClick();
            }
        });
        // The shown dialog is returned so the caller can dismiss it later, for example when the
        // activity is destroyed.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Stops at the first permission that is not granted and returns true for an empty array. For
     * example, fine granted and coarse denied returns false on the second entry.
     */
    private static boolean isGranted(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * When anything is missing, the whole array is requested, including permissions that are
     * already granted.
     */
    private static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        if (isGranted(activity, permissions)) {
            return true;
        }
        // The request is asynchronous, so false here means the answer is still pending, not that
        // it was refused.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    /**
     * The grant state is the same whether checked through the activity or the fragment, so the
     * activity does the check.
     */
    private static boolean checkPermissionsInFragment(Activity activity, Fragment fragment, int requestCode, String... permissions) {
        if (isGranted(activity, permissions)) {
            return true;
        }
        fragment.requestPermissions(permissions, requestCode);
        return false;
    }
}
