package com.pelnenor.ncheckcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;

import com.pelnenor.ncheckcloud.R;

import java.io.ByteArrayOutputStream;

/**
 * Decodes, scales, rotates and encodes captured images.
 */
public class BitmapUtil {

    // Longest side of the images sent for identification and of the unidentified (HQ) image
    private static final int CONSTANT_SIZE = 640;
    private static final int HQ_SIZE = 1280;

    public static Bitmap toBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    // Rotates clockwise by the given degrees; 0 (or a full turn) returns the bitmap itself
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap compressToConstantSize(Bitmap bitmap) {
        return scaleDown(bitmap, CONSTANT_SIZE);
    }

    public static Bitmap compressToConstantSize(Bitmap bitmap, Context context) {
        return scaleDown(bitmap, CONSTANT_SIZE);
    }

    public static Bitmap compressToHQSize(Bitmap bitmap) {
        return scaleDown(bitmap, HQ_SIZE);
    }

    // JPEG at the capture quality chosen in the settings; null when encoding fails
    public static byte[] toCompressedByteArray(Bitmap bitmap, Context context) {
        String quality = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.capture_quality_key), "medium");
        int jpegQuality = "high".equals(quality) ? 90 : "low".equals(quality) ? 50 : 75;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
            return null;
        }
        return out.toByteArray();
    }

    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    // Scales so the longest side is at most maxSize, keeping the aspect ratio; smaller images stay as they are
    private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
