/*
 * Keeps a ScreenReceiver registered for screen-on and screen-off broadcasts while the service
 * lives and unregisters it in onDestroy. When the app's task is removed, it marks preferences as
 * locked. It cannot be bound, and through START_NOT_STICKY it asks not to be recreated after being
 * killed.
 */
package com.torvibex.dsc.mytrack.services

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.recievers.ScreenReceiver

class GuardService : Service() {
    private var screenReceiver: ScreenReceiver? = null

    override fun onCreate() {
        val screenFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)

        screenReceiver = ScreenReceiver()
        registerReceiver(screenReceiver, screenFilter)
        super.onCreate()
    }

    override fun onDestroy() {
        val receiver = screenReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        AppPreferences.getInstance(applicationContext).setLocked(true)
        super.onTaskRemoved(rootIntent)
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return Service.START_NOT_STICKY
    }

}
