// Stand-in for Firebase's FirebaseApp (firebase-common): the served Firebase needs a registered Google project
// and Google's servers, which can't be had offline. Holds the application context for the other stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    /** The default app; like the real one it is set up at process start (here from the running Application). */
    public static synchronized FirebaseApp getInstance() {
        Context app = currentApplication();
        if (app != null && (instance == null || instance.context != app)) instance = new FirebaseApp(app);
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
