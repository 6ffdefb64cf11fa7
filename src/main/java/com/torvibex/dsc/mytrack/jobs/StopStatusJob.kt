package com.torvibex.dsc.mytrack.jobs

import com.torvibex.dsc.mytrack.api.StopStatusRequest
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.RouteStop
import com.google.gson.Gson

/**
 * Sends one stop status change. stopJson is the stop as JSON; expectedDeparture and delayComment
 * are only set for a delayed departure.
 */
class StopStatusJob(private val status: String?,
                    private val expectedDeparture: String?,
                    val stopJson: String?,
                    private val uuid: String,
                    private val latitude: Double,
                    private val longitude: Double,
                    private val delayComment: String?,
                    private val timestampDevice: String?,
                    private val timestampNetwork: String?) : BaseApiJob() {

    override val logTag: String
        get() = "StopStatusJob $status $uuid"

    override fun onAdded() {
        writeLog("StopStatusJob", "onAdded $uuid")
    }

    override fun onRun() {
        send()
    }

    override fun rerun() {
        send()
    }

    /**
     * Same outcome rules as ShipmentStatusJob. Every answer is posted on the bus, where the
     * geofence service waits for the 201.
     */
    private fun send() {
        var resend = true
        val stop = Gson().fromJson(stopJson, RouteStop::class.java)
        StopStatusRequest().setStopStatus(applicationContext, status, expectedDeparture, stop, uuid, latitude, longitude, delayComment, timestampDevice, timestampNetwork)
                .subscribe({
                    writeLog("StopStatusJob", "response ${it.code()} $uuid")
                    resend = it.code() == 401 || it.code() >= 500
                    ObjectEventBus.instance.post(it)
                }, {
                    writeLog("StopStatusJob", "onError " + it.message, getLogError())
                })
        if (resend) resendJob() else clearResending()
        finishJob()
    }
}
