package com.evvelio.landstarconnect;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.evvelio.landstarhqapi.APIHandler;
import com.evvelio.services.CreateLogService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

/**
 * Started when the freight bill list is torn down with "sendApplicationStatus" set. Sends the
 * application status messages (the lines kept in the application status log, then the closing
 * of the application) to /applicationStatus on a worker thread, clears the flag and stops.
 */
public class SendApplicationStatusService extends Service {

    SharedPreferences mPreferences;
    String prefData = "LANDSTARHQ_PREFERENCES";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mPreferences = getSharedPreferences(prefData, MODE_PRIVATE);
        Log.i("SendApplicationStatus", "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        if (!mPreferences.getBoolean("sendApplicationStatus", false)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final String phoneNumber = mPreferences.getString("PhoneNumber", "");
        final String deviceID = mPreferences.getString("DeviceID", "");
        final String statusMessages = getStatusMessages().toString();

        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject result = new APIHandler(SendApplicationStatusService.this).sendApplicationStatus(phoneNumber, deviceID, statusMessages);
                    Log.i("SendApplicationStatus", "Result: " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("sendApplicationStatus", false);
                editor.commit();

                stopSelf(startId);
            }
        }).start();

        return START_NOT_STICKY;
    }

    /**
     * The lines of the application status log, when one was written, followed by a line for the
     * application being closed, in the log's "[date]-text" form.
     */
    private JSONArray getStatusMessages() {
        JSONArray messages = new JSONArray();

        File statusLog = new File(new CreateLogService(this).logPath, "applicationStatusLogs.txt");
        if (statusLog.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(statusLog));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.equals("")) {
                        messages.put(line);
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        messages.put("[" + new Date() + "]-Application closed. Version: " + version);

        return messages;
    }
}
