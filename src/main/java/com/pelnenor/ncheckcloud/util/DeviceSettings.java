package com.pelnenor.ncheckcloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.pelnenor.ncheckcloud.logic.communication.bo.Device;
import com.pelnenor.ncheckcloud.logic.communication.bo.DeviceView;
import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;
import com.pelnenor.ncheckcloud.logic.communication.bo.IdDataSubType;
import com.pelnenor.ncheckcloud.logic.communication.bo.Peripheral;
import com.pelnenor.ncheckcloud.logic.communication.bo.Person;
import com.pelnenor.ncheckcloud.logic.communication.bo.RestrictedLocation;
import com.pelnenor.ncheckcloud.logic.communication.bo.SettingsKey;

import java.util.List;
import java.util.Objects;

/**
 * The registered device as the server describes it (a DeviceView kept as JSON in
 * SharedPreferences) and the device's last event log.
 */
public class DeviceSettings {
    private static final String TAG = "DeviceSettings";
    private static final String PREFS_NAME = "device_settings";
    private static final String KEY_DEVICE_VIEW = "device_view";
    private static final String KEY_LAST_EVENTLOG = "last_eventlog";
    private static final Gson gson = new Gson();
    private static Context context;
    private static DeviceView deviceView;

    /** Stores the application context and loads the registered device. */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        deviceView = gson.fromJson(prefs().getString(KEY_DEVICE_VIEW, null), DeviceView.class);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void save(DeviceView view) {
        deviceView = view;
        prefs().edit().putString(KEY_DEVICE_VIEW, gson.toJson(view)).apply();
    }

    /** Stores a new registration; the previous device's last event is dropped. */
    public static void registerDevice(DeviceView view) {
        save(view);
        setLastEventlog(null);
    }

    /** Stores the server's current view; true when settings, person or restricted locations changed. */
    public static boolean updateDevice(DeviceView view) {
        if (view == null || deviceView == null) {
            return false;
        }
        boolean changed = !Objects.equals(view.getSettings(), deviceView.getSettings())
                || !Objects.equals(view.getPerson(), deviceView.getPerson())
                || !Objects.equals(view.getRestrictedLocations(), deviceView.getRestrictedLocations());
        save(view);
        return changed;
    }

    public static boolean isRegistered() {
        return deviceView != null && deviceView.getDevice() != null;
    }

    public static boolean isPersonalRegistration() {
        return deviceView != null && deviceView.isPersonal();
    }

    public static String getDeviceSetting(SettingsKey key) {
        return deviceView == null ? null : deviceView.getSettings().get(key.name());
    }

    public static boolean isBlocked(IdDataSubType type) {
        return deviceView != null && deviceView.getBlockedModalities().contains(type);
    }

    public static Person getPerson() {
        return deviceView == null ? null : deviceView.getPerson();
    }

    public static byte[] getThumbnail() {
        return deviceView == null ? null : deviceView.getThumbnail();
    }

    /** Title and subtitle of the header. */
    public static String[] getHeaders() {
        return deviceView.getHeaders();
    }

    public static List<RestrictedLocation> getRestrictedLocations() {
        return deviceView == null ? null : deviceView.getRestrictedLocations();
    }

    /** The peripheral the server assigned for this kind of data, or null. */
    public static Peripheral getPeripheral(IdDataSubType type) {
        if (deviceView != null) {
            for (Peripheral peripheral : deviceView.getPeripherals()) {
                if (peripheral.getIdDataSubType() == type) {
                    return peripheral;
                }
            }
        }
        return null;
    }

    public static Eventlog getLastEventlog() {
        return gson.fromJson(prefs().getString(KEY_LAST_EVENTLOG, null), Eventlog.class);
    }

    /** Saved even when null (then no last event is known). */
    public static void setLastEventlog(Eventlog eventlog) {
        prefs().edit().putString(KEY_LAST_EVENTLOG, gson.toJson(eventlog)).apply();
    }

    /**
     * Describes this device: ANDROID_ID, model, OS and app version. Outside registration it also
     * carries the id the server gave the registered device.
     */
    public static Device getDevice(boolean forRegistration) {
        Device device = new Device();
        if (!forRegistration && isRegistered()) {
            device.setId(deviceView.getDevice().getId());
        }
        device.setDeviceCode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        device.setModel(Build.MANUFACTURER + " " + Build.MODEL);
        device.setOs("Android " + Build.VERSION.RELEASE);
        try {
            device.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LoggerUtil.log(TAG, "App version not found", e);
        }
        return device;
    }
}
