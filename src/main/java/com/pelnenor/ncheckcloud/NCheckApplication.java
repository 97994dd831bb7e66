/*
 * Runs before any activity, so each static store gets the application context before its first
 * use.
 */
package com.pelnenor.ncheckcloud;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.LoggerUtil;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import app.mobile.attendance.core.util.Settings;

/**
 * Gives the static stores their context and initialises WorkManager.
 */
public class NCheckApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        LoggerUtil.init(this);
        DeviceSettings.init(this);
        SettingsUtil.init(this);
        // This must come before anything reads the v4 Settings, such as RegistrationInfo.
        Settings.init(this);
        WorkManager.getInstance(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager takes this default Configuration through Configuration.Provider.
        return new Configuration.Builder().build();
    }
}
