/*
 * Checks Android runtime permissions in the groups that PermissionModel defines. The hasAll
 * methods ask the PermissionsManager library whether every permission in one group is granted to
 * the stored Context. The isPermissionResultGrantedFor methods read the two arrays that a
 * permission-request callback receives. They report whether at least one granted entry belongs to
 * the chosen group.
 */
package com.evvelio.services;

import android.content.Context;

import com.anthonycr.grant.PermissionsManager;
import com.evvelio.landstarhqapi.PermissionModel;

public class PermissionService {
    Context context;
    public PermissionService(Context context) {
        this.context = context;
    }

    public boolean hasAllPermissions() {
        String[] permissions = PermissionModel.ALL_PERMISSIONS;

        return hasPermissions(permissions);
    }

    public boolean hasAllLocationPermissions() {
        String[] permissions = PermissionModel.LOCATION_PERMISSIONS;

        return hasPermissions(permissions);
    }

    public boolean hasAllStoragePermissions() {
        String[] permissions = PermissionModel.STORAGE_PERMISSIONS;

        return hasPermissions(permissions);
    }

    public boolean hasAllPhonePermissions() {
        String[] permissions = PermissionModel.PHONE_PERMISSIONS;

        return hasPermissions(permissions);
    }

    //    FOR THE HELPERS
    private boolean hasPermissions(String[] permissions) {
        // Delegates to the library singleton, which gives true only if every listed permission is
        // granted.
        return PermissionsManager.getInstance().hasAllPermissions(context, permissions);
    }

    /**
     * Linear membership test that compares every element without stopping early. It is true if
     * perm equals any entry, so each entry of permReq must be non-null.
     */
    private boolean isPermissionGranted(String[] permReq, String perm) {
        boolean isGranted = false;

        for (String req : permReq) {
            if (req.equals(perm)) {
                isGranted = true;
            }
        }

        return isGranted;
    }

    /**
     * True when any granted entry is a location permission. For example, [denied, granted
     * location] and [granted location, granted other] both give true. Empty results give false.
     * permissions must be index-aligned with grantResults
     * and at least as long.
     */
    public boolean isPermissionResultGrantedForLocation(String[] permissions, int[] grantResults) {
        // Starts false and is only ever OR-ed with true, so one matching granted entry fixes the
        // result.
        boolean isAllGranted = false;
        final String[] LOCATION_PERMISSIONS = PermissionModel.LOCATION_PERMISSIONS;
        int i = 0;
        // i advances on every result, granted or not, to keep permissions[i] paired with the
        // current result.
        for(int result: grantResults) {
            if (result == PermissionModel.PERMISSION_GRANTED) {
                isAllGranted |= isPermissionGranted(LOCATION_PERMISSIONS, permissions[i]);
            }
            i++;
        }

        return isAllGranted;
    }

    /**
     * Same any-granted-entry rule as the location check, using STORAGE_PERMISSIONS.
     */
    public boolean isPermissionResultGrantedForStorage(String[] permissions, int[] grantResults) {
        // Example: permissions [S, X] with results [GRANTED, DENIED], where S is in
        // STORAGE_PERMISSIONS. The first entry sets true and the second is skipped, so the result
        // is true.
        boolean isAllGranted = false;
        final String[] STORAGE_PERMISSIONS = PermissionModel.STORAGE_PERMISSIONS;
        int i = 0;
        for(int result: grantResults) {
            if (result == PermissionModel.PERMISSION_GRANTED) {
                isAllGranted |= isPermissionGranted(STORAGE_PERMISSIONS, permissions[i]);
            }
            i++;
        }

        return isAllGranted;
    }

    /**
     * Same any-granted-entry rule as the location check, using PHONE_PERMISSIONS.
     */
    public boolean isPermissionResultGrantedForPhone(String[] permissions, int[] grantResults) {
        boolean isAllGranted = false;
        final String[] PHONE_PERMISSIONS = PermissionModel.PHONE_PERMISSIONS;
        int i = 0;
        for(int result: grantResults) {
            if (result == PermissionModel.PERMISSION_GRANTED) {
                isAllGranted |= isPermissionGranted(PHONE_PERMISSIONS, permissions[i]);
            }
            i++;
        }

        return isAllGranted;
    }

    public void showError() {

    }
}
