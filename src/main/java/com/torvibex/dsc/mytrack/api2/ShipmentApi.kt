/*
 * Declares the GET of the driver's shipments and returns the raw HAL JSON inside a Response, so
 * callers can check the status first.
 */
package com.torvibex.dsc.mytrack.api2

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import rx.Observable

interface ShipmentApi {
    /** The driver's shipments: {"_embedded": {"shipments": [...]}}. */
    @GET("shipments")
    fun getShipments(@Header("Authorization") auth: String): Observable<Response<JsonObject>>
}
