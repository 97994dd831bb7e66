package com.pelnenor.ncheckcloud.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnenor.ncheckcloud.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Logs to logcat, and also to a file in the app's external files folder while logging is enabled.
 */
public class LoggerUtil {

    private static final String LOG_FILE = "ncheck.log";
    private static Context context;
    private static volatile boolean loggingEnabled;

    public static void init(Context context) {
        LoggerUtil.context = context.getApplicationContext();
    }

    public static void setLoggingStatus(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        writeToFile(tag, msg);
    }

    public static void log(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        writeToFile(tag, msg + "\n" + Log.getStackTraceString(throwable));
    }

    // Appends one time-stamped line while the settings switch is on and storage may be written;
    // a write failure is only reported to logcat
    private static synchronized void writeToFile(String tag, String msg) {
        if (!loggingEnabled || context == null || !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.enable_logging_key), false)) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), LOG_FILE), true)) {
            writer.write(DateUtil.YMDHMSS_FORMAT.format(new Date()) + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w("LoggerUtil", "Writing the log file failed: " + e);
        }
    }
}
