/*
 * Drives MainActivity for a group-registered device under Robolectric, against a local attendance
 * server whose seeded devices, roster and clock each test edits to provoke particular answers.
 * Each test resets shared state, registers a device token, may seed a predefined location, then
 * starts the activity through AppTestSupport. It then asserts on views, location icons, toasts,
 * dialogs and stored settings. Captures go through the capture helper, which clears old toasts,
 * submits a coloured picture and waits for either the result view's outcome or a toast. The
 * controller field links start() and tearDown, so every test must call start() before it ends.
 */
package com.pelnenor.ncheckcloud.ui;

import static android.os.Looper.getMainLooper;
import static com.pelnenor.ncheckcloud.AppTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.pelnenor.ncheckcloud.AppTestSupport;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.PeopleStorage;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.LocationSource;
import com.pelnenor.ncheckcloud.logic.communication.bo.UnIdentifiedIdData;
import com.pelnenor.ncheckcloud.store.TempEventStore;
import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.NCheckLocation;
import com.pelnenor.ncheckcloud.util.NetworkUtil;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import ncheck.stub.AttendanceServer;
import ncheck.stub.CloudApi;

/** MainActivity on a group device: face events, cancel, location restrictions, self-enrolment, ping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityGroupTest {
    /**
     * Hex colours for the captured picture; the assertions tie ALICE to Alice Andersen and CARLA
     * to Carla Costa, while EVE draws the no-shift answer and DAN the blocked answer.
     */
    private static final String ALICE = "#D8A878", BOB = "#6080C0", CARLA = "#40A060", DAN = "#A03030", EVE = "#303030";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by start() and torn down in tearDown; it stays null until start() runs, so tearDown
     * needs every test to have started the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Server and app state live in static fields of AttendanceServer and AppTestSupport, so
        // they are cleared before each test to keep earlier edits from leaking in.
        AppTestSupport.reset();
    }

    @After
    public void tearDown() {
        // A controller replaced by a second start() is only paused and stopped by the test itself;
        // only the latest one is destroyed here.
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = AppTestSupport.startMain();
        activity = controller.get();
    }

    private String text(int id) {
        return AppTestSupport.text(activity.findViewById(android.R.id.content), id);
    }

    private int icon() {
        // The icon is identified by the resource id its drawable was created from, as
        // Robolectric's shadow records it, so tests compare it with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.img_location)).getDrawable()).getCreatedFromResId();
    }

    private View resultView() {
        return AppTestSupport.resultView(activity);
    }

    // Captures the face with the button: the result's "person event type", or the toast
    private String capture(int button, String colour) throws InterruptedException {
        // Cleared first so a toast from an earlier capture cannot be read as this capture's
        // outcome.
        ShadowToast.reset();
        AppTestSupport.capture(activity, button, colour);
        return await(() -> AppTestSupport.outcome(activity));
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as closing the result view,
        // before the next step.
        shadowOf(getMainLooper()).idle();
    }

    private String toastAfterClick(View view, int id) throws InterruptedException {
        ShadowToast.reset();
        view.findViewById(id).performClick();
        // Unlike click, this waits for the toast, because the cancel answer comes back from the
        // server later.
        return await(ShadowToast::getTextOfLatestToast);
    }

    @Test
    public void faceEventsAndFailures() throws Exception {
        // Device entry 0 in the seed is the one this token registers, which is why the test later
        // edits devices.get(0).
        AppTestSupport.register("cloud.example", "GRP0001", null);
        SettingsUtil.setPredefinedLocation(ctx, new NCheckLocation(52.37f, 4.89f, 20, "Front desk", LocationSource.PREDEFINED));
        start();
        assertEquals("Front desk", text(R.id.txt_registration_to));
        // Manual events are off for this device, so only the capture button shows; the ping test
        // turns them on through ENABLE_MANUAL_EVENTS.
        assertEquals(View.GONE, activity.findViewById(R.id.button_checkin).getVisibility());
        // GPS_PREFERED: the predefined location until a fix arrives
        assertEquals("Location not restricted", text(R.id.txt_location));
        assertEquals(R.drawable.ic_predefined_location_green_24, icon());
        // A fix at the predefined point replaces it, and the icon switches from predefined to GPS.
        AppTestSupport.locate(52.37, 4.89);
        assertEquals(R.drawable.ic_gps_fixed_green_24dp, icon());

        assertEquals("Alice Andersen Check-in", capture(R.id.button_capture, ALICE));
        assertFalse(AppTestSupport.text(resultView(), R.id.txt_event_time).isEmpty());
        // All totals read zero because the only event so far is this one check-in.
        assertEquals("Today: 0:00 h\nThis week: 0:00 h\nThis month: 0:00 h", AppTestSupport.text(resultView(), R.id.txt_work_hours));
        click(resultView(), R.id.btn_close);

        // The device entry is edited in place, and each later capture shows that the next request
        // sees the change.
        CloudApi.Device device = AttendanceServer.cloud.seed.devices.get(0);
        // A white face matches no seeded person.
        assertEquals("Face not recognized", capture(R.id.button_capture, "#FFFFFF"));
        assertEquals("No shift is assigned for today", capture(R.id.button_capture, EVE));
        assertEquals("The person is blocked from using this device", capture(R.id.button_capture, DAN));
        // Replacing the roster with a single id turns Alice's capture into the no-enrolled-faces
        // answer.
        device.roster = new ArrayList<>(List.of(2L));
        assertEquals("No faces are enrolled for this person", capture(R.id.button_capture, ALICE));
        // An hour between server and device clock triggers the time check; it is set back to zero
        // at once so later captures are not affected.
        AttendanceServer.cloud.clockOffsetMs = 3600_000;
        assertEquals("The device time differs from the server time. Check the time settings.", capture(R.id.button_capture, ALICE));
        AttendanceServer.cloud.clockOffsetMs = 0;
        // The server restricts the location before the device has heard of it
        device.restrictedLocations.add(new CloudApi.Area());
        assertEquals("Attendance is not allowed at this location", capture(R.id.button_capture, ALICE));
        // Clearing the credential makes the server reject the device as unregistered.
        device.credential = null;
        assertEquals("The device is not registered. Check the registration.", capture(R.id.button_capture, ALICE));
        // Stopping the server makes every later request fail to connect, so nothing after this
        // step needs it.
        AttendanceServer.cloudServer.stop(0);
        assertEquals("Cannot connect to the server", capture(R.id.button_capture, ALICE));
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(activity.findViewById(R.id.button_capture).isEnabled());
    }

    @Test
    public void cancelLastEvent() throws Exception {
        AppTestSupport.register("cloud.example", "GRP0001", null);
        start();
        assertEquals("Alice Andersen Check-in", capture(R.id.button_capture, ALICE));
        assertEquals("Attendance cancelled", toastAfterClick(resultView(), R.id.btn_cancel_event));
        // The cancelled check-in no longer counts, so the next event is a check-in again
        assertEquals("Alice Andersen Check-in", capture(R.id.button_capture, ALICE));
        DataService.cancelLastEvent(); // cancelled elsewhere first
        assertEquals("Attendance already cancelled", toastAfterClick(resultView(), R.id.btn_cancel_event));
        // A new result for Carla gives a fresh cancel button for the connection-failure case.
        assertEquals("Carla Costa Check-in", capture(R.id.button_capture, CARLA));
        AttendanceServer.cloudServer.stop(0);
        assertEquals("Failed to cancel the attendance", toastAfterClick(resultView(), R.id.btn_cancel_event));
    }

    @Test
    public void restrictedLocations() throws Exception {
        // Warehouse gate: Amsterdam 200 m bypassable; a Paris site added that may not be bypassed
        CloudApi.Area paris = new CloudApi.Area();
        paris.latitude = 48.8566;
        paris.longitude = 2.3522;
        paris.radius = 200;
        // Added to seed device 1 before registering GRP0002, so the area is already there when the
        // device registers.
        AttendanceServer.cloud.seed.devices.get(1).restrictedLocations.add(paris);
        AppTestSupport.register("cloud.example", "GRP0002", null);
        SettingsUtil.setPredefinedLocation(ctx, new NCheckLocation(52.3702f, 4.8952f, 20, "Gate", LocationSource.PREDEFINED));
        start();
        // ALWAYS_GPS: the predefined location is not used
        assertEquals("Location not available", text(R.id.txt_location));
        assertEquals(R.drawable.ic_gps_not_fixed_white_24dp, icon());

        AppTestSupport.locate(52.3702, 4.8960);
        // Inside the bypassable area, the text gives the distance in metres and the 10 m accuracy
        // of the fix.
        assertTrue(text(R.id.txt_location).matches("\\d+ m away \\(accuracy 10 m\\)"));
        assertEquals(R.drawable.ic_gps_fixed_green_24dp, icon());
        // Manual events: the button's type is sent
        assertEquals("Alice Andersen Check-out", capture(R.id.button_checkout, ALICE));
        click(resultView(), R.id.btn_close);

        // Moving 0.01 degrees of latitude north, about 1.1 km, leaves the 200 m area; the orange
        // icon marks a location that can be bypassed with a comment.
        AppTestSupport.locate(52.3802, 4.8952);
        assertEquals("1.1 km away", text(R.id.txt_location));
        assertEquals(R.drawable.ic_gps_fixed_orange_24dp, icon());
        // Nothing is awaited here, because a bypass dialog appears instead of a result.
        AppTestSupport.capture(activity, R.id.button_checkin, ALICE);
        shadowOf(getMainLooper()).idle();
        AlertDialog bypass = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText comment = bypass.findViewById(R.id.edtComment);
        // An empty comment puts an error on the field and keeps the dialog open.
        bypass.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a comment", comment.getError().toString());
        assertTrue(bypass.isShowing());
        comment.setText("North dock delivery");
        bypass.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Alice Andersen Check-in", await(() -> resultView() != null ? AppTestSupport.outcome(activity) : null));
        // The typed comment is stored on the event log.
        assertEquals("North dock delivery", TempEventStore.eventReport.getEventLog().getComment());
        click(resultView(), R.id.btn_close);

        // 0.01 degrees north of the Paris site is about 1112 m, inside no area and near one that
        // cannot be bypassed: the icon turns red and the refusal gives a four-digit distance
        // starting with 1.
        AppTestSupport.locate(48.8666, 2.3522);
        assertEquals(R.drawable.ic_gps_fixed_red_24dp, icon());
        assertTrue(capture(R.id.button_checkout, ALICE).matches("You are 1\\d{3} m away from the allowed location \\(accuracy 10 m\\)"));
        // The refusal leaves the button enabled.
        assertTrue(activity.findViewById(R.id.button_checkout).isEnabled());
    }

    // Captures a face nobody has templates for, takes the snackbar's offer and confirms the
    // downloaded picture (made unreadable on the server first when corrupt): the enrolment's toast
    private String selfEnroll(String colour, boolean corrupt) throws Exception {
        // Kept so the wait below accepts only a snackbar made by this capture, not one left from
        // an earlier call.
        Snackbar previous = activity.snackBar;
        assertEquals("No faces are enrolled for this person", capture(R.id.button_capture, colour));
        Snackbar offer = await(() -> activity.snackBar != previous && activity.snackBar.isShown() ? activity.snackBar : null);
        assertEquals("No face templates. Enroll this face?", AppTestSupport.text(offer.getView(), com.google.android.material.R.id.snackbar_text));
        offer.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Waits until the result view is the enrolment dialog, which is known by its enroll
        // button.
        View dialog = await(() -> resultView() != null && resultView().findViewById(R.id.btn_enroll) != null ? resultView() : null);
        // One sampled pixel shows the dialog holds the captured picture; only the blue channel is
        // compared, with a tolerance of 10.
        int pixel = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.img_face)).getDrawable()).getBitmap().getPixel(20, 20);
        assertTrue(Math.abs(Color.blue(pixel) - Color.blue(Color.parseColor(colour))) < 10); // the captured face
        if (corrupt) {
            UnIdentifiedIdData data = new UnIdentifiedIdData();
            data.setRawData("no picture".getBytes());
            // The id comes from the enrolled face file's name with every non-digit removed, e.g.
            // face_42.jpg gives 42; that entry's raw data is then replaced with bytes that are not
            // a picture.
            DataService.setUnIdentifiedIdData(Long.parseLong(new File(PeopleStorage.getEnrolledFacePath()).getName().replaceAll("\\D", "")), data);
        }
        return toastAfterClick(dialog, R.id.btn_enroll);
    }

    @Test
    public void selfEnrolment() throws Exception {
        AppTestSupport.register("cloud.example", "PER0002", null);
        SettingsUtil.setPredefinedLocation(ctx, new NCheckLocation(52.37f, 4.89f, 20, "Home", LocationSource.PREDEFINED));
        start();
        // PREDEFINED_ONLY: a GPS fix is not used
        AppTestSupport.locate(52.37, 4.89);
        assertEquals(R.drawable.ic_predefined_location_green_24, icon());

        // Alice has no templates on this device, yet the enrolment is refused as a duplicate.
        assertEquals("This face is already enrolled", selfEnroll(ALICE, false));
        assertEquals("Could not read the face. Capture again with enough light.", selfEnroll(BOB, true));
        // The same face enrols once the picture is readable, and Bob's next capture is recognised.
        assertEquals("Enrolled", selfEnroll(BOB, false));
        await(() -> !activity.snackBar.isShown());
        assertEquals("Bob Brown Check-in", capture(R.id.button_capture, BOB));
        // the result after the offer can still be cancelled
        assertEquals("Attendance cancelled", toastAfterClick(resultView(), R.id.btn_cancel_event));
    }

    private static PublicKey onPremKey() throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(NetworkUtil.getCertificate("127.0.0.1:8443"))).getPublicKey();
    }

    @Test
    public void pingUpdatesAndAsksTrust() throws Exception {
        AppTestSupport.register("cloud.example", "GRP0001", null);
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.button_checkin).getVisibility());
        // Changing the seed after start reaches the device only through the ping.
        AttendanceServer.cloud.seed.devices.get(0).settings.put("ENABLE_MANUAL_EVENTS", "true");
        // The first ping runs 5 s after the start and brings the new setting
        await(() -> activity.findViewById(R.id.button_checkin).getVisibility() == View.VISIBLE);
        assertEquals("Carla Costa Check-out", capture(R.id.button_checkout, CARLA));

        // On premises, with the server's key pinned at registration; then the server gets a new key
        AppTestSupport.register("127.0.0.1:8443", "GRP0001", onPremKey());
        // The server now presents a key that differs from the one pinned at registration.
        AttendanceServer.regenerateOnPremKey();
        // The old activity is stopped but not destroyed; the new one's requests meet the changed
        // key and raise the trust dialog.
        controller.pause().stop();
        start();
        Dialog trust = AppTestSupport.awaitTrustDialog();
        assertEquals("Certificate changed", ((TextView) trust.findViewById(R.id.txt_title)).getText().toString());
        // Trusting pins the server's current key, which the next line compares byte by byte.
        trust.findViewById(R.id.btn_trust).performClick();
        assertArrayEquals(onPremKey().getEncoded(), AppSettings.getPublicKey(ctx).getEncoded());
        assertEquals("Carla Costa Check-in", capture(R.id.button_checkin, CARLA));
    }
}
