package com.pelnenor.ncheckcloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenor.ncheck_personal.ui.PersonalActivity;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import app.mobile.attendance.core.util.Settings;

/**
 * Routes after the splash screen: registration when the device is not registered, else the main
 * screen of its registration. Each screen is started for a result: RESULT_OK from registration
 * routes again, RESULT_OK from a main screen (re-register) opens the registration.
 */
public class TitleActivity extends Activity {

    private static final int REQUEST_REGISTER = 1;
    private static final int REQUEST_MAIN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route();
    }

    private void route() {
        if (SettingsUtil.isV4Registration(this) && Settings.isDeviceRegistered()) {
            startActivityForResult(new Intent(this, PersonalActivity.class), REQUEST_MAIN);
        } else if (!SettingsUtil.isV4Registration(this) && DeviceSettings.isRegistered()) {
            DataService.initialize(this, AppSettings.getConnectionParameters(this));
            startActivityForResult(new Intent(this, MainActivity.class), REQUEST_MAIN);
        } else {
            startActivityForResult(new Intent(this, RegisterDeviceActivity.class), REQUEST_REGISTER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_REGISTER) {
            route();
        } else {
            startActivityForResult(new Intent(this, RegisterDeviceActivity.class), REQUEST_REGISTER);
        }
    }
}
