/*
 * Gates app launch on permissions: it asks for storage, camera and location, and moves on to
 * TitleActivity only when camera and location are granted. onStart runs the check each time the
 * activity becomes visible. If anything is missing it requests it, first showing a rationale
 * dialog when camera or location needs one. onRequestPermissionsResult then either continues or
 * finishes. Storage is asked for but not needed to continue; onStop copies its grant state into
 * LoggerUtil's logging flag.
 */
package com.pelnenor.ncheckcloud.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.util.LoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main splash activity
 */
public class SplashActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it is
     * missing, the system says a rationale should be shown, and it is not fine location. Example:
     * camera denied once before gives showRationale true, so false is returned and "Camera" is
     * added to the needed list.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        boolean showRationale;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        //If app doesn't have permission then add to the list
        if (!hasPermission) {
            permissionsList.add(permission);
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            // If permission EQUALS ACCESS_FINE_LOCATION always return true
            // regardless if a rationale should be shown or not.
            return !showRationale || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return true;
    }

    private void requestPermission() {
        List<String> permissionsList = new ArrayList<>();
        List<String> permissionsNeeded = new ArrayList<>();

        // The result is ignored, so storage alone never brings up the rationale dialog, though it
        // is still requested when missing.
        addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add("Camera");
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Get event location");

        if (permissionsList.size() > 0) {
            // A rationale is needed: OK requests every missing permission, including storage,
            // while Cancel closes the splash.
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.permission_rationale)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, id) -> ActivityCompat.requestPermissions(SplashActivity.this,
                                permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS))
                        .setNegativeButton(R.string.msg_cancel, (dialog, id) -> {
                            dialog.cancel();
                            finish();
                        })
                        .create()
                        .show();

                // Returns here so the request is not issued a second time below.
                return;
            }

            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else {
            startMainActivity();
        }
    }

    private void startMainActivity() {
        // Waits 500 ms on a background thread, then starts TitleActivity and finishes; an
        // interrupt only cuts the wait short.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startActivity(new Intent(SplashActivity.this, TitleActivity.class));
            finish();
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Camera and location default to granted, so one already held and left out of the
                // request counts as granted. E.g. if only camera was requested and granted,
                // location stays at its granted default and the app continues.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for CAMERA and ACCESS_FINE_LOCATION
                if (perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Camera and location permissions granted
                    startMainActivity();
                } else {
                    // Permission Denied
                    Toast.makeText(SplashActivity.this, "Some Permission is Denied", Toast.LENGTH_SHORT)
                            .show();
                    // Denying either camera or location ends the splash; storage denial alone does
                    // not.
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the check repeats whenever the activity comes back to the
        // foreground before it has finished.
        requestPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logging ends up enabled only if storage write permission is held at the time the
        // activity stops.
        LoggerUtil.setLoggingStatus(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
}
