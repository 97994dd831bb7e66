package com.pelnenor.ncheckcloud.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;

/**
 * Crops a captured image to the face it shows.
 */
public class FaceCropUtil {

    /**
     * Finds one face and returns the region around it: two eye distances to each side of the
     * eyes' midpoint, two above and three below, clipped to the image. Null when no face is found.
     */
    public static Bitmap cropFace(Bitmap bitmap) {
        // FaceDetector needs an RGB_565 bitmap of even width
        int width = bitmap.getWidth() & ~1;
        Bitmap rgb565 = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(bitmap, 0, 0, null);
        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        int found = new FaceDetector(width, bitmap.getHeight(), 1).findFaces(rgb565, faces);
        if (found == 0 || faces[0] == null) {
            return null;
        }
        PointF mid = new PointF();
        faces[0].getMidPoint(mid);
        float eyes = faces[0].eyesDistance();
        int left = Math.max(0, Math.round(mid.x - 2 * eyes));
        int top = Math.max(0, Math.round(mid.y - 2 * eyes));
        int right = Math.min(bitmap.getWidth(), Math.round(mid.x + 2 * eyes));
        int bottom = Math.min(bitmap.getHeight(), Math.round(mid.y + 3 * eyes));
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
