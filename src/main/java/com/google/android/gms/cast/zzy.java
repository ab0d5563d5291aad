package com.google.android.gms.cast;

/** Runnable that hands notification settings to the service. */
final class zzy implements Runnable {

    /** The service that receives the settings. */
    private CastRemoteDisplayLocalService zzeke;

    /** The notification settings to apply. */
    private CastRemoteDisplayLocalService.NotificationSettings zzekh;

    zzy(CastRemoteDisplayLocalService service,
            CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.zzeke = service;
        this.zzekh = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$5100(zzeke, zzekh);
    }
}
