/*
 * Application subclass that lazily builds one Google Analytics tracker and hands the same tracker
 * to every caller. At startup it registers the native crash handler and installs MultiDex when the
 * base context is attached.
 */
package com.galtevex.weyiandroid.libs;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This is the global application context that has a tracker for Google Analytics
 */
public class AnalyticsApplication extends MultiDexApplication {
    private Tracker mTracker;

    /**
     * Synchronized, so concurrent first calls cannot create two trackers.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null)
        {
            // Set your tracking code.
            String TrackingCode = "UA-XXXXXXXX-X";
            GoogleAnalytics mGoogleAnalytics = GoogleAnalytics.getInstance(this);
            mTracker = mGoogleAnalytics.newTracker(TrackingCode);
        }

        return mTracker;
    }
    // This callback method gets called when application starts.
    @Override
    public void onCreate(){
        super.onCreate();
        try {
            // UnsatisfiedLinkError is caught separately, so a native library that fails to load is
            // logged and startup continues.
            NativeCrashHandler.getInstance().registerForNativeCrash(this);
        } catch (UnsatisfiedLinkError ex) {
            Log.e(THIS_FILE, "We have a problem with the current stack...."
                    + " Not yet Implemented", ex);
        } catch (Exception e) {
            Log.e(THIS_FILE, "We have a problem with the current stack....", e);
        }
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // Installs the secondary dex files before code from them is loaded.
        MultiDex.install(this);
    }

    private static final String THIS_FILE = "MyApplication";
}
