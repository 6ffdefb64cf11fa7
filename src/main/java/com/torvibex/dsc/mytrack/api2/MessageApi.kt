/*
 * Declares the message calls: reading the combined message log, following HAL links, creating
 * messages and attachments under client-chosen uuids, and patching read flags. Every method
 * returns an Observable of the Response, so status codes such as 201 reach the caller. With @Url,
 * Retrofit uses the absolute href in place of the base URL, so getByUrl can follow any link the
 * server returns. updateMessage and updateShipmentChangeSet take a nullable uuid for the path
 * segment.
 */
package com.torvibex.dsc.mytrack.api2

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url
import rx.Observable

interface MessageApi {
    /** {"results": {messages, shipmentChangeSets, shipmentUpdates, stopUpdates, orderUpdates}} */
    @GET("messages")
    fun getAllShipmentsLog(@Header("Authorization") auth: String): Observable<Response<JsonObject>>

    /** href is an absolute HAL link, e.g. _links.attachment.href. */
    @GET
    fun getByUrl(@Url href: String, @Header("Authorization") auth: String): Observable<Response<JsonObject>>

    /** Creates the message under the client uuid; 201. */
    @PUT("messages/{uuid}")
    fun createMessage(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String): Observable<Response<JsonObject>>

    /** body {"full": {"content": base64}}; later reachable as messageAttachments/<uuid>. */
    @PUT("messageAttachments/{uuid}")
    fun messageAttachment(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String): Observable<Response<Void>>

    /** Read flag of a message, body {"read": true}. */
    @PATCH("messages/{uuid}")
    fun updateMessage(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String?): Observable<Response<JsonObject>>

    /** Read flag of a shipment change set, body {"read": true}. */
    @PATCH("shipmentChangeSets/{uuid}")
    fun updateShipmentChangeSet(@Header("Authorization") auth: String, @Body body: JsonObject, @Path("uuid") uuid: String?): Observable<Response<JsonObject>>
}
