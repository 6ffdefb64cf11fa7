/*
 * Reports a new status for one route stop. setStopStatus picks the StopStatusMasterData id for the
 * status and the stop's domain prefix, and gathers delivery notes when the status is
 * DEPARTURE_FROM_DESTINATION. It posts a StopUpdate as a JsonObject through
 * UpdateApi.setStopStatus with the stored access token as a Bearer header. Each response is logged
 * and ends any subscription kept in the field. It is then emitted only on HTTP 201, and other
 * statuses go to checkTokenExpired from AuthRetryRequest. scheduleJob queues nothing and only logs
 * the uuid.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.UpdateApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.model.StopStatusMasterData
import com.torvibex.dsc.mytrack.model.StopUpdate
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import rx.Subscription
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Request for setting stop status.
 */
class StopStatusRequest : AuthRetryRequest<Void>() {


    private var uuid: String? = null
    private val gson = Gson()
    /**
     * If set, it is unsubscribed each time a response arrives, before the result is checked.
     */
    var subscription: Subscription? = null

    @Throws(IOException::class)
    fun setStopStatus(context: Context, stopStatus: String?, expectedDepartureTime: String?, stop: RouteStop?, uuid: String, latitude: Double?, longitude: Double?, departureDelayedComment: String?, timestampDevice: String?, timestampNetwork: String?): Observable<Response<Void>> {
        this.uuid = uuid;
        val masterData = AppPreferences.getInstance(context).getStopStatusMasterData()
        var masterId = "-1"
        // A null stop leaves domain null, so the first pass can then match only records whose
        // domain is null, the same records the fallback looks for.
        val idParts = stop?.id?.split("-");
        val domain: String? = if (idParts == null) null else idParts[0]
        val iterator = (masterData ?: emptyList()).iterator()
        // Every record is checked, and the last one matching both status and domain sets masterId.
        // The value "-1" stays only when none matched.
        while (iterator.hasNext()) {
            val stopStatusMasterData: StopStatusMasterData = iterator.next()

            if (stopStatusMasterData.stopStatus == stopStatus && stopStatusMasterData.domain == domain) {
                masterId = stopStatusMasterData.id
            }
        }


        // Fall back to master data records without a domain
        if (masterId == "-1") {
            // This pass runs only when no domain-specific record matched. If it also fails, the
            // status link ends in "stopStatusMasterDataRecords/-1".
            val fallbackIterator = (masterData ?: emptyList()).iterator()
            while (fallbackIterator.hasNext()) {
                val stopStatusMasterData: StopStatusMasterData = fallbackIterator.next()
                if (stopStatusMasterData.stopStatus == stopStatus && stopStatusMasterData.domain == null) {
                    masterId = stopStatusMasterData.id
                }
            }
        }


        val serverBaseUrl = RestClientFactory.baseUrl
        var deliveryNotes: List<String>? = null
        // Notes are read only for DEPARTURE_FROM_DESTINATION with a non-null stop, so any other
        // status sends an empty payload.
        if (stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name && stop != null) {
            deliveryNotes = AppPreferences.getInstance(context).getDeliveryNotes(stop.id)
        }
        var payload = ""
        if (deliveryNotes != null) {
             // Example: notes ["N1", "N2"] give "N1,N2", and an empty stored list also gives an
             // empty string.
             payload = deliveryNotes.joinToString(",")
        }
        val stopUpdate = StopUpdate(
                timestampDevice,
                timestampNetwork,
                latitude,
                longitude,
                serverBaseUrl + "stops/" + stop?.id,
                serverBaseUrl + "stopStatusMasterDataRecords/" + masterId,
                expectedDepartureTime,
                departureDelayedComment,
                payload)


        val json = Gson().toJson(stopUpdate)
        val jsonObj = Gson().fromJson(json, JsonObject::class.java)
        val retrofit = RestClientFactory.getRestAdapter(context)
        val shipmentService = retrofit.create(UpdateApi::class.java)
        val token = AppPreferences.getInstance(context).accessToken
        return shipmentService.setStopStatus("Bearer $token", jsonObj, uuid).flatMap { result ->
            writeLog("stopStatusSet: ", "${result.message()} ${result.code()}");
            // The field is read again with !! after the null check because Kotlin does not
            // smart-cast a mutable property.
            if (subscription != null) {
                subscription!!.unsubscribe()
            }
            if (result.isSuccessful) {
                processResponse(result, context)
            } else {
                checkTokenExpired(result, context)
            }
        }

    }

    private fun processResponse(result: Response<Void>, context: Context): Observable<Response<Void>> {
        if (result.code() == HttpURLConnection.HTTP_CREATED) {
            return Observable.just(result)
        }
        return checkTokenExpired(result, context)
    }

    /**
     * No job is queued for a stop update; the uuid is only written to the log with getLogError().
     */
    override fun scheduleJob(context: Context) {
        writeLog ("UpdateStop", "reQueueJob " + this.uuid, getLogError());
    }
}
