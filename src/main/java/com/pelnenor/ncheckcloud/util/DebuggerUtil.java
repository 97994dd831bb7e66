package com.pelnenor.ncheckcloud.util;

import com.pelnenor.ncheckcloud.BuildConfig;

/**
 * Debug aids; they do nothing in release builds.
 */
public class DebuggerUtil {

    private static final long SIMULATED_DELAY_MS = 3000;

    // Slows the calling background thread down in debug builds to expose timing issues
    public static void simulateDelay() {
        if (BuildConfig.DEBUG) {
            try {
                Thread.sleep(SIMULATED_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
