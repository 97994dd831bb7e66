/*
 * Robolectric tests of the main camera screen, its drawer and back handling, and the settings
 * screen, with native graphics so bitmaps and drawables behave as on a device. Most tests register
 * a device with the host "cloud.example" and a token, then start MainActivity through a controller
 * that tearDown pauses, stops and destroys. tearDown also clears the camera info added through
 * ShadowCamera. Speed-dial items are found by the drawable resource their icon was created from,
 * and private fields of the activity are read by reflection. The settings tests open the general
 * preference fragment as the drawer does and tap its list rows, so each preference goes through
 * its real click handling.
 */
package com.pelnenor.ncheckcloud.ui;

import static android.os.Looper.getMainLooper;
import static com.pelnenor.ncheckcloud.AppTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;
import com.pelnenor.ncheckcloud.AppTestSupport;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.util.LoggerUtil;
import com.pelnenor.ncheckcloud.util.NCheckLocation;
import com.pelnenor.ncheckcloud.util.SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Camera controls, drawer and back, settings, file logging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsAndSettingsTest {
    /**
     * Application context, used to resolve preference keys and read stored settings.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never open the main screen, which is why tearDown checks it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    @After
    public void tearDown() {
        // Only the last controller is torn down here, so a test that opens the main screen twice
        // destroys the first one itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Camera info added through ShadowCamera is held statically, so clearing it keeps one
        // test's cameras out of the next.
        ShadowCamera.clearCameraInfo();
    }

    private void startMain(String token) {
        // The token decides which menu items the tests see: a PER token shows the personal entries
        // and a GRP token hides them.
        AppTestSupport.register("cloud.example", token, null);
        controller = AppTestSupport.startMain();
        activity = controller.get();
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper, so work posted by a click has
        // finished before the assertions.
        shadowOf(getMainLooper()).idle();
    }

    // The speed dial's item with this icon, or null
    private FabWithLabelView dialItem(int icon) {
        SpeedDialView dial = activity.findViewById(R.id.fab_menu);
        for (int i = 0; i < dial.getChildCount(); i++) {
            View item = dial.getChildAt(i);
            // The instanceof check skips dial children that are not labelled items. Matching on
            // the resource the icon was created from works because Robolectric records it on the
            // drawable.
            if (item instanceof FabWithLabelView && shadowOf(((FabWithLabelView) item).getFab().getDrawable()).getCreatedFromResId() == icon) {
                return (FabWithLabelView) item;
            }
        }
        // Null lets a test assert that an item is gone, for example the flash item on a camera
        // without flash.
        return null;
    }

    // Opens the speed dial and clicks the item with this icon
    private void dial(int icon) {
        ((SpeedDialView) activity.findViewById(R.id.fab_menu)).open();
        // Throws NullPointerException when no item carries this icon, which fails the test.
        dialItem(icon).getFab().performClick();
        idle();
    }

    private Camera camera() {
        // Reads the activity's private camera field; it holds whatever camera the activity
        // currently has open.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    // The resolution dialog's rows: their radio buttons
    private List<RadioButton> resolutionRows() {
        // The tag, two spaces included, must match the activity's tag exactly. The dialog's root
        // view is the RecyclerView.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Select  camera resolution");
        RecyclerView list = (RecyclerView) f.getView();
        List<RadioButton> rows = new ArrayList<>();
        // Only the rows currently laid out are children, not every adapter item; the scrolling
        // test relies on this difference.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i).findViewById(R.id.radioButton));
        }
        return rows;
    }

    @Test
    public void cameraControls() {
        // A back camera without flash next to the front camera (flash "auto,on,off")
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(1, info);
        // Camera 1 is opened only to change its parameters, so that when the app later switches to
        // it, only the flash mode "off" is supported.
        Camera back = Camera.open(1);
        shadowOf(back.getParameters()).setSupportedFlashModes("off");
        back.release();
        startMain("GRP0001");
        // The app starts on camera 0, the front one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        dial(R.drawable.ic_flash_on_white_24dp);
        // Clicking "flash on" sets the mode at once, and the item's icon becomes "flash off";
        // clicking that restores the "on" item.
        assertEquals("on", camera().getParameters().getFlashMode());
        dial(R.drawable.ic_flash_off_white_24dp);
        assertNotNull(dialItem(R.drawable.ic_flash_on_white_24dp));

        dial(R.drawable.ic_switch_camera_white_24dp);
        // The stored current camera follows the switch, and camera 1 is then the one opened.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, SettingsUtil.getCurrentCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // With only "off" supported, the flash item is removed from the dial.
        assertNull(dialItem(R.drawable.ic_flash_on_white_24dp));

        // Preview sizes that are also picture sizes: 320x240, 640x480; none stored yet
        dial(R.drawable.ic_aspect_ratio_white_24dp);
        List<RadioButton> rows = resolutionRows();
        assertEquals(2, rows.size());
        // With no size stored, the first row is checked and the preview uses it: 320 wide.
        assertTrue(rows.get(0).isChecked());
        assertEquals(320, camera().getParameters().getPreviewSize().width);
        rows.get(1).performClick();
        idle();
        // The false argument reads the stored size for the back camera now in use; the click
        // stored 640x480 and resized the preview at once.
        assertArrayEquals(new int[]{640, 480}, SettingsUtil.getCamResolution(false));
        assertEquals(640, camera().getParameters().getPreviewSize().width);
        dial(R.drawable.ic_aspect_ratio_white_24dp);
        // Reopening the dialog checks the row of the stored size.
        assertTrue(resolutionRows().get(1).isChecked());

        dial(R.drawable.ic_switch_camera_white_24dp);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The front camera keeps its own setting, still unset, which reads as {0, 0}.
        assertArrayEquals(new int[]{0, 0}, SettingsUtil.getCamResolution(true));

        dial(R.drawable.ic_info_outline_white_24dp);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help link is built from the registered host.
        assertTrue(help.getDataString().startsWith("https://cloud.example/documentation/"));
    }

    @Test
    public void scrollingTheResolutionsPicksNone() {
        // Forty more sizes than the two Robolectric's camera has: more rows than the dialog shows
        AppTestSupport.frontCamera();
        Camera front = Camera.open(0);
        Camera.Parameters parameters = front.getParameters();
        StringBuilder pictureSizes = new StringBuilder(parameters.get("picture-size-values"));
        for (int i = 1; i <= 40; i++) {
            // Adds sizes 404x303 up to 560x420 in steps of 4x3, 42 rows with the two default
            // sizes, far more than the dialog lays out at once.
            shadowOf(parameters).addSupportedPreviewSize(400 + 4 * i, 300 + 3 * i);
            pictureSizes.append(",").append(400 + 4 * i).append("x").append(300 + 3 * i);
        }
        // The new sizes are appended to the raw "picture-size-values" parameter, comma-separated
        // WxH, so that each one is a picture size as well as a preview size.
        parameters.set("picture-size-values", pictureSizes.toString());
        front.release();
        startMain("GRP0001");
        dial(R.drawable.ic_aspect_ratio_white_24dp);
        RecyclerView list = (RecyclerView) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Select  camera resolution")).getView();
        // More items than children proves the rows are recycled and bound again while scrolling.
        assertTrue(list.getAdapter().getItemCount() > list.getChildCount());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        list.scrollToPosition(0);
        idle();
        // After scrolling to the end and back, the front camera's size is still unset, so binding
        // a recycled row never counts as choosing it.
        assertArrayEquals(new int[]{0, 0}, SettingsUtil.getCamResolution(true));
    }

    @Test
    public void withoutCameraOrLocationPermission() {
        AppTestSupport.register("cloud.example", "GRP0001", null);
        // Built directly rather than through startMain, and no permission has been granted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Called by hand as the preview's TextureView would call it, with a 720x1280 surface;
        // SurfaceTexture(0) only supplies an object for the callback.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        idle();
        assertTrue(ShadowToast.showedToast("Location permission denied"));
        // no camera could be opened: capture and the resolution item do nothing
        activity.findViewById(R.id.button_capture).performClick();
        // The button stays enabled because no capture could start.
        assertTrue(activity.findViewById(R.id.button_capture).isEnabled());
        dial(R.drawable.ic_aspect_ratio_white_24dp);
        // No dialog fragment is added when no camera is open.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Select  camera resolution"));
    }

    private void nav(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private String next() {
        // Throws if nothing was started, which fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerAndBack() throws Exception {
        startMain("PER0002");
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // PER0002 is a personal token, so both personal entries are shown.
        assertTrue(menu.findItem(R.id.nav_personal_events).isVisible() && menu.findItem(R.id.nav_personal_reports).isVisible());
        nav(R.id.nav_personal_events);
        assertEquals(EventActivity.class.getName(), next());
        nav(R.id.nav_personal_reports);
        assertEquals(ReportActivity.class.getName(), next());
        // Destroyed here because startMain below replaces the controller that tearDown would
        // destroy.
        controller.pause().stop().destroy();

        startMain("GRP0001");
        menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_personal_events).isVisible() || menu.findItem(R.id.nav_personal_reports).isVisible());
        nav(R.id.nav_preferences);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings open straight on the general fragment.
        assertEquals(SettingsActivity.GeneralPreferenceFragment.class.getName(), settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        nav(R.id.nav_signin);
        assertEquals(WebControlpanelActivity.class.getName(), next());
        WebView panel = Robolectric.buildActivity(WebControlpanelActivity.class).setup().get().findViewById(R.id.web_view);
        // The control panel loads the root of the registered host.
        assertEquals("https://cloud.example/", shadowOf(panel).getLastLoadedUrl());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open before the menu action.
        drawer.openDrawer(Gravity.START, false);
        idle();
        nav(R.id.nav_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about message ends with the app's version string.
        assertTrue(shadowOf(about).getMessage().toString().endsWith("Version 5.1.1.183"));
        about.cancel();
        // With the drawer open, back starts closing the drawer and does not reach the exit dialog.
        activity.onBackPressed();
        // Robolectric draws no frames: the drawer's slide advances as each frame's draw would
        for (int i = 0; i < 20 && drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // computeScroll advances the drawer's drag helper one step; the loop stops once the
            // drawer reports closed, after at most 20 rounds of 50 ms.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // A capture through the button makes the result fragment appear, and await polls until it
        // does.
        AppTestSupport.capture(activity, R.id.button_capture, "#D8A878");
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("RESULT_TAG"));
        // The first back removes the result fragment and leaves the activity running.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RESULT_TAG"));
        // With nothing over the camera, back asks before exiting: the negative button keeps the
        // activity, the positive one finishes it.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        activity.findViewById(R.id.footer_button).performClick();
        assertEquals("market://details?id=com.pelnenor.facecheck", shadowOf(activity).getNextStartedActivity().getDataString());
        nav(R.id.nav_reregister);
        // Re-registering sets RESULT_OK for whoever started the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // TitleActivity started the main screen for a result; RESULT_OK opens the registration
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        Intent main = shadowOf(title).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        shadowOf(title).receiveResult(main, Activity.RESULT_OK, null);
        assertEquals(RegisterDeviceActivity.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
    }

    // Opens the settings screen as the drawer does: the general fragment without headers
    private PreferenceFragment settings() {
        Intent intent = new Intent(ctx, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        // With EXTRA_NO_HEADERS only the named fragment is shown, so it is the first and only
        // fragment.
        return (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class, intent).setup().get().getFragmentManager().getFragments().get(0);
    }

    // Taps the preference's row in the settings list
    private void click(PreferenceFragment settings, int key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference object, and every matching row is
            // clicked. A key with no preference matches no row and clicks nothing.
            if (list.getItemAtPosition(i) == settings.findPreference(ctx.getString(key))) {
                // A null view is enough here: only the position is passed on to the list's item
                // click handling.
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private boolean isOn(PreferenceFragment settings, int key) {
        // Throws ClassCastException if the key belongs to a preference without two states.
        return ((TwoStatePreference) settings.findPreference(ctx.getString(key))).isChecked();
    }

    @Test
    public void captureQualityLoggingShutterAndFaceCrop() {
        PreferenceFragment settings = settings();
        // "Medium" is the quality when nothing is stored.
        assertEquals("Medium", settings.findPreference(ctx.getString(R.string.capture_quality_key)).getSummary());
        click(settings, R.string.capture_quality_key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("High", settings.findPreference(ctx.getString(R.string.capture_quality_key)).getSummary());

        click(settings, R.string.enable_logging_key);
        assertEquals("Write storage permission required to enable logging!", ShadowToast.getTextOfLatestToast());
        // Without the storage permission the switch refuses with a toast and stays off.
        assertFalse(isOn(settings, R.string.enable_logging_key));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(settings, R.string.enable_logging_key);
        // Once the permission is granted, the same tap turns it on.
        assertTrue(isOn(settings, R.string.enable_logging_key));

        // Shutter sound off and face crop on take effect at the next start of the main screen
        click(settings, R.string.shutter_sound_key);
        click(settings, R.string.crop_face_key);
        startMain("GRP0001");
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isPlayShutter"));
        // Both values are read from private fields of the freshly started main screen.
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "isFaceCropEnabled"));
    }

    @Test
    public void authenticationModeOnlyPersonalWithFingerprintAndAllowed() {
        AppTestSupport.register("cloud.example", "PER0001", null);
        // Each settings() call builds a new activity, so the preference list is rebuilt for the
        // device registered just before.
        assertNotNull(settings().findPreference(ctx.getString(R.string.authentication_mode_key)));
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        assertNull(settings().findPreference(ctx.getString(R.string.authentication_mode_key)));
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        AppTestSupport.register("cloud.example", "PER0002", null);
        // PER0002 is also a personal token, yet the preference stays hidden for it.
        assertNull(settings().findPreference(ctx.getString(R.string.authentication_mode_key)));
        AppTestSupport.register("cloud.example", "GRP0001", null);
        assertNull(settings().findPreference(ctx.getString(R.string.authentication_mode_key)));
    }

    // Opens the predefined location dialog, types latitude and longitude and presses OK: the fields' errors
    private String predefined(PreferenceFragment settings, String lat, String lng) {
        click(settings, R.string.predefined_location_key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText txtLat = dialog.findViewById(R.id.txt_latitude), txtLng = dialog.findViewById(R.id.txt_longitude);
        txtLat.setText(lat);
        txtLng.setText(lng);
        ((EditText) dialog.findViewById(R.id.txt_address)).setText("Front desk");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An absent error prints as "null" in the concatenation; for example, an empty latitude
        // with a valid longitude gives "Invalid value/null".
        return txtLat.getError() + "/" + txtLng.getError();
    }

    @Test
    public void predefinedLocation() {
        PreferenceFragment settings = settings();
        assertEquals("Invalid value/null", predefined(settings, "", "4.89"));
        // Both values are out of range, but only the latitude is flagged, so the longitude is not
        // checked once the latitude fails.
        assertEquals("Value out of range/null", predefined(settings, "90.5", "200"));
        // -90 is accepted as the edge of the latitude range.
        assertEquals("null/Invalid value", predefined(settings, "-90", "east"));
        assertEquals("null/Value out of range", predefined(settings, "52.37", "-180.1"));
        // None of the failed attempts stored anything.
        assertNull(SettingsUtil.getPredefinedLocation(ctx));
        assertEquals("null/null", predefined(settings, "52.37", "4.89"));
        assertEquals("Predefined location saved", ShadowToast.getTextOfLatestToast());
        NCheckLocation saved = SettingsUtil.getPredefinedLocation(ctx);
        assertEquals(52.37, saved.getLatitude(), 1e-4);
        assertEquals("Front desk", saved.getAddress());

        // The main screen uses it (GPS preferred, no fix)
        startMain("GRP0001");
        // The location icon's drawable resource shows that the predefined location is in use.
        assertEquals(R.drawable.ic_predefined_location_green_24,
                shadowOf(((ImageView) activity.findViewById(R.id.img_location)).getDrawable()).getCreatedFromResId());

        click(settings, R.string.predefined_location_key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening the dialog fills the fields with the stored values.
        assertEquals("4.89", ((TextView) dialog.findViewById(R.id.txt_longitude)).getText().toString());
        dialog.findViewById(R.id.btn_clear).performClick();
        assertEquals("Predefined location cleared", ShadowToast.getTextOfLatestToast());
        assertNull(SettingsUtil.getPredefinedLocation(ctx));
    }

    @Test
    public void loggingToFile() throws Exception {
        // The splash screen turns logging on as it stops with the storage permission; the switch is still off
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stopping the splash screen is what runs its logging step.
        Robolectric.buildActivity(SplashActivity.class).setup().stop();
        LoggerUtil.log("Probe", "before the switch");
        PreferenceFragment settings = settings();
        click(settings, R.string.enable_logging_key);
        LoggerUtil.log("Probe", "switch on");
        click(settings, R.string.enable_logging_key);
        LoggerUtil.log("Probe", "switch off");
        // The log file is ncheck.log in the app's external files directory.
        List<String> lines = Files.readAllLines(new File(ctx.getExternalFilesDir(null), "ncheck.log").toPath());
        // Only one line: the messages from before the switch went on and after it went off are
        // absent.
        assertEquals(1, lines.size());
        // The line starts with four digits and a hyphen and ends with the tag, a colon and the
        // message.
        assertTrue(lines.get(0).matches("\\d{4}-.* Probe: switch on"));
    }
}
