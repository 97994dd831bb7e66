package com.pelnenor.ncheckcloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.DeviceView;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.ui.MainActivity;
import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.util.function.Supplier;

/**
 * Shared test steps: register by token as RegisterDeviceActivity does, start MainActivity with a
 * front camera, capture a face (a JPEG of one colour) and wait for background work.
 */
public class AppTestSupport {

    /** Registers this device at url (host[:port]) by token, trusting publicKey when given. */
    public static DeviceView register(String url, String token, PublicKey publicKey) {
        Context ctx = RuntimeEnvironment.getApplication();
        NCheckResponse<DeviceView> response = DataService.registerByTokenView(url, DeviceSettings.getDevice(true), token, publicKey);
        assertEquals(NCheckResponseStatus.SUCCESS, response.getStatusCode());
        DeviceSettings.registerDevice(response.getReturnValue());
        AppSettings.updateConnectionParameters(ctx, url, response.getReturnValue());
        AppSettings.setPublicKey(ctx, publicKey);
        SettingsUtil.setRegistrationMode(ctx, false);
        DataService.initialize(ctx, AppSettings.getConnectionParameters(ctx));
        return response.getReturnValue();
    }

    /**
     * Starts MainActivity with camera and location granted, one front camera and its preview
     * surface ready. Stop it at the end of the test (its ping would run on in the next one).
     */
    public static ActivityController<MainActivity> startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Android calls the listener once the TextureView's surface exists; Robolectric draws none
        controller.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Clicks a capture button and hands the app the camera's picture: a JPEG of the colour ("#RRGGBB"). */
    public static void capture(MainActivity activity, int buttonId, String colour) {
        activity.findViewById(buttonId).performClick();
        // Robolectric's camera gives an empty picture, so the JPEG is handed over as the camera would
        activity.onPictureTaken(jpeg(colour), null);
    }

    /** A 120x160 JPEG of one colour: the stand-in server takes it as the face of whoever has that colour. */
    public static byte[] jpeg(String colour) {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor(colour));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Idles the main looper until check gives a value other than null or false, at most 15 s. */
    public static <T> T await(Supplier<T> check) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
