/*
 * A queued job that sends one order status through OrderStatusRequest. Everything the request
 * needs is kept as primitives and strings. The order and picture list are rebuilt from JSON on
 * each run, and BaseApiJob's send carries out the request.
 */
package com.torvibex.dsc.mytrack.jobs

import com.torvibex.dsc.mytrack.api.OrderStatusRequest
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.google.gson.Gson
import com.google.gson.JsonArray

/**
 * Sends one order status. order is the order as JSON, pictures a JSON list of picture links (or
 * null), signatureId the uuid the signature was uploaded under (or null).
 */
class OrderStatusJob(private val status: String?,
                     private val order: String?,
                     private val reasonCode: String?,
                     private val pictures: String?,
                     private val signatureId: String?,
                     private val comment: String,
                     private val uuid: String,
                     private val latitude: Double,
                     private val longitude: Double,
                     private val timestampDevice: String?,
                     private val timestampNetwork: String?) : BaseApiJob() {

    /**
     * Status and uuid in the tag tell apart the log lines of jobs that run side by side.
     */
    override val logTag: String
        get() = "OrderStatusJob $status $uuid"

    override fun rerun() {
        val gson = Gson()
        // Parsing happens at send time, not at creation, so the job holds only strings. Gson
        // returns null for a null pictures string, so no picture list is passed.
        send(OrderStatusRequest().setOrderStatus(applicationContext, status, gson.fromJson(order, DeliveryOrder::class.java), reasonCode,
                gson.fromJson(pictures, JsonArray::class.java), signatureId, comment, uuid, latitude, longitude, timestampDevice, timestampNetwork))
    }
}
