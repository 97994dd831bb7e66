/*
 * Runs the main attendance screen. Depending on device settings it shows a camera preview, a
 * fingerprint panel or a non-biometric panel, takes a face photo or a fingerprint confirmation,
 * and sends it with the current location as an attendance event. A button sets eventType and
 * starts autofocus and takePicture; onPictureTaken passes the JPEG through
 * handleLocationRestrictions or straight into ProcessEvent, which registers the event in the
 * background, shows the result and uploads images on side threads. The shared camera (mCamera with
 * cameraOrientation and isFrontCamera) is released and reopened through resetCamera on resume,
 * rotation, surface and menu changes. While started, a scheduled task polls for device changes,
 * and while resumed, fused location updates keep the location indicator current.
 */
package com.pelnenor.ncheckcloud.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.leinardi.android.speeddial.SpeedDialView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.CacheStorage;
import com.pelnenor.ncheckcloud.logic.CameraResolution;
import com.pelnenor.ncheckcloud.logic.GroupPersonStore;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;
import com.pelnenor.ncheckcloud.logic.PeopleStorage;
import com.pelnenor.ncheckcloud.logic.communication.DataService;
import com.pelnenor.ncheckcloud.logic.communication.bo.DeviceView;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventIdData;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventReport;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventType;
import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;
import com.pelnenor.ncheckcloud.logic.communication.bo.GPSRequirementKey;
import com.pelnenor.ncheckcloud.logic.communication.bo.IdDataSubType;
import com.pelnenor.ncheckcloud.logic.communication.bo.LocationSource;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponse;
import com.pelnenor.ncheckcloud.logic.communication.bo.NCheckResponseStatus;
import com.pelnenor.ncheckcloud.logic.communication.bo.PageData;
import com.pelnenor.ncheckcloud.logic.communication.bo.Person;
import com.pelnenor.ncheckcloud.logic.communication.bo.RegisterEventData;
import com.pelnenor.ncheckcloud.logic.communication.bo.SettingsKey;
import com.pelnenor.ncheckcloud.logic.communication.bo.UnIdentifiedIdData;
import com.pelnenor.ncheckcloud.store.TempEventStore;
import com.pelnenor.ncheckcloud.ui.fragment.CameraResolutionDialogFragment;
import com.pelnenor.ncheckcloud.ui.fragment.SelfEnrollFragment;
import com.pelnenor.ncheckcloud.util.AppSettings;
import com.pelnenor.ncheckcloud.util.BitmapUtil;
import com.pelnenor.ncheckcloud.util.CameraUtil;
import com.pelnenor.ncheckcloud.util.DateUtil;
import com.pelnenor.ncheckcloud.util.DebuggerUtil;
import com.pelnenor.ncheckcloud.util.DeviceSettings;
import com.pelnenor.ncheckcloud.util.FaceCropUtil;
import com.pelnenor.ncheckcloud.util.LocationUtil;
import com.pelnenor.ncheckcloud.util.LoggerUtil;
import com.pelnenor.ncheckcloud.util.NCheckLocation;
import com.pelnenor.ncheckcloud.util.NetworkUtil;
import com.pelnenor.ncheckcloud.util.NotificationHandler;
import com.pelnenor.ncheckcloud.util.SSLUtil;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.X509TrustManager;

/**
 * The activity is its own drawer listener, its own preview-texture listener (the camera opens once
 * the texture exists) and its own JPEG callback, so every takePicture call below passes
 * MainActivity.this and the photo arrives in onPictureTaken.
 */
public class MainActivity extends AutohideBarActivity
        implements NavigationView.OnNavigationItemSelectedListener, TextureView.SurfaceTextureListener, Camera.PictureCallback {

    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default";
    /**
     * Fragment-manager tag shared by the event-result dialog and the self-enrolment dialog;
     * onBackPressed and onStop look it up to dismiss whichever one is showing.
     */
    private static final String RESULT_TAG = "RESULT_TAG";

    /**
     * Also used as the WorkManager tag, so cancelAllWorkByTag(LOG_TAG) in cancelNotifications
     * removes the checkout reminders that sendNotification queued under it.
     */
    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Flash choice from the speed-dial menu. resetCamera applies it only when the opened camera
     * supports the "on" mode, and updateFloatingMenu offers the opposite toggle.
     */
    private boolean isFlashOn = false;

    private SelfEnrollFragment selfEnrollFragment;
    private MediaPlayer shootMP;

    /**
     * Display orientation computed in resetCamera. ProcessEvent and the multi-face path rotate
     * each captured image by it, negated for the front camera, so 90 becomes -90.
     */
    private int cameraOrientation;
    /**
     * Set by getCamera and switchCurrentCamera. It chooses the rotation sign for captured images
     * and is the key under which the aspect-ratio dialog reads and saves a resolution.
     */
    private boolean isFrontCamera = true;

    private NavigationView navigationView;
    private TextureView previewTexture;

    private TextView txtHeader;
    private TextView txtPersonEmail;
    private ImageView personStatusView;
    private TextView headerSubText;
    private TextView txtSubHeader;
    private CircleImageView headerImage;
    private TextView headerText;
    private ImageView imgRegistrationMode;
    private ImageView imgThumbnail;
    private ImageView imgLocation;
    private TextView txtLocation;
    private TextView txtRegistrationMode;

    /**
     * Event type of the last pressed button, null for the plain capture and record buttons.
     * onPictureTaken and the biometric success callback read it later, so it must be set before
     * the capture or the prompt starts.
     */
    private EventType eventType;
    /**
     * Open camera or null. Each path that reopens it first clears the preview callback, stops the
     * preview and releases it, then calls resetCamera. The capture handlers return early while it
     * is null.
     */
    private Camera mCamera;
    /**
     * Both flags are reloaded from settings in onStart, so a change made on the settings screen
     * applies when this screen comes back.
     */
    private boolean isPlayShutter = false;
    private boolean isFaceCropEnabled = false;
    private Timer checkUpdateTimer;

    private SpeedDialView floatingActionMenu;
    private SpeedDialActionItem switchCameraButton;
    private SpeedDialActionItem aspectRatioButton;
    private SpeedDialActionItem flashOnButton;
    private SpeedDialActionItem flashOffButton;
    private SpeedDialActionItem multiFaceOnCameraButton;
    private SpeedDialActionItem multiFaceOffCameraButton;
    private SpeedDialActionItem infoButton;
    private FloatingActionButton captureButton;
    private Button captureCheckin;
    private Button captureCheckout;

    /**
     * Shown only while the multi-face path reloads the group's users before opening the session
     * screen.
     */
    private View synchronizeProgressView;

    /**
     * Scans the cameras for the first one whose facing equals the stored setting, so the setting
     * holds a facing constant, not an index. It returns that camera's info and index and stores
     * the facing again. If none matches, the last camera scanned is returned and its facing
     * overwrites the stored value. With no cameras the loop never runs and null is returned. One
     * CameraInfo object is refilled on each pass, so the returned pair's info is the data of the
     * last camera read.
     */
    private Pair<Camera.CameraInfo, Integer> getCamera() {
        Camera.CameraInfo cam = new Camera.CameraInfo();
        int totalCameras = Camera.getNumberOfCameras();
        int camId = SettingsUtil.getCurrentCamera();
        Pair<Camera.CameraInfo, Integer> ret = null;
        for (int i = 0; i < totalCameras; i++) {
            Camera.getCameraInfo(i, cam);
            // isFrontCamera follows every camera inspected, so when nothing matches it describes
            // the last camera, which is the one returned.
            isFrontCamera = cam.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            ret = new Pair<Camera.CameraInfo, Integer>(cam, i);
            if (camId == cam.facing) {
                isFrontCamera = camId == Camera.CameraInfo.CAMERA_FACING_FRONT;
                SettingsUtil.setCurrentCamera(cam.facing);
                return new Pair<Camera.CameraInfo, Integer>(cam, i);
            }
        }
        SettingsUtil.setCurrentCamera(cam.facing);
        return ret;
    }

    /**
     * Picks the location source from the GPS_REQUIREMENT device setting. ALWAYS_GPS uses only the
     * current fix and yields null without one. GPS_PREFERED falls back to the predefined location.
     * Any other value uses the predefined location alone. The setting string goes through valueOf,
     * which throws IllegalArgumentException for a name the enum lacks.
     */
    private NCheckLocation getLocation() {
        NCheckLocation lastLocation = null;
        GPSRequirementKey gpsRequirement = GPSRequirementKey.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.GPS_REQUIREMENT));
        if (gpsRequirement == GPSRequirementKey.ALWAYS_GPS) {
            Location location = LocationUtil.getCurrentBestLocation();
            if (location != null) {
                String address = LocationUtil.getAddress();
                lastLocation = new NCheckLocation(location, address);
            }
        } else if (gpsRequirement == GPSRequirementKey.GPS_PREFERED) {
            Location location = LocationUtil.getCurrentBestLocation();
            if (location != null) {
                String address = LocationUtil.getAddress();
                lastLocation = new NCheckLocation(location, address);
            } else {
                lastLocation = SettingsUtil.getPredefinedLocation(this);
            }
        } else {//Accept predefined location
            lastLocation = SettingsUtil.getPredefinedLocation(this);
        }
        return lastLocation;
    }

    /**
     * Chooses which capture panel is visible. Personal devices with ALLOW_WITHOUT_BIOMETRIC get
     * the non-biometric panel. Other personal devices get the camera when the authentication mode
     * names face or client verification is off, and the fingerprint panel otherwise. Group devices
     * always get the camera. ENABLE_MANUAL_EVENTS swaps the single button for a check-in/check-out
     * pair. The three camera buttons are re-enabled first, so this call also clears a disabled
     * state left by an earlier capture.
     */
    private void handleEventSelectionControls() {
        captureCheckin.setEnabled(true);
        captureCheckout.setEnabled(true);
        captureButton.setEnabled(true);
        if (DeviceSettings.isPersonalRegistration()) {  //Person Checkin and Checkout
            if (Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_WITHOUT_BIOMETRIC))) {
                // The non-biometric panel replaces the preview, the capture buttons and the menu
                // entirely; resetCamera also skips opening a camera in this mode.
                captureCheckin.setVisibility(View.GONE);
                captureCheckout.setVisibility(View.GONE);
                captureButton.hide();
                previewTexture.setVisibility(View.GONE);
                fingerprintView.setVisibility(View.GONE);
                floatingActionMenu.hide();
                nonbioView.setVisibility(View.VISIBLE);
                if (!Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ENABLE_MANUAL_EVENTS))) {
                    nonBioRecordBtn.setVisibility(View.VISIBLE);
                    nonBioCheckinBtn.setVisibility(View.GONE);
                    nonBioCheckoutBtn.setVisibility(View.GONE);
                } else {
                    nonBioRecordBtn.setVisibility(View.GONE);
                    nonBioCheckinBtn.setVisibility(View.VISIBLE);
                    nonBioCheckoutBtn.setVisibility(View.VISIBLE);
                }
            } else {
                nonbioView.setVisibility(View.GONE);
                // Face mode wins over client verification: with "ncheck_face" in the mode the
                // camera is shown even when ALLOW_VERIFY_BY_CLIENT is true.
                if (SettingsUtil.getAuthenticationMode(this).contains("ncheck_face") ||
                        !Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_VERIFY_BY_CLIENT))) {
                    fingerprintView.setVisibility(View.GONE);
                    floatingActionMenu.show();
                    previewTexture.setVisibility(View.VISIBLE);
                    if (Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ENABLE_MANUAL_EVENTS))) {
                        captureCheckin.setVisibility(View.VISIBLE);
                        captureCheckout.setVisibility(View.VISIBLE);
                        captureButton.hide();
                    } else {
                        captureCheckin.setVisibility(View.GONE);
                        captureCheckout.setVisibility(View.GONE);
                        captureButton.show();
                    }
                } else {
                    fingerprintView.setVisibility(View.VISIBLE);
                    previewTexture.setVisibility(View.GONE);
                    captureCheckin.setVisibility(View.GONE);
                    captureCheckout.setVisibility(View.GONE);
                    captureButton.hide();
                    floatingActionMenu.hide();
                    if (Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ENABLE_MANUAL_EVENTS))) {
                        btnFingerprintCheckin.setVisibility(View.VISIBLE);
                        btnFingerprintCheckout.setVisibility(View.VISIBLE);
                        btnFingerprintRecord.setVisibility(View.GONE);
                    } else {
                        btnFingerprintCheckin.setVisibility(View.GONE);
                        btnFingerprintCheckout.setVisibility(View.GONE);
                        btnFingerprintRecord.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            nonbioView.setVisibility(View.GONE);
            previewTexture.setVisibility(View.VISIBLE);
            fingerprintView.setVisibility(View.GONE);
            floatingActionMenu.show();
            // The multi-face branch of onPictureTaken never reads eventType, so the manual
            // check-in/check-out pair appears only while multi-face is off.
            if (Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ENABLE_MANUAL_EVENTS)) && !SettingsActivity.isMultifaceEnabled(this)) {
                captureCheckin.setVisibility(View.VISIBLE);
                captureCheckout.setVisibility(View.VISIBLE);
                captureButton.hide();
            } else {
                captureCheckin.setVisibility(View.GONE);
                captureCheckout.setVisibility(View.GONE);
                captureButton.show();
            }
        }
    }

    /**
     * Runs after a capture, fingerprint match or non-biometric press on devices with restricted
     * areas. There are three outcomes: accepted starts ProcessEvent at once; bypassable opens a
     * dialog that sends the event only after a comment is typed; refused shows the reason and
     * re-enables the buttons so the user can retry. imageBytes is null for fingerprint and
     * non-biometric events, and doInBackground treats that as no image.
     */
    private void handleLocationRestrictions(final byte[] imageBytes, final EventType eventType, String employeeCode) {
        // Read once and kept final, so the dialog's listeners later send this same location even
        // if a newer fix arrives while the dialog is open.
        final NCheckLocation lastLocation = getLocation();
        // The result also tells whether any location was available at all, which the dialog title
        // and the toast below both use.
        LocationUtil.LocationRestrictionInfo restrictionInfo = LocationUtil.checkInsideRestrictedArea(lastLocation, DeviceSettings.getRestrictedLocations());
        if (restrictionInfo.isAccepted()) {
            // executeOnExecutor with the thread pool lets this task run in parallel with other
            // AsyncTasks instead of queueing on the serial default executor.
            processEvent = new ProcessEvent(lastLocation, eventType, employeeCode);
            processEvent.executeOnExecutor(ProcessEvent.THREAD_POOL_EXECUTOR, imageBytes);
        } else if (restrictionInfo.isBypassable()) {
            View promptsView = LayoutInflater.from(this).inflate(R.layout.dialog_location_restriction, null);
            final TextView txtHeaderMsg = promptsView.findViewById(R.id.txtUserTitle);
            final TextView txtUserMsg = promptsView.findViewById(R.id.txtUserMessage);
            if (restrictionInfo.isLocationAvailable()) {
                txtHeaderMsg.setText(R.string.location_not_inside);
            } else {
                txtHeaderMsg.setText(R.string.location_not_available);
            }
            txtUserMsg.setText(R.string.enter_bypass_comment);
            // Both buttons get null listeners here and real handlers in onShow. A click therefore
            // does not close the dialog by itself, which lets an empty comment keep it open with
            // an error.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog
                    .Builder(this)
                    .setPositiveButton(getString(R.string.msg_bypass), null)
                    .setNegativeButton(getString(R.string.msg_cancel), null)
                    .setView(promptsView);
            final AlertDialog bypassTextDialog = alertDialogBuilder.create();

            // A window feature must be requested before the dialog installs its content, which
            // happens when it is shown, so this comes before show().
            bypassTextDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Back and outside touches cannot close it, because only the Cancel handler re-enables
            // the capture and fingerprint buttons.
            bypassTextDialog.setCancelable(false);
            bypassTextDialog.setCanceledOnTouchOutside(false);
            bypassTextDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // getButton returns the dialog's buttons only once the dialog has been created
                    // and shown, which is why the listeners are attached inside onShow.
                    Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText edtComment = ((EditText) view.getRootView().findViewById(R.id.edtComment));
                            // Any comment of non-zero length is accepted, including one made only
                            // of spaces.
                            if (edtComment.getText().length() > 0) {
                                // Built with the bypass constructor, so the typed comment travels
                                // to the server through RegisterEventData.setBypass.
                                processEvent = new ProcessEvent(edtComment.getText().toString(), lastLocation, eventType, employeeCode);
                                processEvent.executeOnExecutor(ProcessEvent.THREAD_POOL_EXECUTOR, imageBytes);
                                dialog.dismiss();
                            } else {
                                edtComment.setError(getString(R.string.enter_a_bypass_comment));
                            }
                        }
                    });
                    Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancelling drops the event, so every camera and fingerprint button
                            // is re-enabled for another attempt.
                            captureButton.setEnabled(true);
                            captureCheckin.setEnabled(true);
                            captureCheckout.setEnabled(true);
                            btnFingerprintCheckin.setEnabled(true);
                            btnFingerprintCheckout.setEnabled(true);
                            btnFingerprintRecord.setEnabled(true);
                            dialog.dismiss();
                        }
                    });
                }
            });
            bypassTextDialog.show();
        } else {
            Toast locationErrorToast;
            if (!restrictionInfo.isLocationAvailable()) {
                locationErrorToast = Toast.makeText(this, R.string.location_not_available_check_settings, Toast.LENGTH_LONG);
            } else if (restrictionInfo.getDistance() > restrictionInfo.getRadius()) {
                locationErrorToast = Toast.makeText(this, getString(R.string.location_away_from_restricted,
                        restrictionInfo.getDistance(), restrictionInfo.getCurrentAccuracy()), Toast.LENGTH_LONG);
            } else {
                locationErrorToast = Toast.makeText(this, R.string.location_accuracy_not_enough, Toast.LENGTH_LONG);
            }
            locationErrorToast.show();
            // All six buttons are re-enabled because either the camera path or the fingerprint
            // path may have led here.
            captureButton.setEnabled(true);
            captureCheckin.setEnabled(true);
            captureCheckout.setEnabled(true);
            btnFingerprintRecord.setEnabled(true);
            btnFingerprintCheckout.setEnabled(true);
            btnFingerprintCheckin.setEnabled(true);
        }
    }

    /**
     * Builds the BiometricPrompt only when fingerprint is part of the authentication mode and
     * client verification is allowed, and only while biometricManager is null. onResume nulls it,
     * so hardware and enrolment are checked again on each resume. Without those settings the
     * prompt is cleared and the fingerprint buttons are disabled. The buttons are enabled at the
     * top, so when the manager already exists they simply stay enabled.
     */
    private void initializeFingerPrint() {
        btnFingerprintRecord.setEnabled(true);
        btnFingerprintCheckin.setEnabled(true);
        btnFingerprintCheckout.setEnabled(true);
        if (SettingsUtil.getAuthenticationMode(this).contains("fingerprint") &&
                Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_VERIFY_BY_CLIENT))) {
            if (biometricManager == null) {
                biometricManager = BiometricManager.from(this);
                // canAuthenticate sorts the device into ready, no hardware, hardware unavailable
                // or nothing enrolled. Any other code leaves isFingerScannerAvailable at its
                // previous value.
                switch (biometricManager.canAuthenticate()) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        isFingerScannerAvailable = true;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        isFingerScannerAvailable = false;
                        Toast.makeText(MainActivity.this, R.string.no_fingerprint_hardware_detected,
                                Toast.LENGTH_LONG).show();
                        LoggerUtil.log("LOG_TAG", "checkFingerprintScanner No fingerprint biometric available");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        isFingerScannerAvailable = false;
                        Toast.makeText(this, R.string.fingerprint_hardware_currently_unavailable, Toast.LENGTH_LONG).show();
                        LoggerUtil.log("LOG_TAG", "checkFingerprintScanner Biometric features are currently unavailable.");
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        isFingerScannerAvailable = false;
                        if (snackBar != null) {
                            snackBar.dismiss();
                        }
                        // LENGTH_INDEFINITE keeps the enrol hint visible until it is dismissed.
                        // Its action opens the system security settings so a fingerprint can be
                        // added there.
                        snackBar = Snackbar
                                .make(previewTexture, getString(R.string.no_fingerprint_template_found), Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.enroll, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent securitySettingIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                        startActivity(securitySettingIntent);
                                    }
                                });
                        this.hideNavigationBar();
                        snackBar.show();
                        LoggerUtil.log("LOG_TAG", "checkFingerprintScanner The user hasn't enroll biometric templates");
                        break;
                }
                if (isFingerScannerAvailable) {
                    btnFingerprintRecord.setEnabled(true);
                    btnFingerprintCheckin.setEnabled(true);
                    btnFingerprintCheckout.setEnabled(true);
                    // Authentication callbacks arrive on a background thread, which is why each
                    // handler posts its UI work with runOnUiThread.
                    Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                    biometricPrompt = new BiometricPrompt(MainActivity.this,
                            executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode,
                                                          final CharSequence errString) {
                            // Errors include the user pressing the prompt's Cancel button. The
                            // buttons are re-enabled on the UI thread so another attempt can
                            // start.
                            super.onAuthenticationError(errorCode, errString);
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, getString(R.string.biomitric_prompt_finger_error, errorCode, errString), Toast.LENGTH_LONG).show();
                                    btnFingerprintCheckin.setEnabled(true);
                                    btnFingerprintCheckout.setEnabled(true);
                                    btnFingerprintRecord.setEnabled(true);
                                }
                            });
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Fingerprint events carry no image. The restricted path gets
                                    // null, and the direct path gets new byte[0][0], a zero-length
                                    // varargs array, so doInBackground sees data.length == 0. In
                                    // both cases no face data is attached. The registered person's
                                    // employee code identifies who authenticated.
                                    if (LocationUtil.isRestricted(DeviceSettings.getRestrictedLocations())) {
                                        handleLocationRestrictions(null, eventType, DeviceSettings.getPerson().getEmployeeCode());
                                    } else {
                                        new ProcessEvent(getLocation(), eventType, DeviceSettings.getPerson().getEmployeeCode())
                                                .executeOnExecutor(ProcessEvent.THREAD_POOL_EXECUTOR, new byte[0][0]);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            LoggerUtil.log(LOG_TAG, "Finger is not recognized.");
                        }
                    });
                    // Built once together with the prompt and reused by all three fingerprint
                    // buttons.
                    BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
                    builder.setTitle(getResources().getString(R.string.biometric_propmpt_info_title));
                    builder.setSubtitle("");
                    builder.setDescription(getResources().getString(R.string.biometric_propmpt_info_desc));
                    // PromptInfo requires a negative button text when device-credential fallback
                    // is not allowed. Pressing that button arrives in onAuthenticationError.
                    builder.setNegativeButtonText(getResources().getString(R.string.msg_cancel));
                    promptInfo = builder.build();
                    btnFingerprintRecord.setEnabled(true);
                    btnFingerprintCheckin.setEnabled(true);
                    btnFingerprintCheckout.setEnabled(true);
                } else {
                    // With no usable scanner the fingerprint buttons are disabled. The panel
                    // chosen by handleEventSelectionControls is left as it is.
                    btnFingerprintRecord.setEnabled(false);
                    btnFingerprintCheckin.setEnabled(false);
                    btnFingerprintCheckout.setEnabled(false);
                }
            }
        } else {
            promptInfo = null;
            biometricManager = null;
            btnFingerprintRecord.setEnabled(false);
            btnFingerprintCheckin.setEnabled(false);
            btnFingerprintCheckout.setEnabled(false);
            if (snackBar != null) {
                snackBar.dismiss();
            }
        }
    }

    /**
     * True only when the open camera lists the "on" flash mode. A camera offering only other
     * modes, a null mode list (reported by cameras without flash), or no open camera all give
     * false.
     */
    private boolean isFlashAvailable() {
        boolean isAvailable = false;
        Camera.Parameters parameters;
        if (mCamera != null) {
            parameters = mCamera.getParameters();

            List<String> supportedFlashTypes = parameters.getSupportedFlashModes();
            if (supportedFlashTypes != null) {
                for (String supportedFlashType : supportedFlashTypes) {
                    if ("on".equals(supportedFlashType)) {
                        isAvailable = true;
                        break;
                    }
                }
            }
        }
        return isAvailable;
    }

    /**
     * Opens and configures the camera and starts the preview on previewTexture. Callers release
     * any previous mCamera first, because opening a camera this process still holds fails and is
     * only logged by the catch. Nothing happens in non-biometric personal mode, which shows no
     * preview, or while face capture is blocked. Preview and picture use the same size, and the
     * texture view is resized from that size and the display size.
     */
    private void resetCamera() {
        Camera.Parameters parameters;
        if (DeviceSettings.isPersonalRegistration() && Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ALLOW_WITHOUT_BIOMETRIC))) {
            LoggerUtil.log(LOG_TAG, "Non bio attendance mode");
        } else {
            //Get camera access
            if (!DeviceSettings.isBlocked(IdDataSubType.FACE)) {
                try {
                    LoggerUtil.log(LOG_TAG, "Resetting camera");
                    Pair<Camera.CameraInfo, Integer> ret = getCamera();
                    int camId = ret.second;
                    Camera.CameraInfo cam = ret.first;
                    // If the camera cannot be opened this throws, the outer catch logs it, and
                    // mCamera keeps its previous value while the menu below is still rebuilt.
                    mCamera = Camera.open(camId);
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    display.getMetrics(new DisplayMetrics());
                    // Computed from the camera's mounting info and the current display rotation;
                    // the same value later rotates every captured image.
                    cameraOrientation = CameraUtil.getCameraOrientation(cam, display.getRotation());
                    mCamera.setDisplayOrientation(cameraOrientation);
                    parameters = mCamera.getParameters();
                    Camera.Size previewSize = CameraUtil.getPreviewSize(parameters, isFrontCamera);
                    int width = previewSize.width;
                    int height = previewSize.height;
                    parameters.setPreviewSize(width, height);
                    parameters.setPictureSize(width, height);
                    // Flash is set only when both requested and supported; otherwise the camera
                    // keeps its default flash mode.
                    if (isFlashOn && isFlashAvailable()) {
                        parameters.setFlashMode("on");
                    }
                    mCamera.setParameters(parameters);
                    Point size = new Point();
                    display.getSize(size);
                    Point layoutsize = CameraUtil.getLayoutParameters(width, height, size.x, size.y);
                    final ViewGroup.LayoutParams cameraParam = previewTexture.getLayoutParams();
                    cameraParam.width = layoutsize.x;
                    cameraParam.height = layoutsize.y;
                    previewTexture.setLayoutParams(cameraParam);
                    try {
                        mCamera.setPreviewTexture(previewTexture.getSurfaceTexture());
                        mCamera.startPreview();
                    } catch (IOException ioe) {
                    }
                } catch (Exception e) {
                    LoggerUtil.log(LOG_TAG, "Cannot connect to camera service");
                    LoggerUtil.log(LOG_TAG, e.toString());
                }
                // Runs whether or not opening succeeded, so the flash item follows the camera
                // actually open.
                updateFloatingMenu();
            } else {
                LoggerUtil.log(LOG_TAG, "Camera is blocked");
            }
        }
    }

    /**
     * Re-register shows on any registered device, and personal events and reports only on personal
     * registrations. Unregistered devices see none of the three. The early return skips the last
     * line, which hides reports in every other case.
     */
    private void resetNavigationMenu() {
        final Menu menu = navigationView.getMenu();
        final MenuItem itemPersonEvents = menu.findItem(R.id.nav_personal_events);
        final MenuItem itemPersonReport = menu.findItem(R.id.nav_personal_reports);
        final MenuItem itemReregister = menu.findItem(R.id.nav_reregister);
        if (DeviceSettings.isRegistered()) {
            itemReregister.setVisible(true);
            if (DeviceSettings.isPersonalRegistration()) {
                itemPersonEvents.setVisible(true);
                itemPersonReport.setVisible(true);
                return;
            } else {
                itemPersonEvents.setVisible(false);
            }
        } else {
            itemPersonEvents.setVisible(false);
            itemReregister.setVisible(false);
        }

        itemPersonReport.setVisible(false);
    }

    /**
     * Refreshes the header, status icon and capture controls from DeviceSettings. Unregistered
     * devices get a blank header, no capture buttons and no status icon. Registered ones get the
     * thumbnail, two header lines, the server address and its cloud or server icon, then the
     * capture panel and fingerprint setup. It runs on every resume and after each device update
     * from the ping task, so it must give the same result when called repeatedly.
     */
    private void resetRegistrationStatus() {
        final boolean multifaceEnabled = SettingsActivity.isMultifaceEnabled(MainActivity.this);
        if (!DeviceSettings.isRegistered()) {
            captureButton.hide();
            captureCheckin.setVisibility(View.GONE);
            captureCheckout.setVisibility(View.GONE);
            headerImage.setImageResource(R.drawable.ic_person_black_48dp);
            headerText.setText("");
            txtHeader.setText("");
            txtSubHeader.setText("");
            headerSubText.setText("");
            updatePersonStatus(null);
            imgThumbnail.setVisibility(View.GONE);
        } else {
            // The stored thumbnail bytes are decoded for the drawer image; without them the
            // default person icon is shown.
            if (DeviceSettings.getThumbnail() != null) {
                headerImage.setImageBitmap(BitmapUtil.toBitmap(DeviceSettings.getThumbnail()));
            } else {
                headerImage.setImageResource(R.drawable.ic_person_black_48dp);
            }
            // getHeaders must return at least two entries: index 0 is the title and index 1 the
            // subtitle, each shown both in the drawer and on the main screen.
            String[] headers = DeviceSettings.getHeaders();

            headerText.setText(headers[0]);
            txtHeader.setText(headers[0]);
            headerSubText.setText(headers[1]);
            txtSubHeader.setText(headers[1]);
            imgThumbnail.setVisibility(View.VISIBLE);

            txtRegistrationMode.setText(AppSettings.getRemoteURL(this));
            if (AppSettings.isCloud(this)) {
                imgRegistrationMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_cloud_white_blackborder_24dp));
            } else {
                imgRegistrationMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_server_white_blackborder_24));
            }

            if (DeviceSettings.isPersonalRegistration()) {
                txtPersonEmail.setVisibility(View.VISIBLE);
                txtPersonEmail.setText(DeviceSettings.getPerson().getEmail());
                // The email is set first and the view is hidden afterwards when it is null, so a
                // person without an email shows nothing there.
                if (DeviceSettings.getPerson().getEmail() == null) {
                    txtPersonEmail.setVisibility(View.GONE);
                }
                LoggerUtil.log(LOG_TAG, "Updating person status");
                // The status icon follows the type of the last event log DeviceSettings holds, and
                // is hidden when there is none.
                updatePersonStatus((DeviceSettings.getLastEventlog() != null) ? DeviceSettings.getLastEventlog().getEventType() : null);
                imgThumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_person_white_blackborder_24dp));
            } else {
                txtPersonEmail.setVisibility(View.GONE);
                updatePersonStatus(null);
                imgThumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_people_white_blackborder_24dp));
            }
            // Only group devices switch the capture icon to show multi-face mode; personal devices
            // always show the camera icon.
            if (!DeviceSettings.isPersonalRegistration()) {//If not person id device
                if (multifaceEnabled) {
                    captureButton.setImageResource(R.drawable.ic_people_white_48dp);
                } else {
                    captureButton.setImageResource(R.drawable.ic_camera_alt_white_48dp);
                }
            } else {
                captureButton.setImageResource(R.drawable.ic_camera_alt_white_48dp);
            }
            // onResume calls initializeFingerPrint again right after this. The second call finds
            // biometricManager already set and skips the rebuild.
            handleEventSelectionControls();
            initializeFingerPrint();
        }
        resetNavigationMenu();
        updateFloatingMenu();
    }

    /**
     * Created anew in each onStart and shut down in onStop, or from inside the task when a local
     * server's certificate fails the handshake.
     */
    private ScheduledExecutorService scheduledPingTaskExecutor;

    /**
     * Polls the server for device changes. The first run comes 5 s after start, then each run
     * starts 300 s after the previous one ends, so a slow call delays the next one instead of
     * overlapping it. When the server reports a change, the camera is reopened and the
     * registration UI rebuilt on the UI thread. A failed TLS handshake with a non-cloud server
     * stops the polling and checks the server certificate against the stored public key, asking
     * the user about trust if validation fails.
     */
    void schedulePingTask() {
        scheduledPingTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduledPingTaskExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // compareAndSet lets only one update run at a time; a run that finds the flag
                // already set only logs.
                if (isUpdating.compareAndSet(false, true)) {
                    LoggerUtil.log(LOG_TAG, "Update device");
                    DebuggerUtil.simulateDelay();
                    try {
                        // The device view is sent and the server's reply is merged by
                        // DeviceSettings.updateDevice, whose boolean result decides whether the
                        // camera and UI are rebuilt.
                        NCheckResponse<DeviceView> response = DataService.updateDevice(DeviceSettings.getDevice(false));
                        if (response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                            boolean isUpdated = DeviceSettings.updateDevice(response.getReturnValue());
                            if (isUpdated) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The camera is released before resetCamera, which opens
                                        // it again and would fail on a camera still held.
                                        if (mCamera != null) {
                                            mCamera.setPreviewCallback(null);
                                            mCamera.stopPreview();
                                            mCamera.release();
                                            mCamera = null;
                                        }
                                        resetCamera();
                                        resetRegistrationStatus();
                                    }
                                });
                            }
                        }
                    } catch (SSLHandshakeException ex) {
                        // Only a non-cloud URL gets the certificate check; for cloud servers the
                        // handshake failure ends this run and polling continues.
                        if (!AppSettings.isCloud(MainActivity.this)) {
                            // Polling stops here and restarts only with the next onStart.
                            scheduledPingTaskExecutor.shutdown();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetCamera();
                                    resetRegistrationStatus();
                                }
                            });
                            // The certificate is fetched from the configured URL on this
                            // background thread, after the UI refresh has been posted.
                            final String url = AppSettings.getRemoteURL(MainActivity.this);
                            byte[] certificate = NetworkUtil.getCertificate(url);
                            Pair<SSLContext, X509TrustManager> defaultSslContext = SSLUtil.getSslContextForCertificateFile(certificate);
                            // A one-entry chain holding the first accepted issuer, handed to the
                            // trust dialog if validation fails.
                            final X509Certificate[] chain = new X509Certificate[1];
                            // An empty issuer list skips validation, so no dialog appears.
                            if (defaultSslContext.second.getAcceptedIssuers().length > 0) {
                                PublicKey publicKey = AppSettings.getPublicKey(MainActivity.this);
                                chain[0] = defaultSslContext.second.getAcceptedIssuers()[0];
                                try {
                                    NetworkUtil.validateCertificate(url, publicKey);
                                } catch (Exception e) {
                                    // TrustCertificateRunnable receives the validation error and
                                    // the one-entry chain and runs on the UI thread.
                                    runOnUiThread(new TrustCertificateRunnable(MainActivity.this, e, chain));
                                }
                            }
                        }
                    } finally {
                        // Released in finally so the next run can start after a success, a
                        // handshake failure or any other exception.
                        isUpdating.set(false);
                    }
                } else {
                    LoggerUtil.log(LOG_TAG, "Already updating");
                }
            }
        }, 5, 300, TimeUnit.SECONDS);
    }

    /**
     * Back is handled in priority order. An open drawer is closed; else a result dialog is
     * dismissed; else an active multi-face session returns to its screen; else group devices ask
     * before exiting. Personal devices with nothing open get the default behaviour.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if ((getSupportFragmentManager().findFragmentByTag(RESULT_TAG)) != null) {
            captureButton.setEnabled(true);
            Fragment prev = getSupportFragmentManager().findFragmentByTag(RESULT_TAG);
            if (prev != null) {
                DialogFragment df = (DialogFragment) prev;
                df.dismiss();
            }
            // On personal devices closing a result also closes this screen.
            if (DeviceSettings.isPersonalRegistration()) {
                finish();
            }
        } else if (!DeviceSettings.isPersonalRegistration() && SettingsActivity.isMultifaceEnabled(this) && MultifaceSession.isSessionStarted()) {
            // During a multi-face session back returns to the session screen instead of leaving
            // it.
            startActivity(new Intent(this, MultiFaceSessionActivity.class));
        } else if (!DeviceSettings.isPersonalRegistration()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.are_you_sure_you_want_to_exit))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Guard shared by the ping runs; it stays set for the duration of one device update.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    /**
     * Called only for configuration changes the activity declares it handles itself. The camera is
     * released and reopened so resetCamera recomputes orientation and preview layout for the new
     * rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        resetCamera();
    }

    /**
     * Binds views, creates the speed-dial items and capture listeners, and prepares the location
     * client and callback. The fingerprint and non-biometric views are bound later in
     * onPostCreate, and the camera opens only once the preview texture is available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and fullscreen flags come before setContentView, because window features must
        // be requested before the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        previewTexture = findViewById(R.id.texture_preview);
        View touchView = findViewById(R.id.touch_layout);
        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        headerImage = headerView.findViewById(R.id.itemPersonImage);
        headerText = headerView.findViewById(R.id.headerText);
        txtHeader = findViewById(R.id.txt_registration_to);
        txtPersonEmail = findViewById(R.id.txt_person_email);
        txtSubHeader = findViewById(R.id.txt_customer);
        txtRegistrationMode = findViewById(R.id.txt_registration_mode);
        headerSubText = headerView.findViewById(R.id.headerSubText);
        imgRegistrationMode = findViewById(R.id.img_registration_mode);
        imgThumbnail = findViewById(R.id.img_registration_to);
        imgLocation = findViewById(R.id.img_location);
        txtLocation = findViewById(R.id.txt_location);
        Button footerText = findViewById(R.id.footer_button);
        Button btnBuyNow = findViewById(R.id.btn_buy_now);
        btnBuyNow.setVisibility(View.GONE);
        footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateApp();
            }
        });
        btnBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpgradeNow();
            }
        });

        personStatusView = findViewById(R.id.image_person_status);
        synchronizeProgressView = findViewById(R.id.synchronize_progress_view);

        // Shutter sound player, started by the camera's shutter callback when isPlayShutter is set
        // and released in onDestroy.
        shootMP = MediaPlayer.create(this, R.raw.shutter_sound);
        // Gives each speed-dial item a random id; the selection listener tells the items apart by
        // comparing them with equals against the stored fields.
        Random rand = new Random(System.currentTimeMillis());

        floatingActionMenu = findViewById(R.id.fab_menu);

        switchCameraButton = new SpeedDialActionItem.Builder(rand.nextInt(Integer.MAX_VALUE),
                R.drawable.ic_switch_camera_white_24dp)
                .create();
        aspectRatioButton = new SpeedDialActionItem.Builder(rand.nextInt(Integer.MAX_VALUE),
                R.drawable.ic_aspect_ratio_white_24dp)
                .create();
        flashOnButton = new SpeedDialActionItem.Builder(rand.nextInt(Integer.MAX_VALUE),
                R.drawable.ic_flash_on_white_24dp)
                .create();
        flashOffButton = new SpeedDialActionItem.Builder(rand.nextInt(Integer.MAX_VALUE),
                R.drawable.ic_flash_off_white_24dp)
                .create();
        multiFaceOnCameraButton = new SpeedDialActionItem.Builder(rand.nextInt(Integer.MAX_VALUE),
                R.drawable.ic_people_white_24dp)
                .create();
        multiFaceOffCameraButton = new SpeedDialActionItem.Builder(rand.nextInt(Integer.MAX_VALUE),
                R.drawable.ic_people_off_white_24dp)
                .create();
        infoButton = new SpeedDialActionItem.Builder(rand.nextInt(Integer.MAX_VALUE),
                R.drawable.ic_info_outline_white_24dp)
                .create();

        // Every branch returns false, which, per the library comment below, closes the menu after
        // the tap. Items that affect the camera release it and call resetCamera, so the new
        // facing, resolution or flash mode applies to a freshly opened camera.
        floatingActionMenu.setOnActionSelectedListener(actionItem -> {
                if (actionItem.equals(switchCameraButton)) {
                    // switchCurrentCamera only updates the stored facing and isFrontCamera; the
                    // release and reopen below put it into effect.
                    switchCurrentCamera();
                    if (mCamera != null) {
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    resetCamera();
                    floatingActionMenu.close();
                    return false; // true to keep the Speed Dial open
                } else if (actionItem.equals(aspectRatioButton) && mCamera != null) {
                    List<CameraResolution> cameraResolutions = CameraUtil.getResolutions(mCamera.getParameters());
                    final CameraResolutionDialogFragment resolutionFragment = new CameraResolutionDialogFragment();
                    // The saved resolution for this facing preselects its row. indexOf gives -1
                    // when that size is not among the camera's sizes, and Math.max turns it into
                    // 0; for example, a saved 1920x1080 on a camera without it preselects the
                    // first entry.
                    int[] camResolution = SettingsUtil.getCamResolution(isFrontCamera);
                    CameraResolution selectedResolution = new CameraResolution(camResolution[0], camResolution[1]);
                    resolutionFragment.setCameraResolutions(
                            cameraResolutions,
                            Math.max(cameraResolutions.indexOf(selectedResolution), 0),
                            new CameraResolutionDialogFragment.CameraResolutionPickListener() {
                                @Override
                                public void onCameraResolutionPick(CameraResolution resolution) {
                                    // Saved under the current facing, then the camera is reopened
                                    // so resetCamera picks it up.
                                    SettingsUtil.setCameraResolution(resolution.getWidth(),
                                            resolution.getHeight(),
                                            isFrontCamera);
                                    if (mCamera != null) {
                                        mCamera.setPreviewCallback(null);
                                        mCamera.stopPreview();
                                        mCamera.release();
                                        mCamera = null;
                                    }
                                    resetCamera();
                                    resolutionFragment.dismiss();
                                }
                            }
                    );
                    resolutionFragment.setCancelable(true);
                    resolutionFragment.show(getSupportFragmentManager(), "Select  camera resolution");
                    floatingActionMenu.close();
                    return false; // true to keep the Speed Dial open
                } else if (actionItem.equals(flashOnButton)) {
                    // The flag takes effect only after the reopen below, because resetCamera sets
                    // the flash mode while configuring the camera.
                    isFlashOn = true;
                    if (mCamera != null) {
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    resetCamera();
                    floatingActionMenu.close();
                    return false; // true to keep the Speed Dial open
                } else if (actionItem.equals(flashOffButton)) {
                    isFlashOn = false;
                    if (mCamera != null) {
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    resetCamera();
                    floatingActionMenu.close();
                    return false; // true to keep the Speed Dial open
                } else if (actionItem.equals(multiFaceOnCameraButton)) {
                    // Turning multi-face on starts a fresh session and hides the
                    // check-in/check-out pair, since the multi-face path ignores eventType.
                    if (!SettingsActivity.isMultifaceEnabled(MainActivity.this)) {
                        captureCheckin.setVisibility(View.GONE);
                        captureCheckout.setVisibility(View.GONE);
                        captureButton.setImageResource(R.drawable.ic_people_white_48dp);
                        captureButton.show();
                        MultifaceSession.resetSession();
                        SettingsActivity.setMultiFaceMode(MainActivity.this, true);
                    }
                    floatingActionMenu.close();
                    updateFloatingMenu();
                    return false; // true to keep the Speed Dial open

                } else if (actionItem.equals(multiFaceOffCameraButton)) {
                    if (SettingsActivity.isMultifaceEnabled(MainActivity.this)) {
                        // With a session in progress the user must confirm, because switching off
                        // resets the session; without one the mode switches at once.
                        if (MultifaceSession.isSessionStarted()) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
                            adb.setTitle(R.string.exit_multiface_session);

                            adb.setMessage(R.string.confirm_cancel_multiface_session)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MultifaceSession.resetSession();
                                            SettingsActivity.setMultiFaceMode(MainActivity.this, false);
                                            captureButton.setImageResource(R.drawable.ic_camera_alt_white_48dp);
                                        }
                                    });

                            AlertDialog ad = adb.create();
                            ad.show();
                        } else {
                            SettingsActivity.setMultiFaceMode(MainActivity.this, false);
                            captureButton.setImageResource(R.drawable.ic_camera_alt_white_48dp);
                        }
                        handleEventSelectionControls();
                    }
                    floatingActionMenu.close();
                    updateFloatingMenu();
                    return false; // true to keep the Speed Dial open

                } else if (actionItem.equals(infoButton)) {
                    // Opens the client documentation page on the configured server host, over
                    // HTTPS, in a browser.
                    String remoteUrl = AppSettings.getRemoteURL(MainActivity.this);
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://%1$s/documentation/en/clients.html#title-face-capture-view", remoteUrl)));
                    startActivity(browser);
                    return false; // true to keep the Speed Dial open
                } else {
                    return false; // true to keep the Speed Dial open
                }
        });

        // mCamera is still null here, so no flash toggle appears until resetCamera rebuilds the
        // menu.
        updateFloatingMenu();
        captureButton = findViewById(R.id.button_capture);
        captureCheckin = findViewById(R.id.button_checkin);
        captureCheckout = findViewById(R.id.button_checkout);
        // Set up a listener for capture button click
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no open camera there is nothing to take a picture with
                if (mCamera == null) {
                    return;
                }
                // Disabled until ProcessEvent or the multi-face path re-enables it, which blocks a
                // second capture while one is in flight.
                captureButton.setEnabled(false);
                // A plain capture sends no explicit event type.
                eventType = null;
                // takePicture runs after autofocus finishes, whether or not focus succeeded. The
                // shutter callback plays the sound when enabled, and the JPEG arrives in
                // onPictureTaken.
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        mCamera.takePicture(isPlayShutter ? shootMP::start : null, null, MainActivity.this);
                    }
                });
            }
        });
        captureCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera == null) {
                    return;
                }
                // Both manual buttons are disabled together, so no second event can start before
                // the result of this one.
                captureCheckin.setEnabled(false);
                captureCheckout.setEnabled(false);
                eventType = EventType.CHECKIN;
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        mCamera.takePicture(isPlayShutter ? shootMP::start : null, null, MainActivity.this);
                    }
                });
            }
        });
        captureCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera == null) {
                    return;
                }
                captureCheckin.setEnabled(false);
                captureCheckout.setEnabled(false);
                eventType = EventType.CHECKOUT;
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        mCamera.takePicture(isPlayShutter ? shootMP::start : null, null, MainActivity.this);
                    }
                });
            }
        });
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Starts false so onResume requests location updates.
        isRequestingLocationUpdates = false;
        // initialize FusedLocationProviderClient
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Fixed US locale. Lookups run on a separate thread in the callback below because
        // getFromLocation blocks on network I/O.
        geocoder = new Geocoder(getApplicationContext(), Locale.US);

        // Runs on the looper passed in startLocationUpdates. Stores the newest fix in
        // LocationUtil, resolves its first address line on a new thread, and refreshes the
        // location indicator.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult.getLastLocation() != null) {
                    LoggerUtil.log(LOG_TAG, "Location update received");
                    LocationUtil.setLocation(locationResult.getLastLocation());
                    new Thread(() -> {
                        try {
                            // Reads the stored best location again rather than the fix just
                            // received; the NullPointerException catch covers the case where none
                            // is stored.
                            List<Address> addresses = geocoder.getFromLocation(LocationUtil.getCurrentBestLocation().getLatitude(),
                                    LocationUtil.getCurrentBestLocation().getLongitude(), 1);
                            if (addresses != null && addresses.size() > 0) {
                                Address address = addresses.get(0);
                                LocationUtil.setAddress(address.getAddressLine(0));
                            }
                        } catch (IOException | NullPointerException e) {
                            LoggerUtil.log(LOG_TAG, e.toString());
                        }
                    }).start();
                }
                // The indicator is refreshed even when the result carried no last location.
                MainActivity.this.runOnUiThread(() -> {
                    updateLocationUI();
                });
            }
        };

        // Build a location settings request for the shared location request
        new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationUtil.locationRequest);
    }

    /**
     * Sends one attendance event. onPreExecute shows a progress dialog. doInBackground prepares
     * the optional face image, builds RegisterEventData with location, time zone, type and
     * employee code, registers it, and publishes SUCCESS or FAIL. onProgressUpdate shows the
     * result while image uploads continue on side threads. retVal is written on the background
     * thread and read by onProgressUpdate and the upload threads.
     */
    class ProcessEvent extends AsyncTask<byte[], Integer, NCheckResponse<EventReport>> {
        /**
         * Progress codes passed through publishProgress; they choose the branch in
         * onProgressUpdate.
         */
        private static final int SUCCESS = 1;
        private static final int FAIL = 2;
        private static final int IMAGE = 3;
        /**
         * Replaced only by the bypass constructor; otherwise this initial value is sent as the
         * bypass comment.
         */
        private String bypassComment = "";
        final MainActivity mainActivity = MainActivity.this;

        private NCheckLocation lastLocation;
        private EventType eventType;
        private String empCode;

        /**
         * Normal event without a bypass comment. eventType may be null for the plain buttons, and
         * empCode is set only for fingerprint events.
         */
        ProcessEvent(NCheckLocation location, EventType eventType, String empCode) {
            this.lastLocation = location;
            this.eventType = eventType;
            this.empCode = empCode;
        }

        /**
         * Used once the user has typed a comment to get past a location restriction.
         */
        ProcessEvent(String bypassComment, NCheckLocation location, EventType eventType, String empCode) {
            this.bypassComment = bypassComment;
            this.lastLocation = location;
            this.eventType = eventType;
            this.empCode = empCode;
        }

        /**
         * Cancels the most recent event on a separate thread. CancelLastEventRunnable applies the
         * reply on the UI thread.
         */
        private void cancelLastEvent(Eventlog eventlog) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                NCheckResponse<Long> response = DataService.cancelLastEvent();
                MainActivity.this.runOnUiThread(new CancelLastEventRunnable(this, response, eventlog));
            });
            // The thread ends once the task is done
            executor.shutdown();
        }

        /**
         * Personal devices only. Clears every notification of this app and cancels all work tagged
         * LOG_TAG, which includes the checkout reminder queued by sendNotification. Called after
         * any successful event that is not a check-in.
         */
        final void cancelNotifications(Context context) {
            if (DeviceSettings.isPersonalRegistration()) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();

                WorkManager.getInstance()
                        .cancelAllWorkByTag(LOG_TAG);
            }
        }

        /**
         * Title and text for the reminder, handed to NotificationHandler as its input data.
         */
        private Data createWorkInputData() {
            Data.Builder builder = new Data.Builder();
            builder.putString("title", MainActivity.this.getResources().getString(R.string.checkout_notification_title));
            builder.putString("text", MainActivity.this.getResources().getString(R.string.checkout_notification_content));
            return builder.build();
        }

        /**
         * After a check-in on a personal device, schedules a one-time reminder at shift end. End
         * time is shiftStart plus shiftSpanSeconds, and the delay is that minus now. Example: a
         * shift starting 08:00 with a span of 32400 s ends at 17:00, so a check-in at 08:10 waits
         * 8 h 50 min. Any parse or scheduling failure is logged and no reminder is queued.
         */
        final void sendNotification(Eventlog eventlog) {
            if (DeviceSettings.isPersonalRegistration()) {
                try {
                    long endTime = DateUtil.addTime(DateUtil.YMDHMSS_FORMAT.parse(eventlog.getShiftStart()), eventlog.getShiftSpanSeconds()).getTime();

                    long timeDiff = endTime - System.currentTimeMillis();

                    OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(NotificationHandler.class)
                            .setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
                            .addTag(LOG_TAG)
                            .setInputData(createWorkInputData());
                    OneTimeWorkRequest myWork = workRequestBuilder.build();
                    WorkManager.getInstance()
                            .enqueue(myWork);
                } catch (Exception e) {
                    LoggerUtil.log(LOG_TAG, "ProcessEvent.sendNotification Ex:", e);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Written once in doInBackground before publishProgress, so onProgressUpdate and
         * updateUnidentifiedImage find it set.
         */
        private NCheckResponse<EventReport> retVal;

        private ProgressDialog progressDialog;
        /**
         * Compressed face bytes sent with the event. It stays null when no image was given, which
         * leaves the event's id-data list empty.
         */
        private byte[] outputImage;
        /**
         * Start time taken in onPreExecute, used by the execution-time logs.
         */
        private long totalTime;

        /**
         * Makes sure the identified person's image is cached. It uses the thumbnail carried in the
         * response if present, otherwise fetches one and decodes its Base64 text. A failed fetch
         * leaves the cache untouched, and a successful fetch with no body stores null. It runs on
         * the background thread because it may use the network.
         */
        private void updateCache(Person person) {
            if (!CacheStorage.isValidImageAvailable(person.getSystemId())) {
                if (person.getThumbnail() != null) {
                    CacheStorage.setImage(person.getSystemId(), person.getThumbnail());
                } else {
                    NCheckResponse<String> thumbRes = DataService.getUserThumbnail(person);
                    if (thumbRes != null && thumbRes.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                        CacheStorage.setImage(person.getSystemId(), thumbRes.getReturnValue() != null ? Base64.decode(thumbRes.getReturnValue(), Base64.DEFAULT) : null);
                    }
                }
            }
        }

        /**
         * Fire-and-forget upload on its own single-thread executor, which ends once the upload is
         * done. The event is already recorded, so a slow or failed upload never delays the result
         * shown to the user.
         */
        private void updateEventlogImage(final long eventId, final Bitmap input) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                long start = System.currentTimeMillis();
                // Works from the original camera bytes, not outputImage: resized to the constant
                // size, rotated like the main image, then saved as JPEG at quality 30 before the
                // upload.
                Bitmap image = BitmapUtil.rotate(
                        BitmapUtil.compressToConstantSize(input),
                        isFrontCamera ? -cameraOrientation : cameraOrientation);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);
                byte[] imageBytes = byteArrayOutputStream.toByteArray();

                EventIdData eventIdData = new EventIdData();
                eventIdData.setPeripheral(DeviceSettings.getPeripheral(IdDataSubType.FACE));
                eventIdData.setIdDataSubType(IdDataSubType.FACE);
                eventIdData.setRawData(imageBytes);
                eventIdData.setTemplateData(null);
                DataService.setEventlogIdData(eventId, eventIdData);
                LoggerUtil.log(LOG_TAG, "Time takes to updateEventlogImage: " + (System.currentTimeMillis() - start));
            });
            executor.shutdown();
        }

        /**
         * Uploads the image of an event the server could not match, on its own thread, at the
         * high-quality size and JPEG quality 80. When the failure was NO_TEMPLATES_AVAILABLE and
         * self-enrolment is enabled, the enrol offer appears only after this upload, because the
         * offer later fetches the unidentified image stored for the same error event id.
         */
        private void updateUnidentifiedImage(final long eventId, final Bitmap input) {
            Executors.newSingleThreadExecutor().submit(() -> {
                long start = System.currentTimeMillis();
                Bitmap image = BitmapUtil.rotate(
                        BitmapUtil.compressToHQSize(input),
                        isFrontCamera ? -cameraOrientation : cameraOrientation);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                byte[] imageBytes = byteArrayOutputStream.toByteArray();

                // Logs the size in decimal kilobytes with integer division: 245760 bytes logs as
                // 245 Kb.
                LoggerUtil.log(LOG_TAG, "UnIdentified image size: " + (imageBytes.length / 1000) + " Kb");

                UnIdentifiedIdData eventIdData = new UnIdentifiedIdData();
                eventIdData.setPeripheral(DeviceSettings.getPeripheral(IdDataSubType.FACE));
                eventIdData.setIdDataSubType(IdDataSubType.FACE);
                eventIdData.setRawData(imageBytes);
                eventIdData.setTemplateData(null);
                DataService.setUnIdentifiedIdData(eventId, eventIdData);
                if (retVal.getStatusCode() == NCheckResponseStatus.NO_TEMPLATES_AVAILABLE) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Boolean.parseBoolean(DeviceSettings.getDeviceSetting(SettingsKey.ENABLE_SELF_ENROLLMENT))) {
                                // The error event id from the failed response tells the enrol
                                // offer which unidentified image to fetch.
                                showEnrollBiometricView(retVal.getReturnValue().getErrorEventId());
                            }
                        }
                    });
                }
                LoggerUtil.log(LOG_TAG, "UnIdentified image uploaded!");
                LoggerUtil.log(LOG_TAG, "Time takes to updateUnidentifiedImage: " + (System.currentTimeMillis() - start));
            });
        }

        /**
         * The dialog cannot be cancelled and is dismissed in onProgressUpdate, not onPostExecute,
         * so it closes as soon as the result is known.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            totalTime = System.currentTimeMillis();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getString(R.string.progress));
            if (DeviceSettings.isPersonalRegistration()) {
                progressDialog.setMessage(getString(R.string.verifying));
            } else {
                progressDialog.setMessage(getString(R.string.identifying));
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * data[0] is the camera JPEG or absent. Fingerprint and non-biometric callers pass new
         * byte[0][0] (length 0), and the restricted path passes a null image, which arrives as
         * data[0] == null. Both mean no image.
         */
        @Override
        protected NCheckResponse<EventReport> doInBackground(byte[]... data) {
            LoggerUtil.log(LOG_TAG, "Starting actual execution after call:" + (System.currentTimeMillis() - totalTime));
            long start = System.currentTimeMillis();
            byte[] inputImage;
            if (data != null && data.length > 0 && data[0] != null) {
                inputImage = data[0];
                LoggerUtil.log(LOG_TAG, "Actual Size: " + inputImage.length);
                // Decoded, resized to the constant size, then rotated by the display orientation,
                // negated for the front camera.
                Bitmap image = BitmapUtil.rotate(
                        BitmapUtil.compressToConstantSize(BitmapUtil.toBitmap(inputImage), MainActivity.this),
                        isFrontCamera ? -cameraOrientation : cameraOrientation);

                // Face cropping is optional; if no face is found the whole image is kept.
                if (isFaceCropEnabled) {
                    Bitmap croppedImage = FaceCropUtil.cropFace(image);
                    if (croppedImage != null) {
                        image = croppedImage;
                    } else {
                        LoggerUtil.log(LOG_TAG, "Face crop failed!, Sending actual image");
                    }
                }

                // toCompressedByteArray can return null, in which case the uncompressed bytes of
                // the same bitmap are sent.
                outputImage = BitmapUtil.toCompressedByteArray(image, MainActivity.this);
                if (outputImage == null) {
                    LoggerUtil.log(LOG_TAG, "Compression failed!. Using original image");
                    outputImage = BitmapUtil.toByteArray(image);
                }
                // Percent saved, computed in integers: 400000 bytes in and 100000 out gives 75%.
                LoggerUtil.log(LOG_TAG, "Output  size:" + outputImage.length + "\nEfficiency: "
                        + (inputImage.length - outputImage.length) * 100 / inputImage.length + "%");
                LoggerUtil.log(LOG_TAG, "Prepare Image:" + (System.currentTimeMillis() - start));
                start = System.currentTimeMillis();
            }
            // Without a location both coordinates keep 1000, the address stays empty and the
            // source stays NOT_AVAILABLE.
            double lat = 1000;
            double lon = 1000;
            String address = "";
            LocationSource locationSource = LocationSource.NOT_AVAILABLE;
            if (lastLocation != null) {
                lon = lastLocation.getLongitude();
                lat = lastLocation.getLatitude();
                address = lastLocation.getAddress();
                locationSource = lastLocation.getLocationSource();
            }
            RegisterEventData registerEventData = new RegisterEventData();
            List<EventIdData> eventIdDataList;
            if (outputImage != null) {
                EventIdData eventIdData = new EventIdData();
                eventIdData.setPeripheral(DeviceSettings.getPeripheral(IdDataSubType.FACE));
                eventIdData.setIdDataSubType(IdDataSubType.FACE);
                eventIdData.setRawData(outputImage);
                eventIdDataList = Collections.singletonList(eventIdData);
            } else {
                eventIdDataList = new ArrayList<>();
            }
            // Events without a face, such as fingerprint and non-biometric ones, send an empty
            // list.
            registerEventData.setRegisterEventIdData(eventIdDataList);
            registerEventData.setBypass(bypassComment);
            registerEventData.setLat(lat);
            registerEventData.setLon(lon);
            registerEventData.setAddress(address);
            registerEventData.setLocationSource(locationSource);
            // Offset from UTC in seconds at this moment, daylight saving included: UTC+05:30 gives
            // 19800000 ms, which is sent as 19800.
            registerEventData.setTimezone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            // Client time as a formatted string; a server reply of INVALID_CLIENT_TIME is turned
            // into the time-settings message in onProgressUpdate.
            registerEventData.setTime(DateUtil.YMDHMSS_FORMAT.format(new Date()));
            registerEventData.setEventType(eventType);
            registerEventData.setEmployeeCode(empCode);
            long recordTime = System.currentTimeMillis();
            LoggerUtil.log(LOG_TAG, "Time takes to process event: " + (recordTime - start));
            // Blocking network call; its response stays in retVal for onProgressUpdate and the
            // upload threads.
            retVal = DataService.registerEvent(registerEventData);
            LoggerUtil.log(LOG_TAG, "Time takes to record event: " + (System.currentTimeMillis() - recordTime));
            // Runs before publishProgress, so the cache is filled before the result appears.
            if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                updateCache(retVal.getReturnValue().getEventLog().getPerson());
            }

            if (retVal.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                // Published before the upload and the wait, so the user sees the result without
                // waiting for either.
                publishProgress(SUCCESS);
                if (data != null && data.length > 0 && data[0] != null) {
                    // The upload decodes the original camera bytes again.
                    updateEventlogImage(retVal.getReturnValue().getEventLog().getEventId(), BitmapUtil.toBitmap(data[0]));
                }
                try {
                    // Holds the task for 5 s after success, so onPostExecute, which re-enables the
                    // fingerprint buttons, runs 5 s after the result appears. The camera buttons
                    // were already re-enabled in onProgressUpdate.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                publishProgress(FAIL);
                LoggerUtil.log(LOG_TAG, "Failed to identify" + retVal.getStatusCode());
                // An unidentified image is uploaded only when the server gave an error event id
                // above 0 and an image was captured.
                if (retVal.getReturnValue() != null && retVal.getReturnValue().getErrorEventId() > 0) {
                    if (data != null && data.length > 0 && data[0] != null) {
                        updateUnidentifiedImage(retVal.getReturnValue().getErrorEventId(), BitmapUtil.toBitmap(data[0]));
                    }
                }
            }
            return retVal;
        }

        /**
         * Runs on the UI thread with the published code. It closes the progress dialog and
         * re-enables the camera buttons before showing the result.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            captureButton.setEnabled(true);
            captureCheckin.setEnabled(true);
            captureCheckout.setEnabled(true);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            switch (progress[0]) {
                case SUCCESS:
                    // The previous report's log is kept as lastEventlog before the new report
                    // replaces it.
                    if (TempEventStore.eventReport != null) {
                        TempEventStore.lastEventlog = TempEventStore.eventReport.getEventLog();
                    }
                    TempEventStore.eventReport = retVal.getReturnValue();
                    // A check-in schedules the shift-end reminder and any other type cancels
                    // pending ones; both do so only on personal devices.
                    if (retVal.getReturnValue().getEventLog().getEventType() == EventType.CHECKIN) {
                        sendNotification(retVal.getReturnValue().getEventLog());
                    } else {
                        cancelNotifications(MainActivity.this);
                    }
                    // isRunning is false between onPause and onResume, so no result dialog is
                    // shown while the screen is not in front.
                    if (isRunning) {
                        FragmentManager ft = getSupportFragmentManager();
                        // A fragment that is not showing is replaced, so the result always has
                        // this cancel listener (the self-enrolment offer's fragment has none). The
                        // listener reads TempEventStore when clicked, so it cancels whichever
                        // event is current at that moment.
                        if (selfEnrollFragment == null || !selfEnrollFragment.isAdded()) {
                            selfEnrollFragment = new SelfEnrollFragment();
                            selfEnrollFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitle);
                            selfEnrollFragment.addListener(() -> {
                                selfEnrollFragment.dismiss();
                                LoggerUtil.log(LOG_TAG, hashCode() + " Dismissing");
                                cancelLastEvent(TempEventStore.eventReport.getEventLog());
                            });
                        }
                        // Create and show the dialog.
                        selfEnrollFragment.show(ft, RESULT_TAG);
                    }
                    LoggerUtil.log(LOG_TAG, "\nTotal ExecutionTime: " + (System.currentTimeMillis() - totalTime));
                    // Personal devices store the new event log and update the status icon, so the
                    // header shows the latest check-in or check-out.
                    if (DeviceSettings.isPersonalRegistration()) {
                        DeviceSettings.setLastEventlog(TempEventStore.eventReport.getEventLog());
                        updatePersonStatus(TempEventStore.eventReport.getEventLog().getEventType());
                    }

                    break;

                case FAIL:
                    // A null response is reported as no face detected. Otherwise each known status
                    // maps to its own message, and any other status, or a null status, shows the
                    // generic failure text.
                    if (retVal == null) {
                        Toast.makeText(MainActivity.this, R.string.no_faces_detected,
                                Toast.LENGTH_LONG).show();
                    } else {
                        String toastMsg = getString(R.string.failed);
                        if (retVal.getStatusCode() != null) {
                            switch (retVal.getStatusCode()) {
                                case NO_MATCH_FOUND:
                                    toastMsg = getString(R.string.face_not_recognized);
                                    break;
                                case UNKNOWN_ERROR:
                                    if (DeviceSettings.isPersonalRegistration()) {
                                        toastMsg = getString(R.string.fail_to_verify);
                                    } else {
                                        toastMsg = getString(R.string.fail_to_identify);
                                    }
                                    break;
                                case SOCKET_TIMEOUT:
                                    toastMsg = getString(R.string.cannot_connect);
                                    break;
                                case DEVICE_NOT_REGISTERED:
                                    toastMsg = getString(R.string.device_not_registered_check);
                                    break;
                                case INVALID_CLIENT_TIME:
                                    toastMsg = getString(R.string.check_time_settings);
                                    break;
                                case NO_TEMPLATES_AVAILABLE:
                                    toastMsg = getString(R.string.no_faces_available);
                                    break;
                                case TASK_NOT_AVAILABLE:
                                    toastMsg = getString(R.string.no_shifts_available);
                                    break;
                                case TASK_RESTRICTED:
                                    toastMsg = getString(R.string.attendance_time_restricted);
                                    break;
                                case ATTENDANCE_NOT_ALLOWED:
                                    toastMsg = getString(R.string.user_blocked_using_this_device);
                                    break;
                                case CUSTOMER_BLOCKED:
                                    toastMsg = getString(R.string.customer_blocked);
                                    break;
                                case LOCATION_RESTRICTED:
                                    toastMsg = getString(R.string.location_restricted);
                                    break;
                                case FAILED_TO_EXTRACT:
                                    toastMsg = getString(R.string.extraction_failed);
                                    break;
                                case ALREADY_CHECKIN:
                                    toastMsg = getString(R.string.already_checkin);
                                    break;
                                case ALREADY_CHECKOUT:
                                    toastMsg = getString(R.string.already_checkout);
                                    break;
                                case MATCHING_SERVER_ERROR:
                                    toastMsg = getString(R.string.matching_server_error);
                                    break;
                                case IS_ON_RESTRICTED_LEAVE:
                                    toastMsg = getString(R.string.is_on_restricted_leave);
                                    break;
                            }
                        }
                        Toast.makeText(MainActivity.this, toastMsg,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }

        /**
         * Final re-enable, fingerprint buttons included, after the 5 s wait on success or straight
         * after a failure.
         */
        @Override
        protected void onPostExecute(NCheckResponse<EventReport> retVal) {
            captureButton.setEnabled(true);
            captureCheckin.setEnabled(true);
            captureCheckout.setEnabled(true);
            btnFingerprintRecord.setEnabled(true);
            btnFingerprintCheckout.setEnabled(true);
            btnFingerprintCheckin.setEnabled(true);
            super.onPostExecute(retVal);
        }
    }

    /**
     * Offers self-enrolment after an unmatched capture. The snackbar's action fetches the id of
     * the unidentified image stored for errorEventId, downloads the image and checks that it
     * decodes before recording its path in PeopleStorage. Only then is a SelfEnrollFragment shown,
     * whose enrol action runs EnrollBiometricTask for the same error event. If any step fails, a
     * short failure toast is shown instead.
     */
    private void showEnrollBiometricView(final long errorEventId) {
        if (snackBar != null) {
            snackBar.dismiss();
        }
        snackBar = Snackbar
                .make(previewTexture, getString(R.string.no_faces), Snackbar.LENGTH_LONG)
                .setAction(R.string.enroll, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncTask<Void, Void, String>() {
                            ProgressDialog progressDialog;

                            @Override
                            protected String doInBackground(Void... params) {
                                String imgPath = null;
                                NCheckResponse<String> imageId = DataService.getUnIdentifiedImageId(errorEventId);
                                LoggerUtil.log(LOG_TAG, "getUnIdentifiedImageId status: " + imageId.getStatusCode());
                                if (imageId.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                                    File imageFile = DataService.downloadImage(imageId.getReturnValue());
                                    if (imageFile != null) {
                                        String filePath = imageFile.getAbsolutePath();
                                        // Decoding proves the downloaded file is a usable image
                                        // before its path is saved.
                                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                        if (bitmap != null) {
                                            PeopleStorage.setEnrolledFacePath(filePath);
                                            imgPath = filePath;
                                        }
                                    }
                                }
                                LoggerUtil.log(LOG_TAG, "getImagePath " + imgPath);
                                return imgPath;
                            }

                            @Override
                            protected void onPostExecute(String imgPath) {
                                super.onPostExecute(imgPath);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // A new fragment replaces the field, so the result dialog's cancel
                                // listener from ProcessEvent is not carried over; this one's close
                                // action only dismisses it.
                                selfEnrollFragment = new SelfEnrollFragment();
                                selfEnrollFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitle);
                                selfEnrollFragment.addListener(() -> selfEnrollFragment.dismiss());
                                selfEnrollFragment.setEnrollListener(() -> new EnrollBiometricTask(MainActivity.this, errorEventId).execute());
                                if (imgPath != null) {
                                    FragmentManager ft = getSupportFragmentManager();
                                    selfEnrollFragment.show(ft, RESULT_TAG);
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.selfenroll_failed, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(MainActivity.this);
                                progressDialog.setTitle(getString(R.string.progress));
                                progressDialog.setMessage(getString(R.string.preparing_enrollment_content));
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        }.execute();
                    }
                });
        this.hideNavigationBar();
        snackBar.show();
    }

    /**
     * The single snackbar on screen; each new one dismisses the previous one first.
     */
    Snackbar snackBar;

    /**
     * Set from canAuthenticate in initializeFingerPrint; the fingerprint buttons do nothing while
     * it is false.
     */
    private boolean isFingerScannerAvailable = false;

    private BiometricPrompt.PromptInfo promptInfo;

    private Button btnFingerprintRecord;
    private Button btnFingerprintCheckin;
    private Button btnFingerprintCheckout;

    private View fingerprintView;
    private View nonbioView;
    private ImageView nonBioImage;
    private Button nonBioRecordBtn;
    private Button nonBioCheckinBtn;
    private Button nonBioCheckoutBtn;

    /**
     * Also serves as the "prompt built" marker: initializeFingerPrint rebuilds only while it is
     * null, and onResume nulls it.
     */
    private BiometricManager biometricManager;

    private BiometricPrompt biometricPrompt;
    /**
     * Last task started from handleLocationRestrictions; the other paths start tasks without
     * storing them.
     */
    private ProcessEvent processEvent;

    /**
     * Closes the drawer and shows a buy dialog whose two buttons either open a product page in a
     * browser or just dismiss it.
     */
    private void showUpgradeNow() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
        dialogBuilder.setCancelable(true);
        final View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_buy_now, null);
        Button btnDownloadTrial = dialogView.findViewById(R.id.btn_download_trial);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        dialogBuilder.setView(dialogView);
        final AlertDialog buyDialog = dialogBuilder.create();
        btnDownloadTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String productURL = "";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(productURL));
                startActivity(intent);
                buyDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyDialog.dismiss();
            }
        });
        buyDialog.show();
    }

    /**
     * Opens this app's store listing through the market scheme; if no installed app handles that
     * scheme, ActivityNotFoundException falls back to the web listing.
     */
    private void updateApp() {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Finds the first camera facing the other way from isFrontCamera and stores its facing, so
     * with both present front becomes back and back becomes front. isFrontCamera is updated on
     * each pass. With only one facing available it ends as that camera's facing and the stored
     * setting is left alone. Callers release and reopen the camera afterwards.
     */
    private void switchCurrentCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int totalCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < totalCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if ((isFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ||
                    (!isFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                SettingsUtil.setCurrentCamera(cameraInfo.facing);
                isFrontCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
            } else {
                isFrontCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
        }
    }

    /**
     * Rebuilds the speed-dial from scratch in a fixed order. The switch-camera and aspect-ratio
     * items come first. The flash toggle opposite to the current state follows, only with a
     * flash-capable open camera. The multi-face toggle opposite to the current mode comes next,
     * only on registered group devices. Info comes last. Call it after any change to camera, flash
     * or multi-face state.
     */
    private void updateFloatingMenu() {
        floatingActionMenu.clearActionItems();
        floatingActionMenu.addActionItem(switchCameraButton);
        floatingActionMenu.addActionItem(aspectRatioButton);
        if (isFlashAvailable()) {
            if (isFlashOn) {
                floatingActionMenu.addActionItem(flashOffButton);
            } else {
                floatingActionMenu.addActionItem(flashOnButton);
            }
        }
        if (DeviceSettings.isRegistered() && !DeviceSettings.isPersonalRegistration()) {
            if (SettingsActivity.isMultifaceEnabled(this)) {
                floatingActionMenu.addActionItem(multiFaceOffCameraButton);
            } else {
                floatingActionMenu.addActionItem(multiFaceOnCameraButton);
            }
        }
        floatingActionMenu.addActionItem(infoButton);
    }

    /**
     * Group devices only. Loads the device group's users into GroupPersonStore and resets the
     * multi-face session behind a non-cancellable progress dialog. A failed fetch is only logged
     * and GroupPersonStore is not touched.
     */
    private void updateGroupUsers() {
        if (DeviceSettings.isRegistered() && !DeviceSettings.isPersonalRegistration()) {
            new AsyncTask<Void, Void, Void>() {
                ProgressDialog progressDialog;

                @Override
                protected Void doInBackground(Void... params) {
                    NCheckResponse<PageData<Person>> response = DataService.getDeviceGroupUsers();
                    if (response != null && response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                        GroupPersonStore.loadData(response.getReturnValue().getData());
                        MultifaceSession.resetSession();
                    } else {
                        LoggerUtil.log(LOG_TAG, "Cannot obtain group status");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void registrationResponse) {
                    super.onPostExecute(registrationResponse);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setTitle(getString(R.string.progress));
                    progressDialog.setMessage(getString(R.string.check_registration_status));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }.execute();
        }
    }

    /**
     * Frees the shutter player and clears any multi-face session when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shootMP != null) {
            shootMP.release();
        }
        MultifaceSession.resetSession();

    }

    /**
     * Handles drawer items. About shows the package version and returns at once, leaving the
     * drawer open. Re-register sets RESULT_OK and finishes, so the screen that started this one
     * receives the result. The other items close the drawer after acting.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.nav_preferences:
                intent = new Intent(this, SettingsActivity.class);
                intent.putExtra(
                        PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.GeneralPreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                break;
            case R.id.nav_signin:
                if (DeviceSettings.isRegistered()) {
                    intent = new Intent(this, WebControlpanelActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Device not registered!", Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.nav_about:
                String version = "";
                try {
                    PackageInfo mainApp = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (mainApp != null) {
                        version = mainApp.versionName;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                new AlertDialog
                        .Builder(this)
                        .setIcon(R.drawable.logo)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.about_message, version))
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                            }
                        })
                        .show();
                return true;
            case R.id.nav_personal_events:
                intent = new Intent(this, EventActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_personal_reports:
                if (DeviceSettings.isPersonalRegistration()) {
                    intent = new Intent(this, ReportActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.device_not_registered_to_person, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.nav_reregister:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Stops camera, location and dialog work while the screen is not in front. isRunning goes
     * false first, so a result arriving meanwhile shows no dialog. The camera is released here
     * only while the texture is available; when the texture is destroyed,
     * onSurfaceTextureDestroyed releases it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
        LoggerUtil.log(LOG_TAG, "OnPause");

        if (mCamera != null) {
            // The preview callback is cleared even when the camera is not released here.
            mCamera.setPreviewCallback(null);
        }

        if (previewTexture.isAvailable() && mCamera != null) {
            LoggerUtil.log(LOG_TAG, "releasing the camera in on stop");
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        if (checkUpdateTimer != null) {
            checkUpdateTimer.cancel();
            checkUpdateTimer = null;
        }
        stopLocationUpdates();
        // An open result or enrolment dialog is dismissed.
        if (selfEnrollFragment != null && selfEnrollFragment.isVisible()) {
            selfEnrollFragment.dismiss();
        }
    }

    /**
     * Location fields, set up in onCreate and used by startLocationUpdates, stopLocationUpdates
     * and locationCallback.
     */
    private Geocoder geocoder;
    private boolean isRequestingLocationUpdates;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * The Play Services check only warns. Without the location permission no update request is
     * made.
     */
    private void startLocationUpdates() {

        if (!LocationUtil.isGooglePlayServicesAvailable(this)) {
            Toast.makeText(this, R.string.play_service_not_available,
                    Toast.LENGTH_LONG).show();
        }

        LocationUtil.checkLocationProviderAvailability(this);

        // If the permission is not granted, show a Toast
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this,
                    R.string.location_permission_denied,
                    Toast.LENGTH_LONG).show();

            // No request is made; updateLocationUI then shows whatever getLocation can still
            // provide.
            isRequestingLocationUpdates = false;
            updateLocationUI();
            return;
        }

        LoggerUtil.log(LOG_TAG, "Location request made" + new Date());

        // Removing first keeps the callback registered only once, even though this runs on resume.
        mFusedLocationClient.removeLocationUpdates(locationCallback);
        // This runs from onResume on the main thread, so Looper.myLooper() is the main looper and
        // locationCallback runs on the UI thread.
        mFusedLocationClient.requestLocationUpdates(LocationUtil.locationRequest, locationCallback, Looper.myLooper());

        // Updates the indicator at once from the stored or predefined location, before any new fix
        // arrives.
        updateLocationUI();

    }

    /**
     * Paired with startLocationUpdates and called from onPause.
     */
    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Sets the location icon. With no location it shows the "not fixed" icon. Otherwise it is
     * green when unrestricted or accepted, orange when bypassable and red when refused, each as a
     * GPS or predefined-location icon depending on the source. Restricted devices also see the
     * distance, in metres below 1000 and in kilometres otherwise, so 2500 m shows as 2.5.
     */
    private void updateLocationUI() {
        NCheckLocation lastLocation = getLocation();
        LocationSource locationSource;
        if (lastLocation == null) {
            locationSource = LocationSource.NOT_AVAILABLE;
        } else {
            locationSource = lastLocation.getLocationSource();
        }
        LocationUtil.LocationRestrictionInfo restrictionInfo = LocationUtil.checkInsideRestrictedArea(lastLocation, DeviceSettings.getRestrictedLocations());
        if (!restrictionInfo.isLocationAvailable()) {
            imgLocation.setImageResource(R.drawable.ic_gps_not_fixed_white_24dp);
            txtLocation.setText(R.string.location_not_available);
        } else if (!restrictionInfo.isRestricted()) {
            txtLocation.setText(R.string.not_restricted);
            if (locationSource == LocationSource.GPS) {
                imgLocation.setImageResource(R.drawable.ic_gps_fixed_green_24dp);
            } else {
                imgLocation.setImageResource(R.drawable.ic_predefined_location_green_24);
            }
        } else {
            if (restrictionInfo.isAccepted()) {
                if (locationSource == LocationSource.GPS) {
                    imgLocation.setImageResource(R.drawable.ic_gps_fixed_green_24dp);
                } else {
                    imgLocation.setImageResource(R.drawable.ic_predefined_location_green_24);
                }
            } else if (restrictionInfo.isBypassable()) {
                if (locationSource == LocationSource.GPS) {
                    imgLocation.setImageResource(R.drawable.ic_gps_fixed_orange_24dp);
                } else {
                    imgLocation.setImageResource(R.drawable.ic_predefined_location_orange_24);
                }
            } else {
                if (locationSource == LocationSource.GPS) {
                    imgLocation.setImageResource(R.drawable.ic_gps_fixed_red_24dp);
                } else {
                    imgLocation.setImageResource(R.drawable.ic_predefined_location_red_24);
                }
            }
            if (restrictionInfo.getDistance() < 1000) {
                txtLocation.setText(getString(R.string.x_meters_away, restrictionInfo.getDistance(), restrictionInfo.getCurrentAccuracy()));
            } else {
                txtLocation.setText(getString(R.string.x_k_meters_away, (restrictionInfo.getDistance() / 1000.0)));
            }
        }
    }

    /**
     * null hides the icon, and CHECKIN and CHECKOUT pick their icons. Any other type makes the
     * icon visible without changing its image.
     */
    void updatePersonStatus(EventType eventType) {
        LoggerUtil.log(LOG_TAG, "Person status: " + eventType);
        if (eventType != null) {
            switch (eventType) {
                case CHECKIN:
                    personStatusView.setImageResource(R.drawable.ic_checkin);
                    break;
                case CHECKOUT:
                    personStatusView.setImageResource(R.drawable.ic_checkout);
                    break;
                default:
                    break;
            }
            personStatusView.setVisibility(View.VISIBLE);
        } else {
            personStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the JPEG from takePicture. Single-face captures (every personal device, and group
     * devices without multi-face) restart the preview, which stops after a picture, and send the
     * image through the location check or straight to ProcessEvent. Multi-face captures first
     * reload the group's users, then hand the resized, rotated image to MultifaceSession and open
     * MultiFaceSessionActivity.
     */
    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
        if (DeviceSettings.isPersonalRegistration() || !SettingsActivity.isMultifaceEnabled(MainActivity.this)) {
            mCamera.startPreview();
            if (LocationUtil.isRestricted(DeviceSettings.getRestrictedLocations())) {
                handleLocationRestrictions(data, eventType, null);
            } else {
                // Camera captures send no employee code.
                new ProcessEvent(getLocation(), eventType, null)
                        .executeOnExecutor(ProcessEvent.THREAD_POOL_EXECUTOR, data);
            }
        } else {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    NCheckResponse<PageData<Person>> response = DataService.getDeviceGroupUsers();
                    if (response != null && response.getStatusCode() == NCheckResponseStatus.SUCCESS) {
                        GroupPersonStore.loadData(response.getReturnValue().getData());
                        MultifaceSession.resetSession();
                    } else {
                        LoggerUtil.log(LOG_TAG, "Cannot obtain group status");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void registrationResponse) {
                    super.onPostExecute(registrationResponse);
                    synchronizeProgressView.setVisibility(View.GONE);
                    // The image is prepared on the UI thread once the reload has finished.
                    MultifaceSession.setCapturedImage(BitmapUtil.rotate(
                            BitmapUtil.compressToConstantSize(BitmapUtil.toBitmap(data), MainActivity.this),
                            isFrontCamera ? -cameraOrientation : cameraOrientation));
                    startActivity(new Intent(MainActivity.this, MultiFaceSessionActivity.class));
                    // Re-enabled here because this path never runs ProcessEvent.
                    captureButton.setEnabled(true);
                    btnFingerprintRecord.setEnabled(true);
                    btnFingerprintCheckout.setEnabled(true);
                    btnFingerprintCheckin.setEnabled(true);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    synchronizeProgressView.setVisibility(View.VISIBLE);
                }
            }.execute();
        }
    }


    /**
     * Binds the fingerprint and non-biometric views and their listeners. It runs after onStart and
     * before onResume, so resetRegistrationStatus in onResume finds these views set. It also
     * starts the group-user reload.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //Fingerprint related
        fingerprintView = findViewById(R.id.fingerprint_view);

        btnFingerprintRecord = findViewById(R.id.btn_fingerprint_record);
        btnFingerprintCheckin = findViewById(R.id.btn_fingerprint_checkin);
        btnFingerprintCheckout = findViewById(R.id.btn_fingerprint_checkout);

        //Fingerprint related end

        btnFingerprintRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while no scanner is usable. The disabled button is re-enabled by the
                // prompt's error callback or by ProcessEvent after a match.
                if (isFingerScannerAvailable) {
                    eventType = null;
                    btnFingerprintRecord.setEnabled(false);
                    // Shows the system prompt; the outcome arrives on the callback built in
                    // initializeFingerPrint.
                    biometricPrompt.authenticate(promptInfo);
                }
            }
        });

        btnFingerprintCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFingerScannerAvailable) {
                    eventType = EventType.CHECKIN;
                    btnFingerprintCheckin.setEnabled(false);
                    biometricPrompt.authenticate(promptInfo);
                }
            }
        });


        btnFingerprintCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFingerScannerAvailable) {
                    eventType = EventType.CHECKOUT;
                    btnFingerprintCheckout.setEnabled(false);
                    biometricPrompt.authenticate(promptInfo);
                }
            }
        });

        //nonBioRegistration
        nonbioView = findViewById(R.id.non_bio_view);
        nonBioImage = findViewById(R.id.img_non_bio_photo);
        nonBioRecordBtn = findViewById(R.id.btn_record);
        nonBioCheckinBtn = findViewById(R.id.btn_nonbio_checkin);
        nonBioCheckoutBtn = findViewById(R.id.btn_nonbio_checkout);

        nonBioRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-biometric events carry no image and no employee code; only the location
                // check decides between the bypass dialog and a direct send.
                if (LocationUtil.isRestricted(DeviceSettings.getRestrictedLocations())) {
                    handleLocationRestrictions(null, null, null);
                } else {
                    new ProcessEvent(getLocation(), null, null)
                            .executeOnExecutor(ProcessEvent.THREAD_POOL_EXECUTOR, new byte[0][0]);
                }
            }
        });
        //nonBioRegistration
        nonBioCheckinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocationUtil.isRestricted(DeviceSettings.getRestrictedLocations())) {
                    handleLocationRestrictions(null, EventType.CHECKIN, null);
                } else {
                    new ProcessEvent(getLocation(), EventType.CHECKIN, null)
                            .executeOnExecutor(ProcessEvent.THREAD_POOL_EXECUTOR, new byte[0][0]);
                }
            }
        });
        nonBioCheckoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventType = EventType.CHECKOUT;
                if (LocationUtil.isRestricted(DeviceSettings.getRestrictedLocations())) {
                    handleLocationRestrictions(null, EventType.CHECKOUT, null);
                } else {
                    new ProcessEvent(getLocation(), EventType.CHECKOUT, null)
                            .executeOnExecutor(ProcessEvent.THREAD_POOL_EXECUTOR, new byte[0][0]);
                }
            }
        });
        updateGroupUsers();
    }

    /**
     * Order matters. The fingerprint manager is reset so initializeFingerPrint rebuilds the
     * prompt. The camera is reopened only if the texture already exists; otherwise
     * onSurfaceTextureAvailable does it. Then location updates start and the registration UI is
     * rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        biometricManager = null;
        LoggerUtil.log(LOG_TAG, "OnResume");
        if (previewTexture.isAvailable()) {
            resetCamera();
        }
        if (checkUpdateTimer != null) {
            checkUpdateTimer.cancel();
        }
        if (!isRequestingLocationUpdates) {
            startLocationUpdates();
        }
        resetRegistrationStatus();
        initializeFingerPrint();
    }

    /**
     * True between onResume and onPause; ProcessEvent shows its result dialog only while it is
     * true.
     */
    private boolean isRunning;

    /**
     * Reloads the shutter and face-crop settings, registers for texture events, and starts the
     * ping task that onStop shuts down.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LoggerUtil.log(LOG_TAG, "OnStart");
        isPlayShutter = SettingsUtil.isShutterSoundEnabled(this);
        isFaceCropEnabled = SettingsUtil.isCropFaceEnabled(this);
        previewTexture.setSurfaceTextureListener(this);
        schedulePingTask();
    }

    /**
     * Dismisses the result dialog and stops the ping executor before the superclass call; the next
     * onStart creates a new executor.
     */
    @Override
    protected void onStop() {
        LoggerUtil.log(LOG_TAG, "OnStop");
        Fragment prev = getSupportFragmentManager().findFragmentByTag(RESULT_TAG);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
        if (scheduledPingTaskExecutor != null) {
            scheduledPingTaskExecutor.shutdown();
        }

        super.onStop();
    }

    /**
     * Opens the camera once the texture can take frames; resetCamera needs
     * previewTexture.getSurfaceTexture().
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        LoggerUtil.log(LOG_TAG, "Surface Texture Available");
        resetCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        //Do nothing
    }

    /**
     * Returning true lets the view release the SurfaceTexture itself. The camera is released first
     * so nothing renders into it afterwards.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        LoggerUtil.log(LOG_TAG, "onSurfaceTextureDestroyed");
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        //Do nothing
    }

}
