/*
 * STAND-IN for com.google.firebase.iid.FirebaseInstanceIdService (Firebase cannot be used in this build;
 * see stubs/android). Written from the app's call sites and the public API docs.
 * Every start of the service (the INSTANCE_ID_EVENT action, or an explicit start without action) calls
 * onTokenRefresh() once, on the calling thread, then the service stops itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import com.google.firebase.StandInContext;

public class FirebaseInstanceIdService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        StandInContext.set(this);
    }

    /** Called when the token may have changed (real name of the call site's {@code f()}). */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Firebase calls onTokenRefresh on a background worker thread; this stub calls it
            // synchronously inside onStartCommand.
            onTokenRefresh();
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
