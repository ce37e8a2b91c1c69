/*
 * Stand-in for the Grant library's PermissionsManager (com.anthonycr.grant), which no package
 * registry serves. A small replacement written from the app's callers: only getInstance() and
 * hasAllPermissions(Context, String[]) are used, and both are real checks against the
 * permissions the system has granted.
 */
package com.anthonycr.grant;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsManager {

    private static PermissionsManager mInstance = null;

    public static PermissionsManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionsManager();
        }
        return mInstance;
    }

    private PermissionsManager() {
    }

    /**
     * True when every permission in the array is granted to the app; false for a null context.
     */
    public synchronized boolean hasAllPermissions(Context context, String[] permissions) {
        if (context == null) {
            return false;
        }
        boolean hasAllPermissions = true;
        for (String perm : permissions) {
            hasAllPermissions &= ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
        }
        return hasAllPermissions;
    }
}
