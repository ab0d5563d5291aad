package com.galtevex.weyiandroid.libs;

import android.content.Context;
import android.os.Build;

/**
 * App-wide values read by many screens and helpers.
 */
public final class GlobalConstants {

    /** The running device's API level; compared with 16, where View.getMinimumHeight appeared. */
    public static final int BUILD_VERSION = Build.VERSION.SDK_INT;

    private GlobalConstants() {
    }

    /**
     * Debug builds carry "debug" in their package name, the same test WeyiUIElementHandler uses to
     * pick the "apitest" assets over the "api" ones. It only gates verbose logging.
     */
    public static boolean DEBUG(Context context) {
        return context.getPackageName().contains("debug");
    }
}
