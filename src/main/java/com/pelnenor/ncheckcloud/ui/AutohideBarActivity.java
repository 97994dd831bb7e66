package com.pelnenor.ncheckcloud.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen base of the camera screens: tapping the preview shows or hides the system UI and
 * the action bar.
 */
public class AutohideBarActivity extends AppCompatActivity {

    private boolean barsVisible = true;

    // Hides the status bar, the navigation bar and the action bar when shown, else shows them
    protected void toggle() {
        View decorView = getWindow().getDecorView();
        if (barsVisible) {
            getSupportActionBar().hide();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            getSupportActionBar().show();
        }
        barsVisible = !barsVisible;
    }

    // Hides the navigation bar so that it does not cover a Snackbar
    protected void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
