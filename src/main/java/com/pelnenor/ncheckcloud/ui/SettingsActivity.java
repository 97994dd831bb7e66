/*
 * Provides the settings screen, built from preference headers with one general-preferences
 * fragment, plus static helpers that read and write a multi-face flag in the default shared
 * preferences. onCreate stores whether biometric hardware exists in a static field, which the
 * nested fragment reads to decide whether to drop the authentication-mode preference. The fragment
 * also keeps the capture-quality summary in step with its value. It allows logging to be switched
 * on only when storage write permission is held, and mirrors the switch state into LoggerUtil.
 */
package com.pelnenor.ncheckcloud.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.communication.bo.SettingsKey;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.LoggerUtil;

import java.util.List;

/**
 * Settings activity
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Key for the multi-face flag in the default shared preferences; reading it gives false until
     * setMultiFaceMode has stored a value.
     */
    private static final String IS_MULTIFACE_ENABLED = "MULTI_FACE";

    /**
     * Static so the static nested fragment can read it; it starts as true and is overwritten in
     * onCreate.
     */
    private static boolean isFingerPrintScannerAvailable = true;

    /**
     * Masks out the size bits of screenLayout; xlarge or bigger makes onIsMultiPane request the
     * two-pane header layout.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        // A list preference shows the display entry that matches the stored value, or null when no
        // entry matches, which clears the summary; any other preference shows the raw string.
        // Returning true lets the new value be saved.
        String stringValue = value.toString();
        CharSequence summary = stringValue;

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            summary = index >= 0
                    ? listPreference.getEntries()[index]
                    : null;
        }

        preference.setSummary(summary);

        return true;
    };

    /*
    *  FingerPrint check Scanner
    */
    private boolean fingerPrintHardwareAvailable() {
        // Only the no-hardware result counts as unavailable; hardware with nothing enrolled still
        // counts as available.
        return BiometricManager.from(this).canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    }

    public static boolean isMultifaceEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_MULTIFACE_ENABLED, false);
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is dependent on the
     * type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * commit() writes synchronously; its success result is not checked.
     */
    public static void setMultiFaceMode(Context context, boolean enabled) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferences.putBoolean(IS_MULTIFACE_ENABLED, enabled);
        preferences.commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be launched from the headers; any other class name
        // is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFingerPrintScannerAvailable = fingerPrintHardwareAvailable();
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_general);
            PreferenceScreen mPreferenceScreen = getPreferenceScreen();
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/ListPreference
            // to their values. When their value changes, their
            // summaries are updated to reflect the new value.

            bindPreferenceSummaryToValue(findPreference(getString(R.string.capture_quality_key)));
            // The cast requires the logging key in pref_general to be a SwitchPreference.
            SwitchPreference enableLoggingPreference = (SwitchPreference) findPreference(getString(R.string.enable_logging_key));

            // The authentication-mode entry stays only when all three hold: personal registration,
            // fingerprint hardware, and ALLOW_VERIFY_BY_CLIENT parsing as "true".
            // Boolean.parseBoolean yields false for null or any other text, so a missing setting
            // removes the entry.
            if (!DeviceSettings.isPersonalRegistration()
                    || !isFingerPrintScannerAvailable
                    || !Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_VERIFY_BY_CLIENT))) {
                mPreferenceScreen.removePreference(findPreference(getString(R.string.authentication_mode_key)));
            }

            // When turning logging on without storage write permission, LoggerUtil is set off and
            // the change is rejected (false), so the switch stays off.
            enableLoggingPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // A SwitchPreference hands over a Boolean, so equals(true) compares against the
                // autoboxed TRUE.
                if(newValue.equals(true)) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        LoggerUtil.setLoggingStatus(false);
                        Toast.makeText(getActivity(), "Write storage permission required to enable logging!", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    LoggerUtil.setLoggingStatus(true);
                } else {
                    LoggerUtil.setLoggingStatus(false);
                }

                return true;
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up opens SettingsActivity again instead of finishing the current screen.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
