// Stand-in for play-services-cast's CastRemoteDisplayLocalService, which no registry serves: only what the
// package's RemoteDisplayStopCallback and NotificationSettingsRunnable call (no remote display is ever started here).
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CastRemoteDisplayLocalService extends Service {

    private Object remoteDisplay;
    private NotificationSettings notificationSettings;

    public static final class NotificationSettings {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void log(String message) {
        Log.d("CastRemoteDisplayLocalService", message);
    }

    static void setRemoteDisplay(CastRemoteDisplayLocalService service, Object display) {
        service.remoteDisplay = display;
    }

    static void setNotificationSettings(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.notificationSettings = settings;
    }
}
