/*
 * The camera is opened in onResume and released in onPause or when the preview texture is
 * destroyed. The preview starts from whichever of the two is ready second: openCamera when the
 * texture already exists, or onSurfaceTextureAvailable when the camera is already open. A tap on
 * the capture button sends the JPEG to onPictureTaken. That method decodes it, scans it with
 * ZXing's QR reader, and then either finishes with the text or shows a toast and restarts the
 * preview. The camera field is the shared state, and null means no open camera.
 */
package com.pelnenor.ncheckcloud.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.util.CameraUtil;
import com.pelnenor.ncheckcloud.util.LoggerUtil;

import java.io.IOException;
import java.util.Collections;

/**
 * Reads the registration token from a QR code: the capture button takes a picture, which is
 * decoded and returned as the "BarcodeResult" extra.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Camera.PictureCallback, TextureView.SurfaceTextureListener {

    private static final String TAG = "BarcodeCaptureActivity";
    /**
     * Intent extra key for the decoded text, which is returned together with RESULT_OK.
     */
    public static final String BARCODE_RESULT = "BarcodeResult";

    private TextureView textureView;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        textureView = findViewById(R.id.texture_preview);
        textureView.setSurfaceTextureListener(this);
        findViewById(R.id.button_capture).setOnClickListener(v -> {
            // The camera is null after a failed open or after release, so a tap then does nothing.
            if (camera != null) {
                camera.takePicture(null, null, this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    // Opens the back camera (the first one when there is none) and starts the preview when the
    // texture is ready
    private void openCamera() {
        // The default 0 is kept when no camera faces back, so a device with only a front camera
        // uses camera 0.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
            // The info is reloaded for the chosen id because the loop may have left it holding the
            // last camera it inspected rather than camera 0.
            Camera.getCameraInfo(cameraId, info);
            // CameraUtil combines the sensor orientation with the current display rotation to keep
            // the preview upright.
            camera.setDisplayOrientation(CameraUtil.getCameraOrientation(info,
                    getWindowManager().getDefaultDisplay().getRotation()));
        } catch (RuntimeException e) {
            LoggerUtil.log(TAG, "Opening the camera failed", e);
            Toast.makeText(this, R.string.camera_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        // When the texture is not ready yet, onSurfaceTextureAvailable starts the preview later.
        if (textureView.isAvailable()) {
            startPreview(textureView.getSurfaceTexture());
        }
    }

    private void startPreview(SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            LoggerUtil.log(TAG, "Starting the preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release. Resetting to null makes later taps ignored
            // and a second call a no-op.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] jpeg, Camera cam) {
        // decodeByteArray can return null for unreadable data, and decodeQRCode turns that into a
        // null token.
        String token = decodeQRCode(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        LoggerUtil.log(TAG, "QR code: " + token);
        if (token != null) {
            setResult(RESULT_OK, new Intent().putExtra(BARCODE_RESULT, token));
            finish();
        } else {
            Toast.makeText(this, R.string.barcode_not_found, Toast.LENGTH_SHORT).show();
            // Taking a picture stops the preview; restart it for the next capture
            if (camera != null && textureView.isAvailable()) {
                startPreview(textureView.getSurfaceTexture());
            }
        }
    }

    // The text of the QR code in the picture, or null when none is found
    private static String decodeQRCode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, so a 1920 by 1080 picture needs 2,073,600 ints. The stride
        // equals the width, so rows are packed without gaps.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // HybridBinarizer turns luminance into black and white using local thresholds before the
        // reader searches the image.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // TRY_HARDER lets the reader spend more time searching, which suits a single still
            // picture better than speed does.
            return new QRCodeReader().decode(binaryBitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            startPreview(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        // Returning true tells the TextureView it may release the SurfaceTexture now that the
        // camera no longer draws to it.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The preview keeps the camera's size; the view scales it
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Every preview frame lands here; the code is read from the captured picture instead
    }
}
