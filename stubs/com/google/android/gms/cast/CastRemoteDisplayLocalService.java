/*
 * Stand-in for Google Cast's CastRemoteDisplayLocalService (com.google.android.gms.cast): the
 * served play-services-cast has no zzdo or access$4300, which RemoteDisplayStopListener calls.
 * There is no Cast device on this machine: the service only logs and stops itself.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class CastRemoteDisplayLocalService extends Service {
    private static final String TAG = "CastRemoteDisplay";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void zzdo(String message) {
        Log.d(TAG, message);
    }

    static void access$4300(CastRemoteDisplayLocalService service, Intent intent) {
        service.stopSelf();
    }
}
