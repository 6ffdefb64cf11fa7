/*
 * Declares the uploads: PUTs of heartbeats, order, shipment and stop updates, returnable packages,
 * and order signatures and pictures, each under a client uuid, plus PATCHes of the driver's own
 * record. The uuid is the resource key, so repeating a PUT with the same uuid targets the same
 * resource instead of adding another. The Observable methods expose a Response with a Void body,
 * so only the status is checked. The two media uploads return a Call that the caller runs.
 * sendHeartbeat and updateFcmToken take the body before the header, unlike the rest.
 */
package com.torvibex.dsc.mytrack.api2

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.PUT
import retrofit2.http.Path
import rx.Observable

/** Uploads keyed by the client-generated uuid (resent unchanged on retries); success is 201. */
interface UpdateApi {
    @PUT("heartbeats/{uuid}")
    fun sendHeartbeat(@Body body: JsonObject, @Header("Authorization") auth: String, @Path("uuid") uuid: String): Observable<Response<Void>>

    @PUT("orderUpdates/{uuid}")
    fun setOrderStatus(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String): Observable<Response<Void>>

    @PUT("shipmentUpdates/{uuid}")
    fun setShipmentStatus(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String): Observable<Response<Void>>

    @PUT("stopUpdates/{uuid}")
    fun setStopStatus(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String): Observable<Response<Void>>

    @PUT("returnablePackageUpdates/{uuid}")
    fun returnablePackage(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String): Observable<Response<Void>>

    @PUT("orderUpdatesSignatures/{uuid}")
    fun updateOrderSignature(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String): Call<Void>

    @PUT("orderUpdatesPictures/{uuid}")
    fun updateOrderPictures(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String): Call<Void>

    /** body {"fcmToken": token} */
    @PATCH("me")
    fun updateFcmToken(@Body body: JsonObject, @Header("Authorization") auth: String): Observable<Response<Void>>

    /** Same request as updateFcmToken. */
    @PATCH("me")
    fun updateMe(@Body body: JsonObject, @Header("Authorization") auth: String): Observable<Response<Void>>
}
