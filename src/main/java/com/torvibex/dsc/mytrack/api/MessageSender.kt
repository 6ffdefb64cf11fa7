/*
 * Builds and posts a new message from its text, an optional shipment identifier and an optional
 * attachment id, and returns the response as an Observable. Two timestamps go into
 * OutgoingMessage: the device clock at call time and the serverTime stored in preferences. The
 * shipment identifier is turned into at most one order, stop or shipment link. The inputs are
 * stored in fields first so that scheduleJob can requeue a SendMessageJob. Only a 201 status
 * passes through. All other statuses go to onErrorResponse.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.MessageApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.formatIsoDateTime
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.OutgoingMessage
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.SendMessageJob
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection
import java.util.Calendar
import java.util.UUID

class MessageSender : AuthRetryRequest<JsonObject>() {

    /**
     * All three are null until sendMessage runs. scheduleJob copies them into the queued job as
     * they stand.
     */
    private var text:String? = null
    private var shipmentId:String? = null
    private var attachmentId:String? = null

    fun sendMessage(context: Context, text:String?, shipmentId:String?, attachmentId:String?,  uuid: String): Observable<Response<JsonObject>> {

        this.text = text
        this.shipmentId = shipmentId
        this.attachmentId = attachmentId

        val messageApi = RestClientFactory.getRestAdapter(context).create(MessageApi::class.java)

        val baseUrl = RestClientFactory.baseUrl
        val date = Calendar.getInstance()
        // Both timestamps use the same formatter. Only the first one reflects the moment of
        // sending.
        val isoDateTime = formatIsoDateTime(date.timeInMillis)
        val timeZoneDateTime = formatIsoDateTime(AppPreferences.getInstance(context).serverTime)

        // the number of dash-separated parts decides which link is filled in
        val split = shipmentId?.split("-")

        // getOrNull keeps short splits from throwing. For example, "X-1-2-3" has 4 parts and fills
        // only orderLink, "X-1-2" fills only stopLink, and "X-1" fills only shipmentLink. One part,
        // five or more parts, or a null shipmentId fills none of them.
        val masterTrackingNumber = split?.getOrNull(0)
        val year = split?.getOrNull(1)
        val sequence = split?.getOrNull(2)
        val routeRun = split?.getOrNull(3)

        // For example, attachmentId "a7" gives baseUrl + "messageAttachments/a7". A null id leaves
        // the link null.
        val linkToAttachments = if(attachmentId != null)
            baseUrl + "messageAttachments/" + attachmentId
        else
            null

        // The size checks exclude each other, so at most one of orderLink, stopLink and
        // shipmentLink is non-null.
        val orderLink = if (split?.size == 4)
            // Joining the four parts again reproduces shipmentId, so "X-1-2-3" becomes baseUrl +
            // "orders/X-1-2-3".
            baseUrl + "orders/$masterTrackingNumber-$year-$sequence-$routeRun"
        else
            null

        // For example, "X-1-2" becomes baseUrl + "stops/X-1-2".
        val stopLink = if (split?.size == 3)
            baseUrl + "stops/$masterTrackingNumber-$year-$sequence"
        else
            null

        val shipmentLink = if (split?.size == 2)
            // For example, "X-1" becomes baseUrl + "shipments/X-1".
            baseUrl + "shipments/$masterTrackingNumber-$year"
        else
            null

        // text!! throws NullPointerException when text is null, before any request is made.
        val outgoingMessage = OutgoingMessage(isoDateTime, timeZoneDateTime, text!!, linkToAttachments, orderLink, stopLink, shipmentLink)

        val json = Gson().toJson(outgoingMessage)
        val message = Gson().fromJson(json, JsonObject::class.java)

        val accessToken = AppPreferences.getInstance(context).accessToken

        return messageApi.createMessage("Bearer " + accessToken, message, uuid)
                .flatMap { response ->
                    writeLog("messageSend: ", response.message() + " " + response.code())

                    if (response.isSuccessful) {
                        dispatchResponse(response, context)
                    } else {
                        onErrorResponse(response, context)
                    }
                }
    }

    override fun scheduleJob(context: Context) {
        // A fresh random UUID is generated here, so the requeued job does not carry the uuid that
        // was passed to sendMessage.
        val job = SendMessageJob(text, shipmentId, attachmentId, UUID.randomUUID().toString())
        JobManagerProvider.getJobManager(context).addJobInBackground(job)
    }

    private fun dispatchResponse(response: Response<JsonObject>, context: Context): Observable<Response<JsonObject>> {

        // A 200 OK is treated as an error here. Only 201 Created counts as success.
        return if (response.code() == HttpURLConnection.HTTP_CREATED) {
            Observable.just(response)
        } else {
            onErrorResponse(response, context)
        }
    }
}
