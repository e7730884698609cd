package com.pelmebex.badgermap.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Keeps the app's log in Download/log/logcat.txt under the app's external files, the file that
 * Settings' "Contact support" mails through the FileProvider. A check starts logcat writing into
 * the file when it is not running yet, and starts the file afresh once it grows past MAX_SIZE.
 */
public class Logcat {

    private static final long MAX_SIZE = 1024 * 1024;
    private static Process process;

    public void checkLogFileSize(Context context) {
        if (context == null) {
            return;
        }
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "log");
        File file = new File(directory, "logcat.txt");
        synchronized (Logcat.class) {
            try {
                if (file.length() > MAX_SIZE) {
                    if (process != null) {
                        process.destroy();
                        process = null;
                    }
                    file.delete();
                }
                if (!file.exists()) {
                    directory.mkdirs();
                    file.createNewFile();
                }
                if (process == null) {
                    process = Runtime.getRuntime().exec(new String[]{"logcat", "-f", file.getAbsolutePath()});
                }
            } catch (Exception e) {
                Log.i("@logcat", "checkLogFileSize: " + e);
            }
        }
    }
}
