/*
 * Handles one geofence transition per intent by finding the stop named by the "stopID" extra among
 * the stored shipments and going on only if that stop's shipment is on the road and the stop's
 * status is NO_STATUS or DEPARTURE_FROM_DESTINATION. The transition extra picks arrival or
 * departure, and the distance from the triggering location to the stop, compared with the stop's
 * notification radius, confirms it. A confirmed change is saved to preferences, queued as a local
 * job for LocServiceForeground and shown as a notification. An unconfirmed one re-registers the
 * stop's geofence. Separately, a bus subscription posts geoEventKey once a Response with code 201
 * arrives.
 */
package com.torvibex.dsc.mytrack.services

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.support.v4.app.NotificationCompat
import com.torvibex.dsc.mytrack.activities.StopDetailActivity
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getImportantChannel
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.formatIsoDateTime
import com.torvibex.dsc.mytrack.font.getGeofenceList
import com.torvibex.dsc.mytrack.font.handleShipmentStart
import com.torvibex.dsc.mytrack.font.toShipmentIsOnRoad
import com.torvibex.dsc.mytrack.font.setupGeofence
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.MessageRecord
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytruck.R
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.gson.Gson
import java.util.Calendar
import java.util.UUID
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GeofenceTransitionsIntentService : IntentService(TAG) {
    private val gson = Gson()
    val eventBus = ObjectEventBus.instance
    private var subscription: Subscription? = null
    override fun onHandleIntent(intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        // An errored event ends handling with just a log entry, before any stop lookup.
        if (geofencingEvent.hasError()) {
            writeLog(TAG, "GeofencingEvent Error: " + geofencingEvent.getErrorCode(), getLogError(), true)
            return
        }
        val stopID: String? = intent?.getStringExtra("stopID")
        var stopFound: Pair<RouteStop, Shipment>? = null
        if (null != stopID) {
            val shipments = AppPreferences.getInstance(this).shipments
            // Null shipment or stop lists count as empty, and the scan never breaks early, so if
            // several stops share the id the last one found is used.
            for (shipment in shipments ?: listOf()) {
                for (stop in shipment.stops ?: listOf()) {
                    if (stop.id == stopID) {
                        stopFound = Pair(stop, shipment)
                    }
                }
            }
        }

        if (null == stopFound) {
            writeLog("geofence", "geofence event - missed geofence point", getLogError(), true)
            return
        }
        val stop = stopFound.first

        val status = stopFound.second.shipmentStatusMasterData?.status
        if (!status.toShipmentIsOnRoad()) {
            writeLog("geofence", "geofence event - shipment is not active", getLogInfo(), true)
            return
        }
        // A missing extra gives -1, or null when the intent is null, and both count as departure
        // below because only GEOFENCE_TRANSITION_ENTER maps to ARRIVAL.
        val geofenceTransition = intent?.getIntExtra("geofence_TRANSITION", -1)
        // Posts geoEventKey once a matching bus event arrives, then unsubscribes, so it is posted
        // at most once per subscription. Each intent releases its own subscription.
        var intentSubscription: Subscription? = null
        intentSubscription = eventBus.bufferedEvents.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({
                    event ->

                    if (event is retrofit2.Response<*>) {
                        if (event.code() == 201 && null != stopFound) {
                            eventBus.post(geoEventKey)
                            intentSubscription?.unsubscribe()
                        }
                    }
                }, ErrorLogger)
        subscription = intentSubscription
        if (null != stopFound) {
            // The shared geofence list is emptied before the status checks, so it is cleared even
            // when the stop is skipped at the next checks.
            getGeofenceList().clear()
            val stopStatus = if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) {
                StopStatus.DEPARTURE
            } else {
                StopStatus.ARRIVAL
            }
            writeLog("geofence", "SOLVING stop:${stop.name} [${stop.latitude},${stop.longitude}] ${stop.stopStatusMasterDataRecord?.stopStatus} -> ${stopStatus.name}", getLogInfo(), true)
            // Any other current status ends handling here, after the list was cleared and without
            // setting the geofence up again.
            if (stop.stopStatusMasterDataRecord?.stopStatus != StopStatus.NO_STATUS.name
                    && stop.stopStatusMasterDataRecord?.stopStatus != StopStatus.DEPARTURE_FROM_DESTINATION.name) {
                return
            }

            writeLog("geofence", "GO TO SAVE fromStatus: ${stopStatus.name} toStatus: ${stop.stopStatusMasterDataRecord?.stopStatus}", getLogInfo(), true)
            val isArrival = stopStatus.name != StopStatus.DEPARTURE.name
            // Location.distanceTo gives metres between the stop's coordinates and the location
            // that triggered the event.
            val distance = Location("").apply {
                latitude = stop.latitude
                longitude = stop.longitude
            }.distanceTo(geofencingEvent.triggeringLocation)
            // The radius is multiplied by 1000 to compare with the metre distance, e.g. 0.5
            // becomes 500. If the stop has no radius, the last NOTIFICATION_RADIUS master-data
            // entry whose domain equals the id before its first "-" is used, so id "A-12" looks up
            // domain "A".
            val radius = stop.notificationRadius?.toFloat()?.times(1000)
                    ?: AppPreferences.getInstance(this).getDefaultMasterData()?.lastOrNull { it.type == "NOTIFICATION_RADIUS" && it.domain == stop.id.split("-")[0] }?.value?.times(1000)?.toFloat()
            // A missing or non-positive radius drops the event without saving anything or
            // re-registering.
            if (null == radius || radius <= 0) {
                return
            }
            // Arrival is confirmed inside the radius and departure at or beyond it. With a 500 m
            // radius, 620 m confirms a departure but not an arrival.
            val isRelated = if (isArrival) {
                distance <= radius
            } else {
                distance >= radius
            }
            if (isRelated) {
                // The status is set on the stop object first, so the local save and the JSON in
                // the queued job both carry the new status.
                stop.stopStatusMasterDataRecord?.stopStatus = stopStatus.name
                updateStopLocally(stop)
                queueStatusUpdate(stopStatus, stop)
                showStopNotification(stop, isArrival)
            } else {
                writeLog("geofence", "NOT RELEVANT LOCATION:  radius of stop=$radius realRadius is$distance")
                // The stop is unconfirmed, so the list is cleared and this stop's geofence is set
                // up again through setupGeofence.
                getGeofenceList().clear()
                setupGeofence(stop, this)
            }
        }

    }

    /**
     * Builds an auto-cancelling, high-priority notification on the important channel that opens
     * StopDetailActivity with the stop id. The fixed NOTIFICATION_ID, request code 0 and
     * FLAG_UPDATE_CURRENT make each new notification replace the previous one and its extras.
     */
    private fun showStopNotification(stop: RouteStop, isArrival: Boolean) {
        var title = "Arrival to ${stop.name} detected"
        if (!isArrival) {
            title = "Departure from ${stop.name} detected"
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getImportantChannel(this)

        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(R.drawable.ic_stop_white)
        builder.setTicker(title)
        builder.setWhen(System.currentTimeMillis())
        builder.setContentTitle(getString(R.string.notification))
        builder.setContentText(title)
        builder.setAutoCancel(true)
        // high priority
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        val intent = Intent(this, StopDetailActivity::class.java)
        intent.putExtra("stopID", stop.id)
        intent.putExtra("fromNotification", true)
        writeLog("geofence", "notification intent :" + title, getLogInfo(), true)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Each stored shipment is changed in place by apply, and every stop whose id matches is
     * swapped for the updated object before the list is saved. Because the objects are shared, the
     * shipments iterated afterwards already hold the new stop. Each on-road shipment then goes
     * through handleShipmentStart, and shipmentRefreshKey is posted on the bus.
     */
    private fun updateStopLocally(updatedStop: RouteStop) {
        val shipments = AppPreferences.getInstance(this).shipments
        AppPreferences.getInstance(this).saveShipments(ArrayList((shipments ?: listOf()).map { shipment ->
            shipment.apply {
                this.stops = ArrayList((this.stops ?: listOf()).map { stop ->
                    if (stop.id == updatedStop.id) {
                        updatedStop
                    } else {
                        stop
                    }
                })
            }
        }), this)
        writeLog("geofence", "geofence event - updateStopLocally " + updatedStop.stopStatusMasterDataRecord.stopStatus)
        shipments?.forEach {
            if (it.shipmentStatusMasterData.status.toShipmentIsOnRoad()) {
                handleShipmentStart(it, this)
            }
        }
        eventBus.post(HeartbeatService.shipmentRefreshKey)
    }

    /**
     * Records the status name, a fresh UUID, the local time, the stored server time (both
     * ISO-formatted) and the stop as JSON, which is null for a null stop. It then adds the record
     * as a local job and starts LocServiceForeground.
     */
    private fun queueStatusUpdate(stopStatus: StopStatus, stop: RouteStop?) {
        val time = formatIsoDateTime(Calendar.getInstance().timeInMillis)
        val serverTime = formatIsoDateTime(AppPreferences.getInstance(this).serverTime)

        val update = MessageRecord(stopStatus.name,
                UUID.randomUUID().toString(),
                -2.0,
                -2.0,
                time, serverTime, null, null, null, null,
                "", null, null, stop?.let { gson.toJson(it) }, null, false)

        AppPreferences.getInstance(this).addLocalJob(update)
        applicationContext.startService(Intent(applicationContext, LocServiceForeground::class.java))

    }

    companion object {
        private const val TAG = "GeofenceTransitionsIS"
        private const val NOTIFICATION_ID = 1303
        /**
         * Posted on the event bus after a 201 response arrives during geofence handling.
         */
        val geoEventKey = "geo_event_rec"
    }
}
