/*
 * Forwards the preference screen's lifecycle to a single AppCompatDelegate, so the delegate's
 * state follows the activity's. In onCreate the delegate's view factory and onCreate run before
 * the superclass. In the post-create, resume, configuration, stop and destroy hooks the superclass
 * runs first. The content view goes only through the delegate, and title changes are copied to it.
 */
package com.pelnenor.ncheckcloud.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * A PreferenceActivity that gets an AppCompat action bar by passing its lifecycle to an
 * AppCompatDelegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before any view is inflated, which is why this
        // comes ahead of super.onCreate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Skips the PreferenceActivity's own setContentView so the layout lands in the delegate's
        // content area under its action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    // Created on first use, before super.onCreate
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // A null callback is passed, so the delegate reports no action mode events back to
            // this activity.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
