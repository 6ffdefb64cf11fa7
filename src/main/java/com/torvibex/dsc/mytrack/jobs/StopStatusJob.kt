/*
 * Queues one stop status change as a BaseApiJob. The job holds the stop only as a JSON string next
 * to plain strings and doubles. Each rerun parses that string with Gson into a RouteStop and then
 * builds and sends the StopStatusRequest.
 */
package com.torvibex.dsc.mytrack.jobs

import com.torvibex.dsc.mytrack.api.StopStatusRequest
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

    override fun rerun() {
        // The stop is parsed again on every run, so each attempt sends the stop as it was when the
        // job was queued.
        val stop = Gson().fromJson(stopJson, RouteStop::class.java)
        send(StopStatusRequest().setStopStatus(applicationContext, status, expectedDeparture, stop, uuid, latitude, longitude, delayComment, timestampDevice, timestampNetwork))
    }
}
