/*
 * Reacts to the end of a Void task by passing the service one of two messages through zzdo, chosen
 * by whether the task succeeded. After either message it calls access$4300 on the service with
 * null.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class RemoteDisplayStopListener implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService service;

    RemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            this.service.zzdo("remote display stopped");
        } else {
            this.service.zzdo("Unable to stop the remote display, result unsuccessful");
        }
        // Runs on both the success and the failure path, after the message is passed.
        CastRemoteDisplayLocalService.access$4300(this.service, null);
    }
}
