/*
 * Lets a person take a photo with the device camera to mark attendance, then sends it with the
 * device's last known location to a server through AdminClient.verifyUser and shows the outcome in
 * a result dialog or a toast. resetCamera opens the camera that getCamera picks and starts the
 * preview on the TextureView. It is reached from surface availability, onResume, configuration
 * changes and the speed-dial actions, and the callers that reopen an open camera release it first.
 * Fused location updates store the best position and a geocoded address in LocationUtil.
 * getLocation reads them back, and updateLocationUI compares them against the restricted locations
 * loaded from the server. The capture button is disabled while a photo is being handled and
 * enabled again when the attendance task finishes, when the bypass dialog is cancelled, or when
 * the location check rejects the capture.
 */
package com.pelnenor.ncheck_personal.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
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
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.core.data.api.account.RegistrationInfo;
import app.ncheck.client.AdminClient;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.pelnenor.facecheck.R;
import com.pelnenor.ncheck_personal.dataService.bo.GeoLocation;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.ncheckcloud.logic.CameraResolution;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventReport;
import com.pelnenor.ncheckcloud.logic.communication.bo.EventType;
import com.pelnenor.ncheckcloud.logic.communication.bo.Eventlog;
import com.pelnenor.ncheckcloud.logic.communication.bo.LocationSource;
import com.pelnenor.ncheckcloud.logic.communication.bo.Person;
import com.pelnenor.ncheckcloud.logic.communication.bo.RestrictedLocation;
import com.pelnenor.ncheckcloud.logic.communication.bo.WorkHourSummary;
import com.pelnenor.ncheckcloud.store.TempEventStore;
import com.pelnenor.ncheckcloud.ui.AutohideBarActivity;
import com.pelnenor.ncheckcloud.ui.SettingsActivity;
import com.pelnenor.ncheckcloud.ui.fragment.CameraResolutionDialogFragment;
import com.pelnenor.ncheckcloud.ui.fragment.SelfEnrollFragment;
import com.pelnenor.ncheckcloud.util.BitmapUtil;
import com.pelnenor.ncheckcloud.util.CameraUtil;
import com.pelnenor.ncheckcloud.util.DateUtil;
import com.pelnenor.ncheckcloud.util.FaceCropUtil;
import com.pelnenor.ncheckcloud.util.LocationUtil;
import com.pelnenor.ncheckcloud.util.LoggerUtil;
import com.pelnenor.ncheckcloud.util.NCheckLocation;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Serves as its own navigation-drawer listener, TextureView surface listener and JPEG picture
 * callback. The surface callbacks drive when the camera is opened and released, and onPictureTaken
 * starts the attendance upload.
 */
public class PersonalActivity extends AutohideBarActivity implements NavigationView.OnNavigationItemSelectedListener, TextureView.SurfaceTextureListener, Camera.PictureCallback {
    private static final String TAG = PersonalActivity.class.getSimpleName();

    /**
     * Rewritten by getCamera and switchCurrentCamera. It picks which saved resolution is used for
     * the aspect-ratio dialog and the sign of the rotation applied to the captured bitmap.
     */
    private boolean frontCamera = true;

    /**
     * shutterSoundEnabled and cropFaceEnabled are reread from settings in onStart, so changes made
     * in the settings screen apply when this screen comes back.
     */
    private boolean shutterSoundEnabled = false;
    private boolean cropFaceEnabled = false;
    /**
     * Toggled only by the flash speed-dial items, and applied in resetCamera only when the open
     * camera supports FLASH_MODE_ON.
     */
    private boolean flashEnabled = false;

    private FusedLocationProviderClient locationClient;
    /**
     * Set to false in onCreate and when the location permission is missing. onResume starts
     * location updates whenever it is false.
     */
    private boolean locationRequested;
    private LocationCallback locationCallback;

    private AdminClient serviceClient;

    private ScheduledExecutorService executor;
    private Timer timer;

    private NavigationView navigationView;
    private CircleImageView profileImage;
    private TextView headerText;
    private TextView registrationTo;
    private FloatingActionButton captureButton;
    private SpeedDialView speedDialView;
    private SpeedDialActionItem flashOnItem;
    private SpeedDialActionItem flashOffItem;
    private SpeedDialActionItem switchCameraItem;
    private SpeedDialActionItem aspectRatioItem;
    private SpeedDialActionItem infoItem;
    private Camera camera;
    private TextureView previewTexture;
    /**
     * Display orientation in degrees, computed in resetCamera from the camera info and the display
     * rotation. AttendanceTask reuses it to rotate the captured bitmap upright.
     */
    private int cameraOrientation;
    /**
     * Created lazily on the first successful attendance and reused for later results. onPause
     * dismisses it if it is visible.
     */
    private SelfEnrollFragment selfEnrollFragment;
    private MediaPlayer player;
    /**
     * Profile photo bytes fetched by loadThumbnail. A failed fetch keeps the previous value. It is
     * attached to the Person shown in the result dialog.
     */
    private byte[] thumbnail;
    private TextView registrationModeText;
    private ImageView registrationModeIcon;
    private ImageView registrationToIcon;
    private ImageView statusIcon;
    private ImageView locationIcon;
    private TextView locationText;
    private Geocoder geocoder;
    /**
     * True while a restricted-location request is in flight, so repeated calls to
     * loadRestrictedLocations do not start overlapping requests.
     */
    private boolean restrictedLoading = false;
    /**
     * Null until the first successful load. A null or empty list makes onPictureTaken skip the
     * location check and send the picture directly.
     */
    private List<RestrictedLocation> restrictedLocations = null;

    /**
     * Handles back in three steps: first close an open drawer. If the attendance result dialog is
     * showing, re-enable capture, dismiss the dialog and finish the whole activity. Otherwise use
     * the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentByTag("RESULT_TAG") != null) {
            captureButton.setEnabled(true);
            // The fragment is looked up again by the same tag used in AttendanceTask when it is
            // shown, and the cast assumes it is a DialogFragment.
            DialogFragment cancelledFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("RESULT_TAG");
            if (cancelledFragment != null) {
                cancelledFragment.dismiss();
            }

            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The display rotation may have changed, so the camera is released and reopened. resetCamera
     * can then recompute the display orientation, the preview size and the TextureView layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (camera != null) {
            // The preview callback is cleared before stopPreview and release. The same three-step
            // teardown is repeated wherever the camera is replaced.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        resetCamera();
    }

    /**
     * Builds the views, the speed-dial items, the capture handler, the drawer toggle and the
     * location callback. The camera is not opened here: that waits for the surface texture, whose
     * listener is set in onStart, or for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order has
        // to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_personal);
        // Keeps the display awake while this screen is in front, so the preview does not time out
        // during a capture.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        previewTexture = findViewById(R.id.texture_preview);

        findViewById(R.id.touch_layout).setOnClickListener(v -> toggle());

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        profileImage = headerView.findViewById(R.id.itemPersonImage);
        headerText = headerView.findViewById(R.id.headerText);
        registrationTo = findViewById(R.id.txt_registration_to);
        registrationModeText = findViewById(R.id.txt_registration_mode);
        registrationModeIcon = findViewById(R.id.img_registration_mode);
        registrationToIcon = findViewById(R.id.img_registration_to);
        locationIcon = findViewById(R.id.img_location);
        locationText = findViewById(R.id.txt_location);

        // The footer button opens the app's store listing through updateApp.
        Button updateApp = findViewById(R.id.footer_button);
        updateApp.setOnClickListener(v -> {
            updateApp();
        });

        statusIcon = findViewById(R.id.image_person_status);

        // Created once and released in onDestroy. Its start method is used as the shutter callback
        // when the shutter sound is enabled.
        player = MediaPlayer.create(this, R.raw.shutter_sound);
        // Each action item gets an id drawn from this time-seeded Random in the range 0 to
        // Integer.MAX_VALUE minus one. The selection listener identifies items by comparing the
        // item objects.
        Random random = new Random(System.currentTimeMillis());
        speedDialView = findViewById(R.id.fab_menu);

        switchCameraItem = new SpeedDialActionItem.Builder(random.nextInt(Integer.MAX_VALUE), R.drawable.ic_switch_camera_white_24dp).create();
        aspectRatioItem = new SpeedDialActionItem.Builder(random.nextInt(Integer.MAX_VALUE), R.drawable.ic_aspect_ratio_white_24dp).create();
        flashOnItem = new SpeedDialActionItem.Builder(random.nextInt(Integer.MAX_VALUE), R.drawable.ic_flash_on_white_24dp).create();
        flashOffItem = new SpeedDialActionItem.Builder(random.nextInt(Integer.MAX_VALUE), R.drawable.ic_flash_off_white_24dp).create();
        infoItem = new SpeedDialActionItem.Builder(random.nextInt(Integer.MAX_VALUE), R.drawable.ic_info_outline_white_24dp).create();

        // Every branch returns false. The branches that change the camera release the open camera
        // and call resetCamera, which reopens it with the new setting and rebuilds the menu, so
        // the flash item flips between on and off.
        speedDialView.setOnActionSelectedListener(actionItem -> {
            if (actionItem.equals(switchCameraItem)) {
                // Only updates the saved facing and frontCamera. The camera actually switches when
                // resetCamera runs getCamera.
                switchCurrentCamera();
                if (camera == null) {
                    resetCamera();
                } else {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    resetCamera();
                }
                speedDialView.close();
                return false;
            } else if (actionItem.equals(aspectRatioItem) && camera != null) {
                List<CameraResolution> camResolutions = CameraUtil.getResolutions(camera.getParameters());
                final CameraResolutionDialogFragment fragment = new CameraResolutionDialogFragment();
                final int[] resolution = SettingsUtil.getCamResolution(frontCamera);
                // indexOf returns -1 when the saved resolution is not in the list, and the max
                // clamps that to 0. For example, a saved 1280x720 missing from the list preselects
                // the first entry.
                int defIdx = Math.max(camResolutions.indexOf(new CameraResolution(resolution[0], resolution[1])), 0);
                fragment.setCameraResolutions(camResolutions, defIdx,
                        size -> {
                            // The chosen size is saved for the current facing before the camera is
                            // reopened, so resetCamera picks it up.
                            SettingsUtil.setCameraResolution(size.getWidth(), size.getHeight(), frontCamera);
                            if (camera != null) {
                                camera.setPreviewCallback(null);
                                camera.stopPreview();
                                camera.release();
                                camera = null;
                            }
                            resetCamera();
                            fragment.dismiss();
                        });
                fragment.setCancelable(true);
                fragment.show(getSupportFragmentManager(), "Select  camera resolution");
                speedDialView.close();
                return false;
            } else if (actionItem.equals(flashOnItem)) {
                flashEnabled = true;
                if (camera == null) {
                    resetCamera();
                } else {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    resetCamera();
                }
                speedDialView.close();
                return false;
            } else if (actionItem.equals(flashOffItem)) {
                flashEnabled = false;
                if (camera == null) {
                    resetCamera();
                } else {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    resetCamera();
                }
                speedDialView.close();
                return false;
            } else if (actionItem.equals(infoItem)) {
                // Uses only the authority part of the configured server URL and always opens the
                // documentation page over https.
                String remoteURL = Uri.parse(app.mobile.attendance.core.util.Settings.getServerUrl()).getAuthority();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + remoteURL + "/documentation/en/clients.html#title-face-capture-view")
                ));
            }
            return false;
        });
        updateFloatingMenu();
        // captureButton is assigned after updateFloatingMenu, but nothing in updateFloatingMenu
        // touches it.
        captureButton = findViewById(R.id.button_capture);
        captureButton.setOnClickListener(view -> {
            // With no open camera there is nothing to take a picture with
            if (camera == null) {
                return;
            }
            // Disabled before focusing, so a second tap cannot start another capture. The paths
            // that finish a capture enable it again.
            captureButton.setEnabled(false);
            // takePicture runs in the autofocus callback whether focusing succeeded or not. No raw
            // callback is passed, and the JPEG bytes arrive in onPictureTaken.
            camera.autoFocus((success, focusedCamera) -> camera.takePicture(shutterSoundEnabled ? player::start : null, null, PersonalActivity.this));
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Connects the toolbar's navigation button to the drawer. syncState sets the icon to match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        locationRequested = false;
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Fixed to Locale.US, so stored address lines do not follow the device language.
        geocoder = new Geocoder(getApplicationContext(), Locale.US);

        // Each result stores the last location in LocationUtil. Reverse geocoding runs on a
        // separate thread because Geocoder.getFromLocation blocks on lookup. The UI refresh is
        // posted to the main thread even when the result carries no location.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult.getLastLocation() != null) {
                    LoggerUtil.log(TAG, "Location update received");
                    LocationUtil.setLocation(locationResult.getLastLocation());
                    new Thread(() -> {
                        try {
                            // Geocodes LocationUtil's current best location, which may not be the
                            // location just received. A null best location throws
                            // NullPointerException, which the catch below logs.
                            List<Address> addresses = geocoder.getFromLocation(LocationUtil.getCurrentBestLocation()
                                    .getLatitude(), LocationUtil.getCurrentBestLocation().getLongitude(), 1);
                            if (addresses != null && addresses.size() > 0) {
                                Address address = addresses.get(0);
                                // Only the first address line of the first match is kept. When
                                // nothing matches, the earlier address stays in place.
                                LocationUtil.setAddress(address.getAddressLine(0));
                            }
                        } catch (IOException | NullPointerException ex) {
                            LoggerUtil.log(TAG, ex.toString());
                        }
                    }).start();
                }
                PersonalActivity.this.runOnUiThread(() -> {
                    updateLocationUI();
                });
            }
        };
        new LocationSettingsRequest.Builder().addLocationRequest(LocationUtil.locationRequest);
    }

    /**
     * Releases the shutter sound player and resets the shared MultifaceSession after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
        MultifaceSession.resetSession();
    }

    /**
     * Returns true for every item. Only the about item returns early. The other items fall through
     * to closing the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.nav_preferences:
                intent = new Intent(this, SettingsActivity.class);
                // Opens the settings screen straight on the general preference fragment, with no
                // header list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.GeneralPreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
                break;
            case R.id.nav_personal_events:
                intent = new Intent(this, EventActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_about:
                String version = null;
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // The version passed to the about message is null when no package info is
                    // returned and an empty text when the package lookup fails.
                    version = pInfo != null ? pInfo.versionName : null;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    version = "";
                }

                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.logo).setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.about_message, version))
                        .setCancelable(true).setOnCancelListener(dialogInterface -> {
                        }).show();
                // the drawer stays open behind the about dialog
                return true;

            case R.id.nav_reregister:
                // Reports RESULT_OK to the activity that started this one, then finishes. With no
                // break, control also reaches the drawer close below.
                setResult(RESULT_OK);
                finish();
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Clears the preview callback, releases the camera, cancels the timer, stops location updates
     * and dismisses a visible result dialog. The camera is released here only while the texture is
     * available. onSurfaceTextureDestroyed also releases it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LoggerUtil.log(TAG, "OnPause");
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
        if (previewTexture.isAvailable()) {
            if (camera != null) {
                LoggerUtil.log(TAG, "releasing the camera in on stop");
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopLocationUpdates();

        if (selfEnrollFragment != null && selfEnrollFragment.isVisible()) {
            selfEnrollFragment.dismiss();
        }
    }

    /**
     * The camera stops its preview after taking a picture, so it is restarted first. This uses the
     * field, not the camera parameter. With restricted locations loaded, the capture goes through
     * the location check. Otherwise it is sent with the current location, which may be null, and
     * no comment.
     */
    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        this.camera.startPreview();

        if (restrictedLocations != null && !restrictedLocations.isEmpty()) {
            enrollWithLocationCheck(bytes);
        } else {
            new AttendanceTask(getLocation(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bytes);
        }
    }

    /**
     * Produces one of three outcomes from LocationUtil's restriction check. An accepted location
     * is sent directly. A bypassable one asks for a comment first. Otherwise a toast explains the
     * reason and capture is enabled again. The location is read once and reused, so the one sent
     * is the one that was checked.
     */
    private void enrollWithLocationCheck(final byte[] bytes) {
        final NCheckLocation location = getLocation();
        final LocationUtil.LocationRestrictionInfo restrictionInfo = LocationUtil.checkInsideRestrictedArea(location, restrictedLocations);
        if (restrictionInfo.isAccepted()) {
            new AttendanceTask(location, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bytes);
        } else if (restrictionInfo.isBypassable()) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View promptView = layoutInflater.inflate(R.layout.dialog_location_restriction, null);

            TextView userTitle = promptView.findViewById(R.id.txtUserTitle);
            TextView userMessage = promptView.findViewById(R.id.txtUserMessage);

            // The title tells apart a position that is known but outside the area from a position
            // that is not available at all.
            userTitle.setText(restrictionInfo.isLocationAvailable() ? R.string.location_not_inside : R.string.location_not_available);
            userMessage.setText(R.string.enter_bypass_comment);

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.msg_bypass), null)
                    .setNegativeButton(getString(R.string.msg_cancel), null)
                    .setView(promptView)
                    .create();

            // Features must be requested before the dialog is shown, so this comes ahead of
            // dialog.show.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Neither back nor an outside touch closes the dialog, so it ends only through the two
            // buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // the buttons are wired here so an empty comment keeps the dialog open
            dialog.setOnShowListener(dialogInterface -> {
                final Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(view -> {
                    // The EditText comes from the inflated prompt view and is found through the
                    // clicked button's root view, which is the dialog's window.
                    EditText edtComment = view.getRootView().findViewById(R.id.edtComment);
                    // Only the length is checked, so a comment made of spaces is accepted.
                    if (edtComment.getText().length() > 0) {
                        new AttendanceTask(location, edtComment.getText().toString())
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bytes);
                        // The capture button stays disabled until the started task's
                        // onPostExecute.
                        dialog.dismiss();
                    } else {
                        edtComment.setError(getString(R.string.enter_a_bypass_comment));
                    }
                });

                Button cancelButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(view -> {
                    captureButton.setEnabled(true);
                    dialog.dismiss();
                });
            });
            dialog.show();
        } else {
            // Picks the rejection message. No location means a settings hint. A distance beyond
            // the radius shows the distance and accuracy, for example 250 against a radius of 100.
            // Otherwise the position is inside the radius but not accurate enough.
            Toast toast;
            if (!restrictionInfo.isLocationAvailable()) {
                toast = Toast.makeText(this, R.string.location_not_available_check_settings,
                        Toast.LENGTH_LONG);
            } else if (restrictionInfo.getDistance() > restrictionInfo.getRadius()) {
                String message = getString(R.string.location_away_from_restricted,
                        restrictionInfo.getDistance(), restrictionInfo.getCurrentAccuracy());
                toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(this, R.string.location_accuracy_not_enough,
                        Toast.LENGTH_LONG);
            }
            toast.show();
            // Asks the server again for the restricted list, so the next attempt checks against
            // current data.
            loadRestrictedLocations();
            captureButton.setEnabled(true);
        }
    }

    /**
     * Builds a fresh service client each time, which also starts the restricted-location and
     * thumbnail loads. The camera is reopened here only if the surface already exists. Otherwise
     * onSurfaceTextureAvailable does it. Location updates are started and the registration labels
     * are refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LoggerUtil.log(TAG, "OnResume");

        initServiceClient();

        if (previewTexture.isAvailable()) {
            resetCamera();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (!locationRequested) {
            startLocationUpdates();
        }

        resetRegistrationStatus();
    }

    /**
     * Reads the capture settings and sets the surface listener each time the screen becomes
     * visible. Setting the listener is what later triggers onSurfaceTextureAvailable.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LoggerUtil.log(TAG, "OnStart");
        shutterSoundEnabled = SettingsUtil.isShutterSoundEnabled(this);
        cropFaceEnabled = SettingsUtil.isCropFaceEnabled(this);
        previewTexture.setSurfaceTextureListener(this);
        schedulePingTask();
    }

    @Override
    protected void onStop() {
        LoggerUtil.log(TAG, "OnStop");
        // Dismisses a showing result dialog before the activity stops, using the same tag as
        // onBackPressed.
        DialogFragment cancelledFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("RESULT_TAG");
        if (cancelledFragment != null) {
            cancelledFragment.dismiss();
        }
        if (executor != null) {
            executor.shutdown();

        }
        super.onStop();

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Fires once the TextureView has a surface, which resetCamera needs for setPreviewTexture.
        LoggerUtil.log(TAG, "Surface Texture Available");
        resetCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        LoggerUtil.log(TAG, "onSurfaceTextureDestroyed");
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself, after the camera
        // has stopped drawing into it.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Creates the client with the device's ANDROID_ID. The two loads that follow use this client,
     * so it must be assigned first.
     */
    private void initServiceClient() {
        serviceClient = new AdminClient(this,
                "" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

        loadRestrictedLocations();
        loadThumbnail();
    }

    /**
     * Fetches the restricted areas in the background and converts them on the main thread. On an
     * error code the previous list is kept and a toast explains the failure. The location UI is
     * refreshed and the guard flag is cleared in every outcome.
     */
    private void loadRestrictedLocations() {
        if (!restrictedLoading) {
            restrictedLoading = true;
            new AsyncTask<Void, Void, List<GeoLocation>>() {
                // Written in doInBackground and read in onPostExecute. AsyncTask makes background
                // writes visible to onPostExecute.
                private AdminClient.ResultCode resultCode = AdminClient.ResultCode.OK;

                @Override
                protected List<GeoLocation> doInBackground(Void... voids) {
                    List<GeoLocation> original = null;
                    try {
                        original = serviceClient.getRestrictedLocations();
                    } catch (AdminClient.AdminException e) {
                        resultCode = e.getErrorCode();
                    }
                    return original;
                }

                @Override
                protected void onPostExecute(List<GeoLocation> original) {
                    super.onPostExecute(original);

                    // A successful call that returns null still produces an empty list, which
                    // turns the location check off.
                    if (resultCode == AdminClient.ResultCode.OK) {
                        List<RestrictedLocation> restrictedLocationsConv = new ArrayList<>();
                        if (original != null) {
                            // Maps each server record to RestrictedLocation: latitude, longitude,
                            // bypass flag and radius are copied field by field.
                            for (GeoLocation geoLocation : original) {
                                RestrictedLocation convertedLocation = new RestrictedLocation();
                                convertedLocation.setLatitude(geoLocation.getLat());
                                convertedLocation.setLongitude(geoLocation.getLon());
                                convertedLocation.setAllowBypass(geoLocation.isAllowBypass());
                                convertedLocation.setRadius(geoLocation.getRestrictedRadius());
                                restrictedLocationsConv.add(convertedLocation);
                            }
                        }
                        restrictedLocations = restrictedLocationsConv;
                    } else if (!handleConnectionError(resultCode) &&
                            !handleAuthenticationError(resultCode) &&
                            !handleInvalidResponse(resultCode)) {
                        LoggerUtil.log(TAG, "Obtain restricted locations Error code: " + resultCode);
                        // Codes that are not listed keep this generic load-failure message.
                        int errMsgId = R.string.toast_msg_location_restriction_load_failed;
                        switch (resultCode) {
                            case DEVICE_NOT_REGISTERED:
                            case USER_NOT_FOUND:
                                errMsgId = R.string.msg_device_registration_error;
                                break;
                            case SERVER_ERROR:
                                errMsgId = R.string.msg_server_unknown_error;
                                break;
                            case UNKNOWN:
                                errMsgId = R.string.msg_unknown_error;
                                break;
                        }

                        Toast.makeText(PersonalActivity.this, getString(errMsgId), Toast.LENGTH_LONG).show();
                    }
                    updateLocationUI();
                    restrictedLoading = false;
                }
            }.execute();
        }
    }

    private void schedulePingTask() {
    }

    /**
     * Called from resetRegistrationStatus and after each attendance task, always with the status
     * stored in RegistrationInfo.
     */
    private void updatePersonStatus(long personStatus) {
        LoggerUtil.log(TAG, "Person status: " + personStatus);
        // 1 = checked in, 2 = checked out, anything else hides the icon
        if (personStatus == 1L) {
            statusIcon.setImageResource(R.drawable.ic_checkin);
            statusIcon.setVisibility(View.VISIBLE);
        } else if (personStatus == 2L) {
            statusIcon.setImageResource(R.drawable.ic_checkout);
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.GONE);
        }
    }

    private void startLocationUpdates() {
        // A missing Play Services is only reported. The request below still goes ahead.
        if (!LocationUtil.isGooglePlayServicesAvailable(this)) {
            Toast.makeText(this, R.string.play_service_not_available, Toast.LENGTH_LONG).show();
        }

        LocationUtil.checkLocationProviderAvailability(this);

        // Without fine location permission, no updates are requested and the UI shows the location
        // as unavailable.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_LONG).show();
            locationRequested = false;
            updateLocationUI();
            return;
        }
        LoggerUtil.log(TAG, "Location request made" + new Date());

        // onResume can call this repeatedly, so any earlier registration of the same callback is
        // removed before requesting again. Looper.myLooper() is the main looper on this path, so
        // results are delivered on the main thread.
        locationClient.removeLocationUpdates(locationCallback);
        locationClient.requestLocationUpdates(LocationUtil.locationRequest,
                locationCallback, Looper.myLooper());
        updateLocationUI();
    }

    private void stopLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Picks the first camera whose facing matches the saved one. If none matches, it falls back to
     * the last camera and saves that camera's facing. The CameraInfo object is reused across
     * iterations, but every returned pair holds the index that matches its contents. With no
     * cameras it returns null, and resetCamera's catch then logs the failure.
     */
    private Pair<Camera.CameraInfo, Integer> getCamera() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();

        int numberOfCameras = Camera.getNumberOfCameras();
        Pair<Camera.CameraInfo, Integer> result = null;
        int savedCamera = SettingsUtil.getCurrentCamera();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, camInfo);
            // Updated for every camera looked at, so after a fallback it describes the last
            // camera. For example, a saved front facing on a device with only back camera 0
            // returns index 0, saves back and leaves frontCamera false.
            frontCamera = camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            result = new Pair<>(camInfo, i);
            if (savedCamera == camInfo.facing) {
                frontCamera = savedCamera == Camera.CameraInfo.CAMERA_FACING_FRONT;
                SettingsUtil.setCurrentCamera(camInfo.facing);
                return new Pair<>(camInfo, i);
            }
        }
        SettingsUtil.setCurrentCamera(camInfo.facing);

        return result;
    }

    /**
     * Returns null when LocationUtil has no best location. The address is whatever was geocoded
     * last, which can belong to an earlier position.
     */
    private NCheckLocation getLocation() {
        Location location = LocationUtil.getCurrentBestLocation();
        NCheckLocation cLocation = null;
        if (location != null) {
            String address = LocationUtil.getAddress();
            cLocation = new NCheckLocation(location, address);
        }

        return cLocation;
    }

    /**
     * False while no camera is open, so updateFloatingMenu leaves out the flash items until a
     * camera is open.
     */
    private boolean isFlashAvailable() {
        boolean available = false;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null) {
                for (String mode : modes) {
                    if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
                        available = true;
                        break;
                    }
                }
            }
        }
        return available;
    }

    /**
     * Order matters: choose the camera, open it, set its orientation from the display rotation,
     * set the sizes and flash, apply the parameters, size the view, then attach the texture and
     * start the preview. Callers release any open camera first, because opening one that is held
     * throws. Any exception ends up in the catch, and the menu is rebuilt in every case.
     */
    private void resetCamera() {

        try {
            LoggerUtil.log(TAG, "Resetting camera");
            Pair<Camera.CameraInfo, Integer> selectedCamera = getCamera();
            int id = selectedCamera.second;
            Camera.CameraInfo camInfo = selectedCamera.first;
            camera = Camera.open(id);
            WindowManager wm = (WindowManager) PersonalActivity.this.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            cameraOrientation = CameraUtil.getCameraOrientation(camInfo, display.getRotation());
            camera.setDisplayOrientation(cameraOrientation);
            Camera.Parameters parameters = camera.getParameters();
            // The preview size comes from CameraUtil for the current facing, so the resolution
            // saved from the aspect-ratio dialog takes effect here.
            Camera.Size previewSize = CameraUtil.getPreviewSize(parameters, frontCamera);
            int cameraWidth = previewSize.width;
            int cameraHeight = previewSize.height;
            parameters.setPreviewSize(cameraWidth, cameraHeight);
            // The picture size is set to the preview size, so the captured JPEG has the dimensions
            // shown on screen.
            parameters.setPictureSize(cameraWidth, cameraHeight);
            if (flashEnabled && isFlashAvailable()) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
            camera.setParameters(parameters);

            Point displaySize = new Point();
            display.getSize(displaySize);
            // CameraUtil derives the TextureView's width and height from the camera and display
            // sizes, and the view's layout params are overwritten with them.
            Point layoutParameters = CameraUtil.getLayoutParameters(cameraWidth, cameraHeight, displaySize.x, displaySize.y);
            ViewGroup.LayoutParams layoutParams = previewTexture.getLayoutParams();
            layoutParams.width = layoutParameters.x;
            layoutParams.height = layoutParameters.y;
            previewTexture.setLayoutParams(layoutParams);
            try {
                camera.setPreviewTexture(previewTexture.getSurfaceTexture());
                camera.startPreview();
            } catch (IOException e) {
            }
        } catch (Exception e) {
            LoggerUtil.log(TAG, "Cannot connect to camera service");
            LoggerUtil.log(TAG, e.toString());
        }
        updateFloatingMenu();
    }

    /**
     * Makes both the events item and the re-register item visible in the drawer menu.
     */
    private void resetNavigationMenu() {
        Menu menu = navigationView.getMenu();
        MenuItem itemPersonEvents = menu.findItem(R.id.nav_personal_events);
        menu.findItem(R.id.nav_reregister).setVisible(true);
        itemPersonEvents.setVisible(true);
    }

    /**
     * Fills the drawer header and the on-screen labels from RegistrationInfo. It shows a
     * placeholder profile icon rather than the thumbnail. It then updates the status icon, the
     * menu and the floating menu.
     */
    private void resetRegistrationStatus() {
        profileImage.setImageResource(R.drawable.ic_person_black_48dp);
        headerText.setText(RegistrationInfo.getRegisteredTo());
        registrationTo.setText(RegistrationInfo.getRegisteredTo());
        registrationToIcon.setVisibility(View.VISIBLE);
        registrationModeText.setText(RegistrationInfo.getRegistrationMode());
        registrationModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_server_white_blackborder_24));
        LoggerUtil.log(TAG, "Updating person status");
        updatePersonStatus(RegistrationInfo.getPersonStatus());
        registrationToIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_person_white_blackborder_24dp));
        captureButton.setImageResource(R.drawable.ic_camera_alt_white_48dp);
        resetNavigationMenu();
        updateFloatingMenu();

    }

    /**
     * Saves the facing of the first camera that faces the other way and updates frontCamera. Only
     * the saved setting changes; resetCamera does the reopening. With cameras 0 front and 1 back
     * and frontCamera true, index 0 does not match, index 1 does, and back is saved. On a device
     * with only one front camera nothing is saved, and the same camera is reopened.
     */
    private void switchCurrentCamera() {

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, camInfo);
            if ((frontCamera && camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ||
                    (!frontCamera && camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                SettingsUtil.setCurrentCamera(camInfo.facing);
                frontCamera = camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                return;
            } else {
                // Non-matching cameras also overwrite frontCamera, which changes how the next
                // camera in the loop is compared.
                frontCamera = camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
        }
    }

    /**
     * Tries the store app's own link scheme first. If no activity handles it, the web listing
     * opens instead.
     */
    private void updateApp() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Rebuilds the items from scratch. Switch-camera and aspect-ratio always come first and info
     * last. Between them is a flash item showing the opposite of the current state, only when
     * flash is available.
     */
    private void updateFloatingMenu() {
        speedDialView.clearActionItems();
        speedDialView.addActionItem(switchCameraItem);

        speedDialView.addActionItem(aspectRatioItem);

        if (isFlashAvailable()) {
            if (flashEnabled) {
                speedDialView.addActionItem(flashOffItem);
            } else {
                speedDialView.addActionItem(flashOnItem);
            }
        }
        speedDialView.addActionItem(infoItem);
    }

    /**
     * Shows one of three states. Unknown location shows the not-fixed icon. Not restricted is
     * shown in green. Restricted is green when accepted, orange when bypassable and red otherwise.
     * A GPS source picks the GPS icon and any other source picks the predefined-location icon.
     */
    private void updateLocationUI() {
        final NCheckLocation location = getLocation();
        LocationSource locationSource = location == null ? LocationSource.NOT_AVAILABLE : location.getLocationSource();
        final LocationUtil.LocationRestrictionInfo restrictionInfo = LocationUtil.checkInsideRestrictedArea(location, restrictedLocations);

        if (!restrictionInfo.isLocationAvailable()) {
            locationIcon.setImageResource(R.drawable.ic_gps_not_fixed_white_24dp);
            locationText.setText(R.string.location_not_available);
        } else if (!restrictionInfo.isRestricted()) {
            locationText.setText(R.string.not_restricted);
            locationIcon.setImageResource(locationSource == LocationSource.GPS
                    ? R.drawable.ic_gps_fixed_green_24dp
                    : R.drawable.ic_predefined_location_green_24);
        } else {
            if (restrictionInfo.isAccepted()) {
                locationIcon.setImageResource(locationSource == LocationSource.GPS
                        ? R.drawable.ic_gps_fixed_green_24dp
                        : R.drawable.ic_predefined_location_green_24);
            } else if (restrictionInfo.isBypassable()) {
                locationIcon.setImageResource(locationSource == LocationSource.GPS
                        ? R.drawable.ic_gps_fixed_orange_24dp
                        : R.drawable.ic_predefined_location_orange_24);
            } else {
                locationIcon.setImageResource(locationSource == LocationSource.GPS
                        ? R.drawable.ic_gps_fixed_red_24dp
                        : R.drawable.ic_predefined_location_red_24);
            }
            // Distances under 1000 are shown in meters with the current accuracy. Larger ones are
            // shown in kilometers, so 2500 becomes 2.5.
            if (restrictionInfo.getDistance() < 1000) {
                locationText.setText(getString(R.string.x_meters_away,
                        restrictionInfo.getDistance(), restrictionInfo.getCurrentAccuracy()));
            } else {
                locationText.setText(getString(R.string.x_k_meters_away, (double) restrictionInfo.getDistance() / 1000));
            }
        }
    }

    /**
     * isUserBlocked is called before getPhoto in the background. An AdminException from either
     * call is logged, and the stored thumbnail stays unchanged.
     */
    private void loadThumbnail() {
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... voids) {
                try {
                    serviceClient.isUserBlocked();
                    return serviceClient.getPhoto();
                } catch (AdminClient.AdminException e) {
                    LoggerUtil.log(TAG, e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(byte[] thumbnail) {
                super.onPostExecute(thumbnail);
                if (thumbnail != null) {
                    PersonalActivity.this.thumbnail = thumbnail;
                }
            }
        }.execute();
    }

    /**
     * Each handle method shows a toast and returns true only for its own codes. That lets callers
     * chain them with negations and fall through to their own switch when none applies.
     */
    private boolean handleAuthenticationError(AdminClient.ResultCode resultCode) {
        int messageId;
        switch (resultCode) {
            case AUTHENTICATION_FAILED:
            case INVALID_DEVICE_AUTHENTICATION_DATA:
                messageId = R.string.msg_device_registration_error;
                break;
            default:
                return false;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        return true;

    }

    private boolean handleConnectionError(AdminClient.ResultCode resultCode) {
        int messageId;
        if (resultCode == AdminClient.ResultCode.CONNECTION_FAILED) {
            messageId = R.string.msg_server_connectivity_failed;
        } else {
            return false;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        return true;

    }

    private boolean handleInvalidResponse(AdminClient.ResultCode resultCode) {
        int messageId;
        if (resultCode == AdminClient.ResultCode.INVALID_SERVER_RESPONSE) {
            messageId = R.string.msg_invalid_server_response;
        } else {
            return false;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        return true;

    }

    /**
     * Runs one attendance attempt. onPreExecute shows a blocking progress dialog. doInBackground
     * prepares the image and calls verifyUser. onPostExecute enables capture again, closes the
     * progress dialog and shows the result dialog or an error toast.
     */
    private class AttendanceTask extends AsyncTask<byte[], Integer, TaskEnrollEventData> {
        private ProgressDialog progressDialog;
        /**
         * Stays OK unless verifyUser throws. errorMessage is only shown by the default branch of
         * the error switch.
         */
        private AdminClient.ResultCode resultCode = AdminClient.ResultCode.OK;
        private String errorMessage = null;
        private NCheckLocation location;
        private String comment;
        private byte[] compressedImage;

        AttendanceTask(final NCheckLocation location, final String comment) {
            this.location = location;
            this.comment = comment;
        }

        @Override
        protected TaskEnrollEventData doInBackground(byte[]... params) {
            final long startTime = System.currentTimeMillis();
            // If no image bytes are passed, compressedImage stays null and null is sent to
            // verifyUser.
            if (params != null && params.length > 0 && params[0] != null) {
                LoggerUtil.log(TAG, "Actual Size: " + params[0].length);
                Bitmap bmp = BitmapUtil.toBitmap(params[0]);
                bmp = BitmapUtil.compressToConstantSize(bmp, PersonalActivity.this);
                // The front camera uses the negated orientation. For example, an orientation of 90
                // rotates a front-camera image by -90 and a back-camera image by 90.
                bmp = BitmapUtil.rotate(bmp, frontCamera ? -cameraOrientation : cameraOrientation);
                // Face cropping runs only when enabled. If no face is found, the full image is
                // sent.
                if (cropFaceEnabled) {
                    Bitmap faceBmp = FaceCropUtil.cropFace(bmp);
                    if (faceBmp != null) {
                        bmp = faceBmp;
                    } else {
                        LoggerUtil.log(TAG, "Face crop failed!, Sending actual image");
                    }
                }
                // If compression returns null, the bitmap's uncompressed byte array is used
                // instead.
                compressedImage = BitmapUtil.toCompressedByteArray(bmp, PersonalActivity.this);
                if (compressedImage == null) {
                    LoggerUtil.log(TAG, "Compression failed!. Using original image");
                    compressedImage = BitmapUtil.toByteArray(bmp);
                }

                // Efficiency is computed with integer division. For example, 400000 input bytes
                // and 100000 output bytes give (300000 * 100) / 400000 = 75%.
                LoggerUtil.log(TAG, "Output  size:" + compressedImage.length + "\n" +
                        "Efficiency: " + ((params[0].length - compressedImage.length) * 100 / params[0].length) + "%");
                LoggerUtil.log(TAG, "Prepare Image:" + (System.currentTimeMillis() - startTime));
            }
            final long serviceStartTime = System.currentTimeMillis();
            // 1000 for latitude and longitude marks an unknown position
            String address = "";
            double longitude = 1000;
            double latitude = 1000;
            double altitude = 0;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                altitude = location.getAltitude();
                address = location.getAddress();
            }

            TaskEnrollEventData enrollReport = null;
            try {
                // The same image array fills both image arguments of verifyUser.
                enrollReport = serviceClient.verifyUser(compressedImage, compressedImage, longitude, latitude,
                        address, comment, altitude);
            } catch (AdminClient.AdminException e) {
                // On failure the report stays null, and the message and code are kept for
                // onPostExecute.
                errorMessage = e.getMessage();
                resultCode = e.getErrorCode();
                e.printStackTrace();
            }

            return enrollReport;
        }

        @Override
        protected void onPostExecute(TaskEnrollEventData enrollReport) {
            captureButton.setEnabled(true);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Only a report with status EnrolledForEvent counts as success. A non-null report with
            // any other status leaves resultCode at OK, which matches none of the handlers and
            // reaches the default toast.
            if (enrollReport != null && enrollReport.getStatus() == TaskEnrollmentStatusCode.EnrolledForEvent) {
                Eventlog lastEvent = new Eventlog();
                // The first event's id decides the type: 1 means check-in and any other id means
                // check-out.
                lastEvent.setEventType(enrollReport.getEvents().get(0).getEventId() ==
                        1L ? EventType.CHECKIN : EventType.CHECKOUT);
                Person person = new Person();
                lastEvent.setPerson(person);
                person.setFirstName(enrollReport.getUserName());
                person.setLastName("");
                person.setThumbnail(thumbnail);
                // The zone offset is converted from milliseconds to seconds, so a zone two hours
                // ahead gives 7200. The negated value, -7200, is passed to DateUtil.addTime with
                // the server timestamp.
                long currentTimeZoneOffset = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
                lastEvent.setEventTime(DateUtil.YMDHMSS_FORMAT.format(DateUtil
                        .addTime(enrollReport.getTimeStamp(), (int) currentTimeZoneOffset * -1)));
                lastEvent.setEventTimeZone(currentTimeZoneOffset);
                FragmentManager fm = getSupportFragmentManager();

                // Only the first three entries of the work-hours array are used. A null array
                // means no summary.
                long[] workHoursSec = enrollReport.getWorkHoursSec();
                WorkHourSummary summary = workHoursSec != null
                        ?  new WorkHourSummary(workHoursSec[0], workHoursSec[1], workHoursSec[2])
                        : null;
                // The report is published through the static TempEventStore field before the
                // result fragment is shown.
                TempEventStore.eventReport = new EventReport(lastEvent, summary);
                // The fragment and its dismiss listener are set up once. Later results reuse the
                // same instance.
                if (selfEnrollFragment == null) {
                    selfEnrollFragment = new SelfEnrollFragment();
                    selfEnrollFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitle);

                    SelfEnrollFragment.SelfEnrollListener listener = new SelfEnrollFragment.SelfEnrollListener() {
                        @Override
                        public void onDismissClicked() {
                            selfEnrollFragment.dismiss();
                        }
                    };

                    selfEnrollFragment.addListener(listener);
                }
                // This tag is what onBackPressed and onStop look up to find and dismiss the
                // dialog.
                selfEnrollFragment.show(fm, "RESULT_TAG");
            } else {
                if (!handleConnectionError(resultCode) && !handleAuthenticationError(resultCode) && !handleInvalidResponse(resultCode)) {
                    LoggerUtil.log(TAG, "Mark attendance Error code: " + resultCode);
                    switch (resultCode) {
                        case CUSTOMER_BLOCKED:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_customer_account_is_restricted), Toast.LENGTH_LONG).show();
                            break;
                        case INSUFFICIENT_EVENT_GAP:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_time_gap_between_user_events_is_too_close), Toast.LENGTH_LONG).show();
                            break;
                        case INVALID_DATA:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_server_did_not_accept_enrolled_data), Toast.LENGTH_LONG).show();
                            break;
                        case NO_BIOMETRIC_FOR_USER:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_user_biometric_has_not_been_enrolled), Toast.LENGTH_LONG).show();
                            break;
                        case BIOMETRIC_VERIFICATION_FAILED:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_biometric_verification_failed), Toast.LENGTH_LONG).show();
                            break;
                        case USER_BLOCKED:
                        case DEVICE_OR_USER_DISABLED:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_operation_is_restricted), Toast.LENGTH_LONG).show();
                            break;
                        case DEVICE_DISABLED:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_user_device_is_blocked), Toast.LENGTH_LONG).show();
                            break;
                        case NO_SHIFTS_ASSIGNED_FOR_USER:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_user_has_no_shifts_assigned_today), Toast.LENGTH_LONG).show();
                            break;
                        case INVALID_CLIENT_TIME:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_time_difference_detected), Toast.LENGTH_LONG).show();
                            break;
                        case RESTRICTED_TIME:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_current_time_is_restricted), Toast.LENGTH_LONG).show();
                            break;
                        case LOCATION_RESTRICTED:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_location_is_restricted), Toast.LENGTH_LONG).show();
                            // A location rejection also reloads the restricted areas, so the next
                            // capture's check uses the server's current list.
                            loadRestrictedLocations();
                            break;
                        case IMAGE_SIZE_EXCEEDS_LIMIT:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_image_size_exceed_the_limit), Toast.LENGTH_LONG).show();
                            break;
                        case INVALID_PARAMETERS:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_no_templates_or_images_sent_by_client), Toast.LENGTH_LONG).show();
                            break;
                        case DEVICE_NOT_REGISTERED:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_device_registration_error), Toast.LENGTH_LONG).show();
                            break;
                        case ALREADY_CHECKOUT:
                        case ALREADY_CHECKIN:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_not_allowed_to_make_attendance_before_timeout), Toast.LENGTH_LONG).show();
                            break;
                        case FAILED_TO_EXTRACT:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_failed_to_identify_please_capture_with_enough_lighting), Toast.LENGTH_LONG).show();
                            break;
                        case UNSUPPORTED_MODALITY:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_modality_not_supported), Toast.LENGTH_LONG).show();
                            break;
                        case UNKNOWN:
                            Toast.makeText(PersonalActivity.this, getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(PersonalActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // The status icon is refreshed after every attempt, whether it succeeded or failed.
            updatePersonStatus(RegistrationInfo.getPersonStatus());
            super.onPostExecute(enrollReport);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PersonalActivity.this);
            progressDialog.setTitle(getString(R.string.progress));
            progressDialog.setMessage(getString(R.string.verifying));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
