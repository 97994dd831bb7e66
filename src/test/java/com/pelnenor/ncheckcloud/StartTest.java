/*
 * Robolectric tests of the app's start-up path. In the first test the camera, fine-location and
 * storage permissions are already granted. The splash screen then opens the title screen from a
 * background thread, and the title screen, with no device registered, starts the registration
 * screen for a result. In the second test only the camera is refused in the permission callback,
 * so the splash screen shows a toast and finishes.
 */
package com.pelnenor.ncheckcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelnenor.ncheckcloud.ui.RegisterDeviceActivity;
import com.pelnenor.ncheckcloud.ui.SplashActivity;
import com.pelnenor.ncheckcloud.ui.TitleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedPermissionsLeadToRegistration() throws Exception {
        // Granted before the splash is built, so its start-up already sees all three permissions
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        Intent started = null;
        // The splash opens the title screen from a thread after 500 ms
        for (int i = 0; i < 50 && started == null; i++) {
            // The real sleep lets the splash's background thread run; the paused main looper is
            // then advanced 100 ms so whatever that thread posted runs. Fifty rounds allow about
            // 2.5 s of real time.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started = splash.getNextStartedActivity();
        }
        // Null here means nothing was started within the fifty rounds.
        assertNotNull(started);
        assertEquals(TitleActivity.class.getName(), started.getComponent().getClassName());
        // Not registered yet
        Activity title = Robolectric.buildActivity(TitleActivity.class, started).setup().get();
        // The title screen uses startActivityForResult for registration, so the ordinary
        // started-activity queue would not hold it.
        assertEquals(RegisterDeviceActivity.class.getName(),
                shadowOf(title).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deniedCameraClosesWithToast() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only the camera is refused
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // If the camera were not among the requested permissions, indexOf would return -1 and the
        // array write below would throw, failing the test.
        int camera = Arrays.asList(request.requestedPermissions).indexOf(Manifest.permission.CAMERA);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission except
        // the camera reads as granted.
        int[] results = new int[request.requestedPermissions.length];
        results[camera] = PackageManager.PERMISSION_DENIED;
        // Called directly, in place of the system answering the permission dialog.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
        // isFinishing turns true once the activity has called finish().
        assertTrue(splash.isFinishing());
    }
}
