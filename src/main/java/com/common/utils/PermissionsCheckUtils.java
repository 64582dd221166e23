/*
 * Reports whether a permission request was fully granted: true only when the results array is
 * non-empty and no entry equals PERMISSION_DENIED.
 */
package com.common.utils;

import android.content.pm.PackageManager;

public class PermissionsCheckUtils {

    public static boolean hasAllPermissionsGranted(int[] grantResults) {
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        }
        // An empty results array counts as not granted.
        return false;
    }
}
