package com.pelnenor.ncheckcloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.DeviceView;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.store.TempEventStore;
import com.pelnenor.ncheckcloud.ui.MainActivity;
import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.LocationUtil;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.function.Supplier;

/**
 * Shared test steps: register by token as RegisterDeviceActivity does, start MainActivity with a
 * front camera, capture a face (a JPEG of one colour), give a GPS fix and wait for background work.
 */
public class AppTestSupport {

    /** A server fresh from the seed, and no GPS fix or event result left from an earlier test. */
    public static void reset() throws Exception {
        StubServer.reset();
        LocationUtil.setLocation(null);
        TempEventStore.eventReport = null;
    }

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

    /** Camera and location granted and one front camera, as a phone has. */
    public static void frontCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Starts MainActivity with the front camera and its preview surface ready. Stop it at the end
     * of the test (its ping would run on in the next one).
     */
    public static ActivityController<MainActivity> startMain() {
        frontCamera();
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

    /** The showing result (or self-enrolment) dialog's view, or null. */
    public static View resultView(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("RESULT_TAG");
        return f != null && f.isAdded() ? f.getView() : null;
    }

    /** The showing result's "person event type", else the latest toast (null while there is neither). */
    public static String outcome(MainActivity activity) {
        View result = resultView(activity);
        return result != null ? text(result, R.id.txt_name) + " " + text(result, R.id.txt_event_type) : ShadowToast.getTextOfLatestToast();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A 120x160 JPEG of one colour: the stand-in server takes it as the face of whoever has that colour. */
    public static byte[] jpeg(String colour) {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.parseColor(colour));
        return jpeg(bitmap);
    }

    public static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The Play-services stand-in delivers this GPS fix (accuracy 10 m). */
    public static void locate(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the speed dial and clicks the item held in the activity's field. */
    public static void dial(Activity activity, String field) {
        SpeedDialView dial = activity.findViewById(R.id.fab_menu);
        dial.open();
        ((FabWithLabelView) dial.findViewById(((SpeedDialActionItem) ReflectionHelpers.getField(activity, field)).getId())).getFab().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the certificate trust dialog. */
    public static Dialog awaitTrustDialog() throws InterruptedException {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.btn_trust) != null ? d : null;
        });
    }

    /** Picks the day daysAgo days back in the date dialog the button opens. */
    public static void pickDay(Activity activity, int button, int daysAgo) {
        activity.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
