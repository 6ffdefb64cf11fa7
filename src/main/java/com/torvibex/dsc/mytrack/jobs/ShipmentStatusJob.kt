package com.torvibex.dsc.mytrack.jobs

import com.torvibex.dsc.mytrack.api.ShipmentStatusRequest
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog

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

    override val logTag: String
        get() = "ShipmentStatusJob $status $uuid"

    override fun onAdded() {
        writeLog("ShipmentStatusJob", "onAdded $uuid")
    }

    override fun onRun() {
        send()
    }

    override fun rerun() {
        send()
    }

    /**
     * 201 ends the job. No answer, 401 (the token was refreshed meanwhile) or a server error sends
     * the same update again after the resend delay, keeping its place in the group; any other code
     * is a refusal that a resend cannot change, so the job ends.
     */
    private fun send() {
        var resend = true
        ShipmentStatusRequest().setShipmentStatus(applicationContext, status, shipment, uuid, latitude, longitude, timestampDevice, timestampNetwork)
                .subscribe({
                    writeLog("ShipmentStatusJob", "response ${it.code()} $uuid")
                    resend = it.code() == 401 || it.code() >= 500
                    ObjectEventBus.instance.post(it)
                }, {
                    writeLog("ShipmentStatusJob", "onError " + it.message, getLogError())
                })
        if (resend) resendJob() else clearResending()
        finishJob()
    }
}
