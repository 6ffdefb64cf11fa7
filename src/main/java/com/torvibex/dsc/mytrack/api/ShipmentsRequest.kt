/*
 * Loads all shipments with the stored access token. A successful response is parsed from its
 * _embedded.shipments array, saved to preferences and emitted. A failed one goes to
 * fallbackToCache, which may refresh the token and then emits the saved shipments. The inherited
 * refreshLogin calls scheduleJob when retryOnRefresh is set, and it enqueues GetShipmentsJob to
 * fetch again after the refresh.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.ShipmentApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.addGetJobInBackground
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetShipmentsJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.model.Shipment
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

class ShipmentsRequest : AuthRetryRequest<Void>() {
    private val gson = Gson()
    val logTag: String = ShipmentsRequest::class.java.canonicalName

    fun getAllShipments(context: Context): Observable<ArrayList<Shipment>> {
        val shipmentApi = RestClientFactory.getRestAdapter(context).create(ShipmentApi::class.java)
        val bearerToken = AppPreferences.getInstance(context).accessToken
        writeLog(logTag, "getAllShipmentsToken")
        return shipmentApi.getShipments("Bearer " + bearerToken)
                .flatMap { response ->
                    writeLog(logTag, "getAllShipments: " + response.message() + " " + response.code())
                    if (response.isSuccessful)
                        parseSuccess(response, context)
                    else
                        fallbackToCache(response, context)
                }
    }

    override fun scheduleJob(context: Context) {
        val shipmentsJob = GetShipmentsJob()
        JobManagerProvider.getJobManager(context).addGetJobInBackground(shipmentsJob, context)

    }

    private fun parseSuccess(response: Response<JsonObject>, context: Context): Observable<ArrayList<Shipment>> {
        return parseShipments(response, context)
    }

    /**
     * Expects a body shaped as _embedded containing a shipments array; a missing key or wrong type
     * throws inside flatMap, which Rx delivers to the subscriber as an error instead of falling
     * back to the cache.
     */
    private fun parseShipments(response: Response<JsonObject>, context: Context): Observable<ArrayList<Shipment>> {
        writeLog("response", response.body().toString(), getLogInfo())
        // Each array element becomes a Shipment through Gson; an empty array yields an empty list,
        // which is still saved and emitted.
        val shipmentsJO = gson.fromJson(response.body(), JsonObject::class.java)
                .get("_embedded").asJsonObject
                .get("shipments").asJsonArray
        val shipments = ArrayList<Shipment>()
        for (shipmentJO in shipmentsJO) {
            shipments.add(gson.fromJson(shipmentJO, Shipment::class.java))
        }
        AppPreferences.getInstance(context).saveShipments(shipments, context)
        return Observable.just(shipments)
    }

    // On a 401 the error is logged (and an expired token refreshed); the cached shipments are returned either way.
    private fun fallbackToCache(response: Response<JsonObject>, context: Context): Observable<ArrayList<Shipment>> {
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A response body can be read only once, so the string is kept for both logging and
            // parsing.
            val errorBody = response.errorBody().string()
            writeLog("errorBody", "${errorBody} ")

            if (errorBody != null) {
                try {
                    Gson().toJson(errorBody)
                    val jsonError = JsonParser().parse(errorBody)
                    val errorJo = jsonError.asJsonObject
                    writeLog("errorBody", "${errorJo.get("error_description")} ")
                    // Only the token-expired text sets retryOnRefresh before refreshing, so
                    // GetShipmentsJob is enqueued after a successful refresh; a missing
                    // error_description throws and is caught below.
                    when (errorJo.get("error_description").asString) {
                        "Token expired or not valid" -> {
                            writeLog("getAllShips", "failed 401: token expired " + errorJo.get("error_description"))
                            setRetryOnRefresh(true)
                            refreshLogin(context)
                        }
                        "Driver not found in database" ->{
                            writeLog("getAllShips", "failed 401 driver not found: " + errorJo.get("error_description"))
                        }
                        else -> writeLog("getAllShips", "failed 401: unknown error " + errorJo.get("error_description"))
                    }
                } catch (ex: Exception) {
                    writeLog("errorBody", "catch ${ex.message} ")
                }

            }
        }
        // Every non-2xx status, 401 or not, reaches here; a null cache becomes an empty list, so
        // subscribers get a list on every failed status.
        val shipments = AppPreferences.getInstance(context).shipments
        return Observable.just(if (shipments != null) shipments else ArrayList())
    }

}
