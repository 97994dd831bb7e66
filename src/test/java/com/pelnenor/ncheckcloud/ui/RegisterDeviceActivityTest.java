/*
 * Drives RegisterDeviceActivity under Robolectric through its three ways to register: a cloud
 * token, an on-premises host with a token, and a v4 user name and password. It also covers server
 * search and QR scanning, checking toasts, field errors, the activity's result and what ends up in
 * AppSettings, DeviceSettings, SettingsUtil and Settings. Every test resets StubServer and builds
 * a fresh, fully set-up activity first. The helpers pick a mode by clicking its radio button
 * before typing, because the host and token fields are shared between modes. Input the activity
 * refuses by itself shows up at once as an EditText error, while server answers are waited for as
 * a toast or a trust dialog.
 */
package com.pelnenor.ncheckcloud.ui;

import static com.pelnenor.ncheckcloud.AppTestSupport.await;
import static com.pelnenor.ncheckcloud.AppTestSupport.awaitTrustDialog;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnenor.ncheckcloud.AppTestSupport;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.StubServer;
import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.PublicKey;
import java.util.Arrays;

import app.mobile.attendance.core.util.Settings;
import ncheck.stub.AttendanceServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterDeviceActivityTest {
    /**
     * The activity under test; the key-change test replaces it with a second instance, and every
     * helper acts on whichever is current.
     */
    private RegisterDeviceActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked straight away.
        activity = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
    }

    /**
     * The view must be an EditText, or the cast throws ClassCastException.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Also reads EditText fields, since EditText is a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Clicks Register and returns the toast it leads to
    private String register() throws InterruptedException {
        // Without this reset, getTextOfLatestToast would still give the previous call's toast, so
        // cloudTokenErrors, which registers several times in a row, could read a stale message.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_register).performClick();
        return await(ShadowToast::getTextOfLatestToast);
    }

    /**
     * The mode is chosen before the token is typed; the token field is the same one onPrem fills.
     */
    private void cloud(String token) {
        activity.findViewById(R.id.radio_cloud).performClick();
        type(R.id.txt_registration_token, token);
    }

    @Test
    public void cloudTokenRegisters() throws Exception {
        // All but the last seven characters form the region: CloudApi.register reads "1" from
        // "1CNG0001" as region 1, which it accepts only on a host starting with cloud-cn., the
        // remote URL asserted below.
        cloud("1CNG0001");
        assertEquals("Device registered", register());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals("cloud-cn.example", AppSettings.getRemoteURL(activity));
        assertTrue(DeviceSettings.isRegistered());
        // CloudApi.view puts the device's name first in the headers and the person, or "Group
        // device", second.
        assertEquals("Shanghai office", DeviceSettings.getHeaders()[0]);
        assertFalse(SettingsUtil.isV4Registration(activity));
    }

    @Test
    public void cloudTokenErrors() throws Exception {
        // An empty token is refused by the activity without a server call: the error is on the
        // field as soon as Register is clicked, so no toast is awaited.
        cloud("");
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals("Invalid registration token", ((EditText) activity.findViewById(R.id.txt_registration_token)).getError().toString());
        // Each remaining token meets a different refusal from the server; in CloudApi.register a
        // token whose leading characters are not digits, or that has only seven characters
        // (EXP0001), counts as region 0.
        cloud("NOPE0001");
        assertEquals("Invalid registration token", register());
        cloud("EXP0001");
        assertEquals("The registration token has expired", register());
        cloud("OLD0001");
        assertEquals("The registration token is not compatible with this app", register());
        // With the cloud server stopped the next call cannot connect; after all of these failures
        // the activity must still be open and the device unregistered.
        AttendanceServer.cloudServer.stop(0);
        cloud("GRP0001");
        assertEquals("Cannot connect to the server", register());
        assertFalse(activity.isFinishing());
        assertFalse(DeviceSettings.isRegistered());
    }

    private void onPrem(String host) {
        activity.findViewById(R.id.radio_local).performClick();
        type(R.id.text_hostname, host);
        type(R.id.txt_registration_token, "GRP0001");
    }

    @Test
    public void onPremisesTrustsCertificateAndAsksAgainAfterKeyChange() throws Exception {
        // The on-premises server's certificate is self-signed, so Register first brings up a trust
        // dialog instead of a toast.
        onPrem("127.0.0.1:8443");
        activity.findViewById(R.id.btn_register).performClick();
        Dialog dialog = awaitTrustDialog();
        dialog.findViewById(R.id.txt_show_details).performClick();
        TextView details = dialog.findViewById(R.id.txt_details);
        assertEquals(View.VISIBLE, details.getVisibility());
        // The details show the certificate's subject, the name AttendanceServer gives the
        // on-premises key.
        assertTrue(details.getText().toString().contains("CN=ncheck-onprem"));
        // Reset only after the dialog is up, so the awaited toast is the one that follows Trust.
        ShadowToast.reset();
        dialog.findViewById(R.id.btn_trust).performClick();
        assertEquals("Device registered", await(ShadowToast::getTextOfLatestToast));
        assertTrue(activity.isFinishing());
        assertEquals("127.0.0.1:8443", AppSettings.getRemoteURL(activity));
        // The key trusted above is kept so the second half can check that Cancel leaves it
        // untouched.
        PublicKey pinned = AppSettings.getPublicKey(activity);
        assertNotNull(pinned);

        // A changed key asks again; Cancel keeps the old key and does not register
        AttendanceServer.regenerateOnPremKey();
        // The new activity reads the saved host back into its field, as the next assertion shows,
        // so only the token has to be typed.
        activity = Robolectric.buildActivity(RegisterDeviceActivity.class).setup().get();
        assertEquals("127.0.0.1:8443", text(R.id.text_hostname));
        type(R.id.txt_registration_token, "GRP0002");
        activity.findViewById(R.id.btn_register).performClick();
        dialog = awaitTrustDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        // Running the main looper lets the dismissal take effect before isShowing is read.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The keys are compared by their encoded bytes, not as objects.
        assertArrayEquals(pinned.getEncoded(), AppSettings.getPublicKey(activity).getEncoded());
        // The headers are still those of the first registration, so the cancelled attempt stored
        // nothing.
        assertEquals("Front desk", DeviceSettings.getHeaders()[0]);
    }

    @Test
    public void onPremisesUrlErrors() {
        // Both addresses are refused by the activity itself: each error is on the host field right
        // after the click, and no trust dialog is ever opened.
        onPrem("http://127.0.0.1:8443");
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals("The server address must use https", ((EditText) activity.findViewById(R.id.text_hostname)).getError().toString());
        onPrem("no such host");
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals("Invalid server address", ((EditText) activity.findViewById(R.id.text_hostname)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The v4 mode uses the same host field as onPrem, plus its own user name and password fields.
     */
    private void v4(String host, String user, String password) {
        activity.findViewById(R.id.radio_v4).performClick();
        type(R.id.text_hostname, host);
        type(R.id.txt_v4_username, user);
        type(R.id.txt_v4_password, password);
    }

    @Test
    public void v4UserRegisters() throws Exception {
        v4("localhost:443", "anna", "anna123");
        assertEquals("Device registered", register());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SettingsUtil.isV4Registration(activity));
        assertTrue(Settings.isDeviceRegistered());
        assertEquals("anna", Settings.getUserName());
        // The host as typed, "localhost:443", is stored as a full https URL with a trailing slash.
        assertEquals("https://localhost:443/", Settings.getServerUrl());
    }

    @Test
    public void v4Errors() throws Exception {
        // An unknown user and a wrong password are answered with the same message.
        v4("localhost:443", "nobody", "x");
        assertEquals("The device or user is not registered on the server", register());
        v4("localhost:443", "anna", "wrong");
        assertEquals("The device or user is not registered on the server", register());
        v4("localhost:443", "carl", "carl123");
        assertEquals("The user is blocked; the operation is restricted", register());
        v4("localhost:443", "dora", "dora123");
        assertEquals("Password login is disabled for this user", register());
        // Nothing of AttendanceServer listens on port 1, so this is a connection failure, whose v4
        // message differs from the cloud mode's.
        v4("localhost:1", "anna", "anna123");
        assertEquals("Cannot connect to the server. Check the network and the server address.", register());
        assertFalse(Settings.isDeviceRegistered());
    }

    // Clicks the search button and waits until it is enabled again
    private void search() throws InterruptedException {
        View button = activity.findViewById(R.id.btn_search_server);
        button.performClick();
        await(button::isEnabled);
    }

    @Test
    public void searchFillsHost() throws Exception {
        activity.findViewById(R.id.radio_local).performClick();
        search();
        assertEquals("127.0.0.1:8443", text(R.id.text_hostname));
        // In v4 mode it finds localhost:443, the answer of the responder on UDP 45454.
        activity.findViewById(R.id.radio_v4).performClick();
        search();
        assertEquals("localhost:443", text(R.id.text_hostname));
        // No answer from a closed port
        String port = System.setProperty("ncheck.discovery.port", "9");
        try {
            ShadowToast.reset();
            search();
            // No await is needed here, because search() has already waited for the button to come
            // back.
            assertEquals("No server found on the local network", ShadowToast.getTextOfLatestToast());
        } finally {
            if (port == null) System.clearProperty("ncheck.discovery.port"); else System.setProperty("ncheck.discovery.port", port);
        }
    }

    @Test
    public void qrCodeFillsToken() throws Exception {
        activity.findViewById(R.id.radio_cloud).performClick();
        activity.findViewById(R.id.btn_barcode).performClick();
        // The intent recorded for the result request builds the capture activity and later carries
        // its result back.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), started.getComponent().getClassName());
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, started).setup().get();
        // The camera's picture of a QR code holding the token
        BitMatrix matrix = new QRCodeWriter().encode("PER0001", BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[300 * 300];
        Arrays.fill(pixels, 0xFFFFFFFF);
        // Pixels are row-major: index i is column i % 300 and row i / 300, so i = 301 is (1, 1);
        // dark modules become opaque black on an opaque white ground.
        for (int i = 0; i < pixels.length; i++) {
            if (matrix.get(i % 300, i / 300)) pixels[i] = 0xFF000000;
        }
        // The JPEG of the drawn code is passed as the camera's picture, with null for the camera.
        capture.onPictureTaken(AppTestSupport.jpeg(Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888)), null);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Robolectric does not pass the result between the two separately built activities, so the
        // capture's result intent is delivered with receiveResult.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("PER0001", text(R.id.txt_registration_token));
    }
}
