/*
 * Drives PersonalActivity under Robolectric against the stub servers: a test registers the device
 * to the v4 stub through AdminClient, starts the screen with a GPS fix, hands it one-colour JPEGs
 * as faces and reads the outcome from the result dialog, toasts, the status icon or the event
 * list. setUp resets the stub server and the GPS fix and adds one front camera with both
 * permissions granted. Tests that change the seeded users or stop a server rely on that reset
 * before the next test.
 */
package com.pelnenor.ncheck_personal.ui;

import static com.pelnenor.ncheckcloud.AppTestSupport.await;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelnenor.ncheckcloud.AppTestSupport;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.StubServer;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import app.ncheck.client.AdminClient;
import ncheck.stub.AttendanceServer;
import ncheck.stub.CloudApi;
import ncheck.stub.V4Api;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalActivityTest {
    private Application app;
    private String deviceCode;
    private ActivityController<PersonalActivity> controller;
    private PersonalActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        AppTestSupport.frontCamera();
        app = RuntimeEnvironment.getApplication();
        // Concatenating with the empty string turns a null ANDROID_ID into the text "null", so
        // deviceCode is never null; it is the code passed to every AdminClient here.
        deviceCode = "" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static V4Api.User user(String login) {
        // Looks the login up among the stub's seeded v4 users; get() throws when no user has it.
        return AttendanceServer.v4.users.stream().filter(u -> u.login.equals(login)).findFirst().get();
    }

    // Registers as RegisterDeviceActivity's v4 task does: Base64 of the MD5 read as ASCII
    private void register(String login, String password) throws Exception {
        // Decoding as US-ASCII replaces every digest byte of 0x80 or above, and encoding back
        // writes each such character as '?', so a byte 0xA3 is sent as 0x3F while 0x41 stays 0x41.
        byte[] md5 = new String(MessageDigest.getInstance("MD5").digest(password.getBytes(US_ASCII)), US_ASCII).getBytes(US_ASCII);
        new AdminClient(app, "https://localhost:443", deviceCode, login, password)
                .registerDevice(null, login, Base64.encodeToString(md5, Base64.DEFAULT), null, login + "PERSONAL_ID");
        // Records a v4 registration in the local settings, where a token registration records
        // false.
        SettingsUtil.setRegistrationMode(app, true);
    }

    // Starts the screen as Android does (the texture becomes available), at a location, and waits for the restrictions
    private void start(double lat, double lon, int restrictions) throws Exception {
        // A test that registers again restarts the screen; the earlier activity is paused, stopped
        // and destroyed first so only one PersonalActivity is live.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(PersonalActivity.class).setup();
        activity = controller.get();
        // Robolectric never creates the TextureView's surface, so the listener is called by hand
        // with a 480x640 size.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        AppTestSupport.locate(lat, lon);
        // Waiting for the expected restriction count confirms the screen has fetched the user's
        // areas before the first capture.
        await(() -> restrictions().size() == restrictions);
    }

    private List<?> restrictions() {
        List<?> list = ReflectionHelpers.getField(activity, "restrictedLocations");
        // While the field is still null a three-element placeholder is returned, so waiting for 0
        // or 1 restrictions cannot pass before loading finishes.
        return list == null ? List.of(1, 2, 3) : list;
    }

    // The capture button, then the camera hands the screen a JPEG of one colour (faces are colours)
    private void capture(String colour) {
        // Clearing toasts first means captureToast reads only a toast raised by this capture.
        ShadowToast.reset();
        activity.findViewById(R.id.button_capture).performClick();
        activity.onPictureTaken(AppTestSupport.jpeg(colour), ReflectionHelpers.getField(activity, "camera"));
    }

    private String captureToast(String colour) throws InterruptedException {
        capture(colour);
        return await(ShadowToast::getTextOfLatestToast);
    }

    // The result dialog's view, closed after reading
    private View result() throws InterruptedException {
        // The dialog lives in a fragment tagged RESULT_TAG; its view exists only after the looper
        // runs, hence the second wait.
        DialogFragment fragment = await(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RESULT_TAG"));
        View view = await(fragment::getView);
        // Closing and idling clears the dialog before the next capture looks for a new one; the
        // returned view can still be read.
        view.findViewById(R.id.btn_close).performClick();
        shadowOf(getMainLooper()).idle();
        return view;
    }

    private int status() {
        ImageView icon = activity.findViewById(R.id.image_person_status);
        // Returns the drawable resource the icon was created from, or 0 while it is hidden, so 0
        // means no event has been shown yet.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void verifiesWithLocationRules() throws Exception {
        register("anna", "anna123");
        String face = user("anna").faces.get(0);
        start(47.4979, 19.0402, 1);
        // The registration panel and the navigation header show login@localhost; the mode field
        // shows the server URL with a trailing slash.
        assertEquals("anna@localhost", ((TextView) activity.findViewById(R.id.txt_registration_to)).getText().toString());
        assertEquals("https://localhost:443/", ((TextView) activity.findViewById(R.id.txt_registration_mode)).getText().toString());
        assertEquals("anna@localhost", ((TextView) ((NavigationView) activity.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.headerText)).getText().toString());
        assertEquals(0, status());
        // the info item opens the help page of the v4 server
        AppTestSupport.dial(activity, "infoItem");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://localhost:443/documentation/"));

        // inside the circle: sent at once; the result shows the name and the photo from the server
        capture(face);
        View view = result();
        assertEquals("Anna Kovacs", ((TextView) view.findViewById(R.id.txt_name)).getText().toString().trim());
        // 96 is not the 120-pixel width of the capture, so the shown photo is the one in the
        // server's answer.
        assertEquals(96, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.img_face)).getDrawable()).getBitmap().getWidth());
        // The first event of the day is a check-in; the second capture below turns the icon to
        // check-out.
        assertEquals(R.drawable.ic_checkin, status());

        // outside a bypassable circle: an empty comment is refused, a comment sends it
        AppTestSupport.locate(47.52, 19.04);
        capture(face);
        AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        EditText comment = dialog.findViewById(R.id.edtComment);
        // Confirming with an empty comment sets an error on the field and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a comment", comment.getError().toString());
        assertTrue(dialog.isShowing());
        comment.setText("Client visit");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        result();
        assertEquals(R.drawable.ic_checkout, status());
        // The log entry at index 1 carries the comment joined to the event type.
        assertEquals("Client visit : Check-out", new AdminClient(app, deviceCode)
                .getEventLogs(false, false, new Date(), 0, 50).get(1).getDescription());
    }

    @Test
    public void errorMessages() throws Exception {
        register("emil", "emil123");
        start(47.52, 19.04, 1);
        // Outside emil's circle the capture ends in a toast, not in a comment dialog; inside it
        // the server's no-shift answer comes back.
        assertTrue(captureToast("#50B0B0").startsWith("You are 2"));
        AppTestSupport.locate(47.4979, 19.0402);
        assertEquals("The user has no shifts assigned today", captureToast("#50B0B0"));

        // Registering ben on the same device replaces emil; ben has no restrictions, so start
        // waits for an empty list.
        register("ben", "ben123");
        start(47.52, 19.04, 0);
        V4Api.User ben = user("ben");
        String face = ben.faces.get(0);
        // A colour that matches no seeded face fails verification.
        assertEquals("Biometric verification failed", captureToast("#E0B090"));
        // Each flag on the stub user is set for one capture and cleared before the next, so every
        // toast has a single cause.
        ben.blocked = true;
        assertEquals("The user is blocked; the operation is restricted", captureToast(face));
        ben.blocked = false;
        ben.deviceDisabled = true;
        assertEquals("The user's device is blocked", captureToast(face));
        ben.deviceDisabled = false;
        CloudApi.Area area = new CloudApi.Area();
        area.latitude = 48.0;
        area.longitude = 20.0;
        area.radius = 100;
        // An area at 48.0, 20.0 with radius 100 makes the current fix restricted on the next
        // capture.
        ben.restrictedLocations.add(area);
        assertEquals("The location is restricted", captureToast(face));
        // the screen reloads the restrictions (its client may still answer from its 10 s cache); inside the circle now
        await(() -> !(Boolean) ReflectionHelpers.getField(activity, "restrictedLoading"));
        AppTestSupport.locate(48.0, 20.0);
        // Resetting the stub drops this device's registration, so the server no longer knows it.
        StubServer.reset();
        assertEquals("The device or user is not registered on the server", captureToast(face));
        // With the cloud server stopped nothing answers, which the screen reports as a connection
        // failure.
        AttendanceServer.cloudServer.stop(0);
        assertEquals("Cannot connect to the server. Check the network and the server address.", captureToast(face));
    }

    @Test
    public void withoutCameraOrLocationPermission() throws Exception {
        register("ben", "ben123");
        // Removes the front camera setUp added, so the screen has no camera to open.
        ShadowCamera.clearCameraInfo();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(47.52, 19.04, 0);
        assertTrue(ShadowToast.showedToast("Location permission denied"));
        // no camera could be opened: capture and the resolution item do nothing
        activity.findViewById(R.id.button_capture).performClick();
        assertTrue(activity.findViewById(R.id.button_capture).isEnabled());
        AppTestSupport.dial(activity, "aspectRatioItem");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Select  camera resolution"));
    }

    @Test
    public void eventsOfTheDayArePaged() throws Exception {
        register("ben", "ben123");
        byte[] jpeg = AppTestSupport.jpeg(user("ben").faces.get(0));
        AdminClient client = new AdminClient(app, deviceCode);
        // 51 verifications before the screen starts give today 51 events, one more than the list's
        // first load shows.
        for (int i = 0; i < 51; i++) {
            client.verifyUser(jpeg, jpeg, 1000, 1000, null, null, 0);
        }
        start(47.52, 19.04, 0);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_personal_events, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());

        EventActivity events = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        RecyclerView list = events.findViewById(R.id.list);
        // The first load stops at 50 items; scrolling to the last one loads the remaining event.
        await(() -> list.getAdapter().getItemCount() == 50);
        assertEquals("ben@localhost", ((TextView) events.findViewById(R.id.txtName)).getText().toString());
        list.scrollToPosition(49);
        await(() -> list.getAdapter().getItemCount() == 51);
        assertEquals(View.GONE, events.findViewById(R.id.textNoEvent).getVisibility());

        // the day before has none
        AppTestSupport.pickDay(events, R.id.btn_from_date, 1);
        await(() -> events.findViewById(R.id.textNoEvent).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
