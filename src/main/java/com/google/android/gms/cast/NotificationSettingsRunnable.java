package com.google.android.gms.cast;

/** Runnable that hands notification settings to the service. */
final class NotificationSettingsRunnable implements Runnable {

    /** The service that receives the settings. */
    private CastRemoteDisplayLocalService service;

    /** The notification settings to apply. */
    private CastRemoteDisplayLocalService.NotificationSettings settings;

    NotificationSettingsRunnable(CastRemoteDisplayLocalService service,
            CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.setNotificationSettings(service, settings);
    }
}
