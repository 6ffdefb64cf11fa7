/*
 * Requests all shipments in a persisted, network-bound job grouped under GET_SHIPMENTS. It does
 * not store them: each emitted item is posted to the shared ObjectEventBus for whatever listens
 * there. A fetch error is held and rethrown after subscribe, so the queue retries with backoff
 * starting at 1000 ms.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.ShipmentsRequest
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog

/**
 * Job to fetch shipments
 */
internal class GetShipmentsJob : Job(Params(1000).requireNetwork().persist().groupBy(JobType.GET_SHIPMENTS.name)) {
    override fun onAdded() {
        writeLog("GetShipmentsJob", "onAdded ")
    }

    override fun onRun() {
        // runGroupId is the group set in Params, here GET_SHIPMENTS.
        writeLog("GetShipmentsJob", "onRun " + runGroupId)
        // The shared bus instance is fetched once and reused by every item the subscription emits.
        val objectEventBus = ObjectEventBus.instance
        var failure: Throwable? = null
        // Each emitted item is posted as is, with no check on its type or status.
        ShipmentsRequest().getAllShipments(applicationContext).subscribe({ objectEventBus.post(it) }, {
            writeLog("GetShipmentsJob", "onError " + it.message, getLogError())
            failure = it
        })
        // The request runs on this thread: a failure rethrown here lets the retry policy run.
        failure?.let { throw it }
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("ShipmentsJob", "shouldReRun " )
        // For example, a second failed run waits 2000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
    }

}
