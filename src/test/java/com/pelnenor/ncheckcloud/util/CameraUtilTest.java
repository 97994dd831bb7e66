/*
 * Checks three CameraUtil calculations against a Robolectric camera whose preview sizes the test
 * sets. They are which preview size is picked from the stored resolution, how a preview is scaled
 * to fit a layout, and how far the picture must be turned for a front or back camera.
 */
package com.pelnenor.ncheckcloud.util;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {

    // A camera offering 640x480, 1280x720 and 320x240
    private static Camera.Parameters parameters() {
        Camera.Parameters parameters = Camera.open().getParameters();
        ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
        // initSupportedPreviewSizes starts an empty list, so the camera offers exactly these three
        // sizes, 640x480 first.
        shadow.initSupportedPreviewSizes();
        shadow.addSupportedPreviewSize(640, 480);
        shadow.addSupportedPreviewSize(1280, 720);
        shadow.addSupportedPreviewSize(320, 240);
        return parameters;
    }

    private static int turn(int facing, int sensor, int displayRotation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = sensor;
        return CameraUtil.getCameraOrientation(info, displayRotation);
    }

    private static int area(Camera.Size size) {
        return size.width * size.height;
    }

    @Test
    public void previewSizeIsStoredResolutionElseFirstOffered() {
        SettingsUtil.setCameraResolution(320, 240, true);
        assertEquals(320 * 240, area(CameraUtil.getPreviewSize(parameters(), true)));
        // A stored size the camera does not offer: the first that is also a picture size
        SettingsUtil.setCameraResolution(800, 600, false);
        assertEquals(640 * 480, area(CameraUtil.getPreviewSize(parameters(), false)));
    }

    @Test
    public void layoutKeepsAspectRatio() {
        // 1280x720 in a 1080x2000 space: width 1080 gives height 1080 × 1280 / 720 = 1920, which
        // fits under 2000; next, height 1080 gives width 1080 × 640 / 480 = 1440, which fits under
        // 2000.
        assertEquals(new Point(1080, 1920), CameraUtil.getLayoutParameters(1280, 720, 1080, 2000));
        assertEquals(new Point(1440, 1080), CameraUtil.getLayoutParameters(640, 480, 2000, 1080));
    }

    @Test
    public void orientationPerFacingFrontMirrored() {
        // As Surface rotation values, 2 is 180 degrees and 3 is 270. Front: (270 + 180) % 360 =
        // 90, mirrored to 360 - 90 = 270. Back: (90 - 270 + 360) % 360 = 180.
        assertEquals(270, turn(Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 2));
        assertEquals(180, turn(Camera.CameraInfo.CAMERA_FACING_BACK, 90, 3));
    }
}
