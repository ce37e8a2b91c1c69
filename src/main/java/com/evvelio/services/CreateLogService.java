package com.evvelio.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Writes timestamped lines to text files in a "Evvelio HQ" folder on external storage. Pick the
 * file with geofenceLogs, pingLogs or applicationStatusLogs before calling writeToLogFile.
 */
public class CreateLogService {

    // contains the file directory in the user's phone
    public File logPath = new File(Environment.getExternalStorageDirectory() + "/Evvelio HQ");

    // creates a log file writer
    public static BufferedWriter out;

    /**
     * if true then the log will be created. if false then the log will not be made
     * notes:
     *   you can put this boolean as a user preference
     */
    Boolean isCreateLog = false;

    /**
     * if true all logs in the directory will be deleted.
     */
    Boolean isDeleteLogs = true;

    /**
     * basically this is there so that we can decide whether we want to show or not show the logs.
     */
    Boolean shouldCreateLogs = false;

    /**
     * This is null until a selector runs. shouldCreateLogs only becomes true together with a file
     * name, so writeToLogFile never reaches the File constructor with a null name.
     */
    String fileName;
    Context context;

    // PUBLIC METHODS
    public CreateLogService() {
    }

    public CreateLogService(Context context) {
        this.context = context;
    };

    /**
     * creates the log directory if it does not exist else will use the existing evvelio hq folder
     */
    public void createLogFile() {
        if(!logPath.exists()) {
            Log.i("Create Log", "Creating Log.txt");
            // creates the Evvelio HQ directory
            logPath.mkdirs();
        } else {
          Log.i("Create Log", "Log.txt is already exist");
        }
    }

    /**
     * this is where the logs file name is declare.
     * (Mutator)
     * @return CreateLogService
     */
    public CreateLogService geofenceLogs() {
        fileName = "geofenceLogs.txt";
        shouldCreateLogs = false;
        return this;
    }

    /**
     * Only pings.txt turns shouldCreateLogs on. Writing also needs isCreateLog, which is false by
     * default.
     */
    public CreateLogService pingLogs() {
        fileName = "pings.txt";
        shouldCreateLogs = true;
        return this;
    }

    public CreateLogService applicationStatusLogs() {
        fileName = "applicationStatusLogs.txt";
        shouldCreateLogs = false;
        return this;
    }

    /**
     * Write to a log file wherever this method is called. this method can take any string (data format);
     *
     * note:
     *      writeToLogFile is only making a linear logs from top(old logs) to bottom(latest logs).
     * @param data any string can be input in this method
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void writeToLogFile(String data) {
        // Both flags must be true. With the field defaults no file is ever written.
        if(isCreateLog && shouldCreateLogs) {
            Date currentTime = new Date();
            // The folder is checked or recreated on every write, so writes after deleteAllLogs
            // still find it.
            createLogFile();
            // only writes when the log directory is writable
            if(logPath.canWrite()) {
                try {
                    File file = new File(logPath, fileName);
                    // The true argument appends, keeping older lines at the top. Each call opens
                    // and closes its own writer, and the static out only holds the most recent
                    // one.
                    FileWriter fileWriter = new FileWriter(file, true);
                    out = new BufferedWriter(fileWriter);
                    // writes the data to the log when this condition is run
                    out.write("[" + currentTime + "]-" + data + "\n");
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("CreateFile", "IO Exception");
                }
            }
        }
    }

    /**
     * its kinda deleting all of the Log files in CreateLogService. you can put this function in Application.class.
     * this function will erased all of the files in the directory
     */
    public void deleteAllLogs() {
        if(isDeleteLogs) {
            if (logPath.exists()) {
                // deleted all files in the folder
                String[] files = logPath.list();
                // Only direct children are removed. A subfolder that still has contents fails to
                // delete and stays.
                for (int i = 0; i < files.length; i++) {
                    File currentFile = new File(logPath, files[i]);
                    currentFile.delete();
                }
                // The folder itself is removed only once it is empty.
                File file = new File(String.valueOf(logPath));
                file.delete();
            }
        }
    }
}
