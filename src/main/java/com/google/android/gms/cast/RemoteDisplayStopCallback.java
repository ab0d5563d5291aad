package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Call back implementation for {@link Task} objects returned when stopping the remote display.
 * Logs the result and then passes null on to the service.
 */
final class RemoteDisplayStopCallback implements OnCompleteListener<Void> {

    /** The service that owns the callback. */
    private CastRemoteDisplayLocalService service;

    RemoteDisplayStopCallback(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            this.service.log("Unable to stop the remote display, result unsuccessful");
        } else {
            this.service.log("remote display stopped");
        }

        // Called whatever the result, so null is passed even when stopping failed.
        CastRemoteDisplayLocalService.setRemoteDisplay(this.service, null);
    }
}
