package com.galtevex.weyiandroid.libs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.galtevex.weyiandroid.handlers.WeyiLoggingHandler;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Gets a push registration id once per app version and keeps it in the preferences file named
 * after the package ("registration_id", "appVersion" as a String), where DataController reads it.
 * The token comes from the instance-id service the app's push already uses.
 */
public class GCMClientManager {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static abstract class RegistrationCompletedHandler {
        public abstract void onSuccess(String registrationId, boolean isNewRegistration);

        public void onFailure(String ex) {
            WeyiLoggingHandler.getInstance().sendLogToHandler("Push registration failed: " + ex, 'e', "Weyi-GCMClientManage", true);
        }
    }

    private Activity activity;
    private String projectNumber;

    public GCMClientManager(Activity activity, String projectNumber) {
        this.activity = activity;
        this.projectNumber = projectNumber;
    }

    /**
     * A stored id of this app version is handed back at once (isNewRegistration false). Otherwise a
     * token is fetched off the main thread, stored, and handed back as new; no token is a failure.
     */
    public void registerIfNeeded(final RegistrationCompletedHandler handler) {
        String regId = getRegistrationId();
        if (regId.length() > 0) {
            handler.onSuccess(regId, false);
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return FirebaseInstanceId.getInstance().getToken();
            }

            @Override
            protected void onPostExecute(String token) {
                if (token == null || token.length() == 0) {
                    handler.onFailure("No registration token for sender " + projectNumber);
                    return;
                }
                getPreferences().edit()
                        .putString(PROPERTY_REG_ID, token)
                        .putString(PROPERTY_APP_VERSION, getAppVersion())
                        .apply();
                handler.onSuccess(token, true);
            }
        }.execute();
    }

    /** An id stored by another app version counts as none, so an update registers again. */
    private String getRegistrationId() {
        SharedPreferences prefs = getPreferences();
        String regId = prefs.getString(PROPERTY_REG_ID, "");
        if (!getAppVersion().equals(prefs.getString(PROPERTY_APP_VERSION, ""))) {
            return "";
        }
        return regId;
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    private String getAppVersion() {
        try {
            return String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
