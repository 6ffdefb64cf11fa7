/*
 * For each start command with a "stopID" extra, waits for the next Location on the buffered event
 * bus and then checks the stored shipments. If any shipment is on the road and the location is not
 * 0,0, it sends a heartbeat for the matching stop. The heartbeat is a HeartbeatJob with the
 * coordinates, the local and server times and the stop's URL, queued only when the job allows it.
 * After the first location the subscription ends, the service stops itself and the wakeful intent
 * is completed; HeartbeatErrorHandler completes the intent on errors too.
 */
package com.torvibex.dsc.mytrack.services

import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.support.v4.content.WakefulBroadcastReceiver
import com.birbit.android.jobqueue.JobManager
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addMyJobInBackground
import com.torvibex.dsc.mytrack.font.formatIsoDateTime
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.toShipmentIsOnRoad
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.HeartbeatJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.model.Heartbeat
import com.torvibex.dsc.mytrack.model.RouteStop
import java.util.UUID
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class HeartbeatService : Service() {
    var subscription: Subscription? = null
        private set

    companion object {
        /**
         * Posted on the bus after stops are saved locally, as GeofenceTransitionsIntentService
         * does.
         */
        val shipmentRefreshKey = "shipment_refresh"
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        writeLog("HeartbeatService", "onCreate")

    }

    override fun onDestroy() {
        super.onDestroy()
        writeLog("Heartbeat", "onDestroy")
        // Unsubscribes only when the latest command's subscription is still active.
        if (null != subscription && !subscription!!.isUnsubscribed) {
            subscription?.unsubscribe()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        writeLog("HeartbeatService", "onStartCommand ")
        // Without a stopID no subscription is made, so this method neither stops the service nor
        // completes the wakeful intent.
        val stopID: String? = intent?.getStringExtra("stopID")
        // Both times are taken when the command starts, not when the location arrives.
        val time = formatIsoDateTime(System.currentTimeMillis())
        val serverTime = formatIsoDateTime(AppPreferences.getInstance(applicationContext).serverTime)
        if (null != stopID) {
            // Each command releases its own subscription; the field keeps the latest for onDestroy.
            var commandSubscription: Subscription? = null
            commandSubscription = ObjectEventBus.instance.bufferedEvents.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe({
                        event ->
                        if (event is Location) {
                            // Unsubscribing first means only the first Location after the command
                            // is handled.
                            commandSubscription?.unsubscribe()
                            writeLog("HeartbeatService", "onNext $event")
                            val shipments = AppPreferences.getInstance(applicationContext).shipments
                            var stopFound: RouteStop? = null
                            var onRoad = false
                            for (shipment in shipments ?: listOf()) {
                                // onRoad turns true when any shipment is on the road, even if none
                                // holds this stop; sendHeartbeat then gets null and queues
                                // nothing.
                                if (shipment.shipmentStatusMasterData.status.toShipmentIsOnRoad()) {
                                    for (stop in shipment.stops ?: listOf()) {
                                        if (stop.id == stopID) {
                                            stopFound = stop
                                        }
                                    }
                                    onRoad = true
                                }
                            }
                            if (onRoad) {
                                // Either coordinate being exactly 0.0 skips sending, so latitude
                                // 0.0 with longitude 12.5 is skipped too.
                                if (event.latitude != 0.0 && event.longitude != 0.0) {
                                    writeLog("HeartbeatService", "send uuid:" + sendHeartbeat(stopFound, event, time, serverTime), getLogInfo(), true)
                                } else {
                                    writeLog("HeartbeatService", "not send, GPS is 0,0", getLogInfo(), true)
                                }
                            }
                            // The service stops and the wakeful intent completes whether or not
                            // some shipment is on the road.
                            stopSelf()
                            WakefulBroadcastReceiver.completeWakefulIntent(intent)
                        }
                    }, HeartbeatErrorHandler(intent))
            subscription = commandSubscription
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returns the UUID even when the job is dropped, and "" for a null stop.
     */
    private fun sendHeartbeat(stop: RouteStop?, location: Location, time: String, serverTime: String): String {
        var uuid = ""
        if (null != stop) {
            uuid = UUID.randomUUID().toString()
            writeLog("Heartbeat", "sendHeartbeat uuid:" + uuid, getLogInfo(), true)
            val baseUrl = RestClientFactory.baseUrl
            // -1000.0 marks a missing coordinate
            val job = HeartbeatJob(Heartbeat(if (location.latitude == -1000.0) null else location.latitude,
                    if (location.longitude == -1000.0) null else location.longitude, serverTime, time, baseUrl + "stops/" + stop.id),
                    uuid)
            // shouldResend decides whether the job is queued, and the log below says a refusal
            // means too many jobs are queued.
            if (job.shouldResend(applicationContext)) {
                val jobManager: JobManager = JobManagerProvider.getJobManager(this)
                jobManager.addMyJobInBackground(job, this)
            } else {
                writeLog("Heartbeat", "dropping heartbeat because of too many jobs in the job queue", getLogError())
            }
            writeLog("Heartbeat", "service stoped")
        }
        return uuid
    }
}
