package com.evvelio.landstarconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.evvelio.landstarhqapi.PermissionModel;
import com.evvelio.services.PermissionService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Launcher. Asks the runtime permissions, keeps the push token under "RandomRegistrationId" (the
 * only key registration reads) and opens PhoneNumberRegistration, which registers an already
 * registered phone again and moves on to the freight bill list.
 */
public class SplashScreen extends AppCompatActivity {

    private static final int PERMISSIONS_REQUEST = 1;
    String preferenceData = "LANDSTARHQ_PREFERENCES";
    SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getSharedPreferences(preferenceData, Context.MODE_PRIVATE);

        if (new PermissionService(this).hasAllPermissions()) {
            keepPushToken();
        } else {
            ActivityCompat.requestPermissions(this, PermissionModel.ALL_PERMISSIONS, PERMISSIONS_REQUEST);
        }
    }

    /**
     * Every screen checks the permissions again and explains a missing one, so registration opens
     * whatever the answer was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            keepPushToken();
        }
    }

    private void keepPushToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                String token = task.isSuccessful() ? task.getResult().getToken() : "NO_TOKEN_OBTAINED";
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("RandomRegistrationId", token);
                editor.apply();

                startActivity(new Intent(SplashScreen.this, PhoneNumberRegistration.class));
                finish();
            }
        });
    }
}
