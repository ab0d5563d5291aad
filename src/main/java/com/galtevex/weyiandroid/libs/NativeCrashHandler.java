package com.galtevex.weyiandroid.libs;

import android.content.Context;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;

/**
 * Reports crashes in native code through the "nativecrashhandler" JNI library. WeyiExceptionHandler
 * covers Java crashes only. When the library is not shipped, registering logs that and does nothing.
 */
public class NativeCrashHandler {

    private static final String LIBRARY_NAME = "nativecrashhandler";
    private static NativeCrashHandler mInstance = null;

    private boolean mLibraryLoaded;

    private NativeCrashHandler() {
        try {
            System.loadLibrary(LIBRARY_NAME);
            mLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            mLibraryLoaded = false;
            WeyiLoggingHandler.getInstance().sendLogToHandler("Native library " + LIBRARY_NAME
                    + " is not available: native crashes are not reported.", 'w', "Weyi-NativeCrashHandl", false);
        }
    }

    public static synchronized NativeCrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new NativeCrashHandler();
        }
        return mInstance;
    }

    /**
     * Installs the native signal handlers, which write their report to the app's files directory.
     */
    public void registerForNativeCrash(Context context) {
        if (!mLibraryLoaded) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("registerForNativeCrash skipped: no native library.", 'w', "Weyi-NativeCrashHandl", false);
            return;
        }
        if (!nRegisterForNativeCrash(context.getFilesDir().getAbsolutePath())) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("Native crash handler could not be installed.", 'e', "Weyi-NativeCrashHandl", false);
        }
    }

    private native boolean nRegisterForNativeCrash(String reportDirectory);
}
