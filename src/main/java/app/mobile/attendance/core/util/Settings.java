/*
 * Keeps the v4 registration as static accessors over the private preferences file v4_settings.
 * init must run before any other method, or preferences is still null; NCheckApplication does this
 * in onCreate. Each setter stores one key with apply, so the next getter sees the value at once
 * while the disk write happens in the background. A getter on a missing key returns its default.
 */
package app.mobile.attendance.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.mobile.attendance.core.ServerType;

/**
 * The v4 registration: server URL, login, the password sent with every request, and the state the
 * server last reported.
 */
public class Settings {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("v4_settings", Context.MODE_PRIVATE);
    }

    // With the scheme and a trailing slash; empty when not registered
    public static String getServerUrl() {
        return preferences.getString("serverUrl", "");
    }

    public static void setServerUrl(String serverUrl) {
        preferences.edit().putString("serverUrl", serverUrl).apply();
    }

    public static String getPassword() {
        return preferences.getString("password", "user");
    }

    public static void setPassword(String password) {
        preferences.edit().putString("password", password).apply();
    }

    public static String getUserName() {
        return preferences.getString("userName", "");
    }

    public static void setUserName(String userName) {
        preferences.edit().putString("userName", userName).apply();
    }

    public static boolean isUserBlocked() {
        return preferences.getBoolean("userBlocked", false);
    }

    public static void setUserBlocked(boolean blocked) {
        preferences.edit().putBoolean("userBlocked", blocked).apply();
    }

    public static void setDeviceActivated(boolean activated) {
        preferences.edit().putBoolean("deviceActivated", activated).apply();
    }

    public static boolean isDeviceRegistered() {
        return preferences.getBoolean("deviceRegistered", false);
    }

    public static void setDeviceRegistered(boolean registered) {
        preferences.edit().putBoolean("deviceRegistered", registered).apply();
    }

    // The type of the user's last event: 1 = check-in, 2 = check-out
    public static long getLastEventId() {
        // Returns 0 when nothing was stored, which RegistrationInfo reports as an unknown status.
        return preferences.getLong("lastEventId", 0L);
    }

    public static void setLastEventId(long lastEventId) {
        preferences.edit().putLong("lastEventId", lastEventId).apply();
    }

    public static void setServerType(ServerType serverType) {
        // Stored by constant name, so renaming a ServerType constant leaves older stored values
        // unmatched.
        preferences.edit().putString("serverType", serverType.name()).apply();
    }
}
