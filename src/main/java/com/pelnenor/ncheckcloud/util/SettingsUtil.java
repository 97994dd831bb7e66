package com.pelnenor.ncheckcloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.pelnenor.ncheckcloud.R;

/**
 * Local settings: the camera (facing, resolution per facing), the predefined location, the user
 * preferences of the settings screen and the registration mode.
 */
public class SettingsUtil {
    private static final String PREFS_NAME = "settings";
    private static final String KEY_CURRENT_CAMERA = "current_camera";
    private static final String KEY_RESOLUTION_FRONT = "resolution_front";
    private static final String KEY_RESOLUTION_BACK = "resolution_back";
    private static final String KEY_V4_REGISTRATION = "v4_registration";
    private static final Gson gson = new Gson();
    private static Context context;

    /** Stores the application context for the camera settings. */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The facing (Camera.CameraInfo.CAMERA_FACING_*) of the camera in use; front by default. */
    public static int getCurrentCamera() {
        return prefs(context).getInt(KEY_CURRENT_CAMERA, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static void setCurrentCamera(int facing) {
        prefs(context).edit().putInt(KEY_CURRENT_CAMERA, facing).apply();
    }

    /** {width, height} chosen for the front or back camera; {0, 0} when none was chosen. */
    public static int[] getCamResolution(boolean isFront) {
        String value = prefs(context).getString(isFront ? KEY_RESOLUTION_FRONT : KEY_RESOLUTION_BACK, "0x0");
        String[] size = value.split("x");
        return new int[]{Integer.parseInt(size[0]), Integer.parseInt(size[1])};
    }

    public static void setCameraResolution(int width, int height, boolean isFront) {
        prefs(context).edit().putString(isFront ? KEY_RESOLUTION_FRONT : KEY_RESOLUTION_BACK, width + "x" + height).apply();
    }

    /** The predefined location (JSON under the preference's key), or null. */
    public static NCheckLocation getPredefinedLocation(Context ctx) {
        String json = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.predefined_location_key), null);
        return gson.fromJson(json, NCheckLocation.class);
    }

    /** Saves the predefined location; null clears it. */
    public static void setPredefinedLocation(Context ctx, NCheckLocation location) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        String key = ctx.getString(R.string.predefined_location_key);
        if (location == null) {
            editor.remove(key);
        } else {
            editor.putString(key, gson.toJson(location));
        }
        editor.apply();
    }

    /** "ncheck_face" or "fingerprint". */
    public static String getAuthenticationMode(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.authentication_mode_key), "ncheck_face");
    }

    public static boolean isShutterSoundEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.shutter_sound_key), true);
    }

    public static boolean isCropFaceEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.crop_face_key), false);
    }

    /** true after registering to a v4 server, false after a token registration. */
    public static void setRegistrationMode(Context ctx, boolean isV4) {
        prefs(ctx).edit().putBoolean(KEY_V4_REGISTRATION, isV4).apply();
    }

    public static boolean isV4Registration(Context ctx) {
        return prefs(ctx).getBoolean(KEY_V4_REGISTRATION, false);
    }
}
