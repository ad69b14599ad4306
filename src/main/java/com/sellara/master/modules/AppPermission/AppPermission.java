/*
 * Thin wrappers for checking and requesting a set of runtime permissions. A request's outcome
 * arrives in the activity's onRequestPermissionsResult with the given request code.
 */
package com.sellara.master.modules.AppPermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class AppPermission {

    /**
     * True only when every permission is granted.
     */
    public static boolean checkPermission(Activity activity, String[] permissions) {
        // Stops at the first missing permission. An empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
