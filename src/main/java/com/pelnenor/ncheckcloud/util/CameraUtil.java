package com.pelnenor.ncheckcloud.util;

import android.graphics.Point;
import android.hardware.Camera;

import com.pelnenor.ncheckcloud.logic.CameraResolution;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera orientation, preview size and preview layout calculations.
 */
public class CameraUtil {

    // Degrees the preview must turn clockwise to appear upright at the given display rotation (Surface.ROTATION_*)
    public static int getCameraOrientation(Camera.CameraInfo info, int displayRotation) {
        int degrees = displayRotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    // The resolution stored for this facing when the camera supports it; else (also when none was
    // picked yet) the first of getResolutions, which the resolution dialog shows as current
    public static Camera.Size getPreviewSize(Camera.Parameters parameters, boolean isFront) {
        int[] stored = SettingsUtil.getCamResolution(isFront);
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        Camera.Size first = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == stored[0] && size.height == stored[1]) {
                return size;
            }
            if (first == null && pictureSizes.contains(size)) {
                first = size;
            }
        }
        return first;
    }

    /**
     * Largest view size with the preview's aspect ratio that fits the screen. The camera size is
     * landscape, so it is turned when the screen is portrait.
     */
    public static Point getLayoutParameters(int camWidth, int camHeight, int screenWidth, int screenHeight) {
        boolean portrait = screenHeight > screenWidth;
        int previewWidth = portrait ? Math.min(camWidth, camHeight) : Math.max(camWidth, camHeight);
        int previewHeight = portrait ? Math.max(camWidth, camHeight) : Math.min(camWidth, camHeight);
        float scale = Math.min((float) screenWidth / previewWidth, (float) screenHeight / previewHeight);
        return new Point(Math.round(previewWidth * scale), Math.round(previewHeight * scale));
    }

    // Preview sizes that are also picture sizes, since the picture is taken at the preview size
    public static List<CameraResolution> getResolutions(Camera.Parameters parameters) {
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        List<CameraResolution> resolutions = new ArrayList<>();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (pictureSizes.contains(size)) {
                resolutions.add(new CameraResolution(size.width, size.height));
            }
        }
        return resolutions;
    }
}
