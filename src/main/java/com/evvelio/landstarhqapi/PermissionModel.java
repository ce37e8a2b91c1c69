package com.evvelio.landstarhqapi;

import android.Manifest;
import android.content.pm.PackageManager;

/**
 * The runtime permission groups the app asks for and checks. ALL_PERMISSIONS is the union of the
 * location, storage and phone groups.
 */
public class PermissionModel {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] PHONE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] ALL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
}
