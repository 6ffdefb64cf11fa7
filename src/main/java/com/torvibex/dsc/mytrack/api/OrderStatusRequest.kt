/*
 * Reports a delivery outcome for one order. setOrderStatus assembles a DeliveryRecord holding
 * timestamps, position, status, comment, pictures and links under the base URL for the order,
 * reason code and signature. It converts the record to a JsonObject and posts it through
 * UpdateApi.setOrderStatus with the stored access token as a Bearer header. The response is
 * logged, emitted only on HTTP 201, and otherwise passed to checkTokenExpired from
 * AuthRetryRequest. The uuid and reason code are kept in fields, and scheduleJob queues no job,
 * only logging the uuid.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.UpdateApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.DeliveryRecord
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonArray
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

/**
 * Request for setting order status.
 */
class OrderStatusRequest : AuthRetryRequest<Void>() {
    private var uuid: String? = ""
    private var reasonCode: String? = null
    private val gson = Gson()

    fun setOrderStatus(
            context: Context,
            status: String?,
            order: DeliveryOrder?,
            reasonCode: String?,
            pictures: JsonArray?,
            signatureId: String?,
            comment: String,
            uuid: String,
            latitude: Double?,
            longitude: Double?,
            timestampDevice: String?,
            timestampNetwork: String?
    ): Observable<Response<Void>> {

        gson.toJson(order)
        this.reasonCode = reasonCode
        gson.toJson(pictures)
        this.uuid = uuid


        val idParts = order?.id?.split("-")

        val domain: String? = if (idParts == null) null else idParts[0]

        val serverBaseUrl = RestClientFactory.baseUrl
        // Links are built by appending a path to RestClientFactory.baseUrl. For example, reason
        // code R7 gives baseUrl + "orderReasonCodeMasterDataRecord/R7", and a null reason code
        // gives a null reasonId.
        val reasonId: String? = if (this.reasonCode != null) serverBaseUrl + "orderReasonCodeMasterDataRecord/" + this.reasonCode else null

        // The signature link and the stored sigName are present only when signatureId is non-null.
        // With a null order, string concatenation makes the order link end in "orders/null".
        val deliveryRecord = DeliveryRecord(
                timestampDevice,
                timestampNetwork,
                latitude,
                longitude,
                serverBaseUrl + "orders/" + order?.id,
                reasonId,
                status,
                comment,
                pictures,
                if (signatureId != null) serverBaseUrl + "orderUpdatesSignatures/" + signatureId else null,
                order?.mScanCode,
                if (signatureId != null) AppPreferences.getInstance(context).sigName else null

        )
        val json=Gson().toJson(deliveryRecord);
        // Serializing the record to text and parsing it back gives the JsonObject body that
        // UpdateApi.setOrderStatus takes.
        val jsonRecord: JsonObject = Gson().fromJson(json, JsonObject::class.java)
        val retrofit = RestClientFactory.getRestAdapter(context)
        val updateService = retrofit.create(UpdateApi::class.java)

        val token = AppPreferences.getInstance(context).accessToken
        writeLog("orderUpdate: ", "JSON $jsonRecord");
        return updateService.setOrderStatus(
                "Bearer $token",
                jsonRecord,
                uuid
        ).flatMap { result ->
            writeLog("orderStatusSet: ", "${result.message()} ${result.code()}")
            if (result.isSuccessful) {
                processResponse(result, context)
            } else {
                checkTokenExpired(result, context)
            }
        }
    }




    /**
     * A 2xx code other than 201, such as 204, still goes to checkTokenExpired.
     */
    private fun processResponse(result: Response<Void>, context: Context): Observable<Response<Void>> {
        if (result.code() == HttpURLConnection.HTTP_CREATED) {
            return Observable.just(result)
        }



        return checkTokenExpired(result, context)
    }

    override fun scheduleJob(context: Context) {
        writeLog ("UpdateOrder", "reQueueJob " + this.uuid, getLogError());

    }
}
