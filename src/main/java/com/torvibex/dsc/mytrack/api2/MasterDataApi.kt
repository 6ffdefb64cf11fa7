/*
 * Declares GET calls for the master data lists. Each takes the Authorization header and returns an
 * Observable of the raw Response, so callers can check the status before reading the HAL body.
 * Several paths have two methods that send the identical request: getMasterData and
 * getDefaultMasterData, the two shipment status calls and the two stop status calls. Reading the
 * _embedded arrays is left to the caller.
 */
package com.torvibex.dsc.mytrack.api2

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import rx.Observable

/** Master data lists; every answer is HAL: {"_embedded": {"<resource>": [...]}}. */
interface MasterDataApi {
    @GET("defaultMasterDataRecords")
    fun getMasterData(@Header("Authorization") auth: String): Observable<Response<JsonObject>>

    @GET("defaultMasterDataRecords")
    fun getDefaultMasterData(@Header("Authorization") auth: String): Observable<Response<JsonObject>>

    @GET("orderReasonCodeMasterDataRecords")
    fun getOrderReasonCodes(@Header("Authorization") auth: String): Observable<Response<JsonObject>>

    @GET("returnablePackageTypeMasterDataRecords")
    fun getReturnablePackageTypes(@Header("Authorization") auth: String): Observable<Response<JsonObject>>

    @GET("shipmentStatusMasterDataRecords")
    fun getShipmentStatuses(@Header("Authorization") auth: String): Observable<Response<JsonObject>>

    @GET("shipmentStatusMasterDataRecords")
    fun getShipmentStatusMasterData(@Header("Authorization") auth: String): Observable<Response<JsonObject>>

    @GET("stopStatusMasterDataRecords")
    fun getStopStatuses(@Header("Authorization") auth: String): Observable<Response<JsonObject>>

    @GET("stopStatusMasterDataRecords")
    fun getStopStatusMasterData(@Header("Authorization") auth: String): Observable<Response<JsonObject>>
}
