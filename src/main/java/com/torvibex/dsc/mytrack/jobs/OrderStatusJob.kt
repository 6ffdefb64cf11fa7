package com.torvibex.dsc.mytrack.jobs

import com.torvibex.dsc.mytrack.api.OrderStatusRequest
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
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

    override val logTag: String
        get() = "OrderStatusJob $status $uuid"

    override fun onAdded() {
        writeLog("OrderStatusJob", "onAdded $uuid")
    }

    override fun onRun() {
        send()
    }

    override fun rerun() {
        send()
    }

    /**
     * Same outcome rules as ShipmentStatusJob. Every answer is posted on the bus.
     */
    private fun send() {
        var resend = true
        val gson = Gson()
        OrderStatusRequest().setOrderStatus(applicationContext, status, gson.fromJson(order, DeliveryOrder::class.java), reasonCode,
                gson.fromJson(pictures, JsonArray::class.java), signatureId, comment, uuid, latitude, longitude, timestampDevice, timestampNetwork)
                .subscribe({
                    writeLog("OrderStatusJob", "response ${it.code()} $uuid")
                    resend = it.code() == 401 || it.code() >= 500
                    ObjectEventBus.instance.post(it)
                }, {
                    writeLog("OrderStatusJob", "onError " + it.message, getLogError())
                })
        if (resend) resendJob() else clearResending()
        finishJob()
    }
}
