/*
 * Queues one shipment status change as a BaseApiJob. Each rerun builds a ShipmentStatusRequest
 * from the values stored at construction and passes it to send, so every attempt posts the same
 * status, position and timestamps.
 */
package com.torvibex.dsc.mytrack.jobs

import com.torvibex.dsc.mytrack.api.ShipmentStatusRequest

/**
 * Sends one shipment status change. shipment is the shipment as JSON; the two timestamps are the
 * device and server time of the change.
 */
class ShipmentStatusJob(private val status: String?,
                        private val shipment: String?,
                        private val uuid: String,
                        private val latitude: Double,
                        private val longitude: Double,
                        private val timestampDevice: String?,
                        private val timestampNetwork: String?) : BaseApiJob() {

    /**
     * Status and uuid are in the tag so that log lines from repeated runs of one change can be
     * matched.
     */
    override val logTag: String
        get() = "ShipmentStatusJob $status $uuid"

    override fun rerun() {
        send(ShipmentStatusRequest().setShipmentStatus(applicationContext, status, shipment, uuid, latitude, longitude, timestampDevice, timestampNetwork))
    }
}
