/*
 * Runs a one-shot location request as a started service. onStartCommand goes foreground on Android
 * O and later. Then, unless a request is already open, it asks each enabled GPS or network
 * provider for updates on the main looper. The first fix reaches onLocationChanged, which closes
 * the request through finish and then saves, posts and passes on the fix. With no provider or no
 * permission, a no-position Location is posted at once instead. finish is the one path that clears
 * waiting, removes the listener and stops the service.
 */
package com.torvibex.dsc.mytrack.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.NotificationCompat
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addPendingJobs
import com.torvibex.dsc.mytrack.font.addPendingJobsAtHome
import com.torvibex.dsc.mytrack.font.getCommonChannel
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.GeoPoint
import com.torvibex.dsc.mytruck.R

/**
 * Gets one position fix, then stops. The fix is stored as the last known position, posted on
 * ObjectEventBus (HeartbeatService waits for it) and used for the locally queued status records.
 * Each start while a fix is pending joins that fix.
 */
class LocServiceForeground : Service(), LocationListener {

    /**
     * Set once a provider accepts the request and cleared only in finish. It keeps a second
     * request from being opened and makes late fixes be ignored.
     */
    private var waiting = false

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On Android O and later the service runs in the foreground with a notification on the
        // common channel while it waits. Earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = NotificationCompat.Builder(this, getCommonChannel(this))
                    .setSmallIcon(R.drawable.ic_stop_white)
                    .setContentTitle(getString(R.string.app_name))
                    .build()
            startForeground(NOTIFICATION_ID, notification)
        }
        if (!waiting) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            try {
                // Both providers are asked for updates. The first to report wins, because
                // onLocationChanged finishes on the first fix and ignores the rest.
                for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    if (manager.isProviderEnabled(provider)) {
                        manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper())
                        waiting = true
                    }
                }
            } catch (e: SecurityException) {
                writeLog("LocServiceForeground", "no location permission " + e.message, getLogError(), true)
                manager.removeUpdates(this)
                waiting = false
            }
            if (!waiting) {
                // No fix can come: the waiting heartbeat is sent without a position (-1000.0) and
                // the queued records go out with the last stored one.
                writeLog("LocServiceForeground", "no location provider", getLogError(), true)
                val location = Location("none")
                location.latitude = -1000.0
                location.longitude = -1000.0
                ObjectEventBus.instance.post(location)
                addPendingJobsAtHome(this)
                finish()
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // get a new fix.
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // Drops fixes from the second provider, and any that arrive after finish.
        if (!waiting) return
        // finish runs before the fix is handled, so the listener is gone at once and no second fix
        // gets past the check above.
        finish()
        writeLog("LocServiceForeground", "location ${location.provider} ${location.latitude} ${location.longitude}")
        AppPreferences.getInstance(this).setGpsCoordinates(GeoPoint(location.latitude, location.longitude))
        ObjectEventBus.instance.post(location)
        addPendingJobs(this, location.latitude, location.longitude)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    /**
     * Clears waiting before removing updates, so a fix still on its way is ignored. The foreground
     * notification is removed only on O and later, matching where startForeground was called.
     */
    private fun finish() {
        waiting = false
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }
        stopSelf()
    }

    companion object {
        /**
         * Id given to startForeground; stopForeground(true) in finish removes that notification.
         */
        private const val NOTIFICATION_ID = 1304
    }
}
