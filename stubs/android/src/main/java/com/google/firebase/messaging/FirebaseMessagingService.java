/*
 * STAND-IN for com.google.firebase.messaging.FirebaseMessagingService (Firebase cannot be used in this
 * build; see stubs/android). Written from the app's call sites and the public API docs.
 * Delivery: start the service with an Intent whose action is com.google.firebase.MESSAGING_EVENT and
 * whose extras are the message ("from" = sender, other String extras = data). onStartCommand builds a
 * RemoteMessage from the extras and calls onMessageReceived on the calling thread, then stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import com.google.firebase.StandInContext;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public void onCreate() {
        super.onCreate();
        StandInContext.set(this);
    }

    /** Called for each delivered message (real name of the call site's {@code g(a_2)}). */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // Firebase calls onMessageReceived on a background thread; this stub calls it
                // synchronously inside onStartCommand.
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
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
