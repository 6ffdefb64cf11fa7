/*
 * Reports a new status for one shipment. setShipmentStatus parses the shipment JSON into a
 * Shipment, takes the domain prefix of its id, and looks up the id of the matching
 * ShipmentStatusInfo master record stored in AppPreferences. It builds a LocationUpdate linking
 * that master record and the shipment under RestClientFactory.baseUrl and posts it through
 * UpdateApi.setShipmentStatus with the stored access token as a Bearer header. Responses are
 * logged, emitted only on HTTP 201, and otherwise passed to checkTokenExpired from
 * AuthRetryRequest. scheduleJob only logs the uuid.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.UpdateApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.isConnectionOk
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.LocationUpdate
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.ShipmentStatusInfo
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

/**
 * Request for setting shipment status.
 */
class ShipmentStatusRequest : AuthRetryRequest<Void>() {
    private var uuid: String? = null

    fun setShipmentStatus(
            context: Context,
            status: String?,
            shipment: String?,
            uuid: String,
            latitude: Double?,
            longitude: Double?,
            timestampDevice: String?,
            timestampNetwork: String?
    ): Observable<Response<Void>> {
        this.uuid = uuid;
        val gson = Gson()
        val parsedShipment = gson.fromJson(shipment, Shipment::class.java)
        val shipmentId: String = parsedShipment.id
        // The domain is the text before the first "-": id "ab-12-x" gives "ab", and an id with no
        // "-" is used whole.
        val idParts = shipmentId.split("-");
        val domain = idParts[0];

        // This value marks that no master record matched. If neither pass finds one, the link ends
        // in "shipmentStatusMasterDataRecords/-1".
        var masterId: String = "-1";

        val masterData = AppPreferences.getInstance(context).getShipmentStatusMasterData()
        val iterator = (masterData ?: emptyList()).iterator()
        // The loop does not stop at a match, so when several records share the status and domain,
        // the last one in the list wins. A null master list is treated as empty.
        while (iterator.hasNext()) {
            val shipmentStatusMasterData: ShipmentStatusInfo = iterator.next()
            if (shipmentStatusMasterData.status == status && shipmentStatusMasterData.domain == domain) {
                masterId = shipmentStatusMasterData.id
            }
        }

        // Fall back to master data records without a domain
        if(masterId == "-1") {
            // This second pass runs only when the domain pass found nothing. Like the first pass,
            // it keeps the last record with a matching status and a null domain.
            val fallbackIterator = (masterData ?: emptyList()).iterator()
            while (fallbackIterator.hasNext()) {
                val shipmentStatusMasterData: ShipmentStatusInfo = fallbackIterator.next()
                if (shipmentStatusMasterData.status == status && shipmentStatusMasterData.domain == null) {
                    masterId = shipmentStatusMasterData.id
                }
            }
        }


        val serverBaseUrl = RestClientFactory.baseUrl
        val update = LocationUpdate(
                timestampDevice,
                timestampNetwork,
                latitude,
                longitude,
                serverBaseUrl + "shipmentStatusMasterDataRecords/" + masterId,
                serverBaseUrl + "shipments/" + parsedShipment.id


        );
        val json=Gson().toJson(update);
        val body: JsonObject = Gson().fromJson(json, JsonObject::class.java);

        val retrofit = RestClientFactory.getRestAdapter(context)
        val shipmentService = retrofit.create(UpdateApi::class.java)
        val token = AppPreferences.getInstance(context).accessToken;
        return shipmentService.setShipmentStatus("Bearer $token", body, uuid).flatMap { result ->
            writeLog("shipmentStatusSet ", "${result.message()} ${result.code()} " + status + " " + result.headers().get("Request-Id") + " tokenIsRefreshing " + isConnectionOk())
            // Logs only whether the access and refresh tokens are present, writing "***" or "null"
            // in place of their values.
            writeLog("shipmentStatusSet ", "token " + (if (AppPreferences.getInstance(context).accessToken != null) "***" else "null") + " refresh_token " + (if (AppPreferences.getInstance(context).refreshToken != null) "***" else "null"))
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

    override fun scheduleJob(context: Context) {
        writeLog ("UpdateShipment", "reQueueJob " + this.uuid, getLogError());
    }
}
