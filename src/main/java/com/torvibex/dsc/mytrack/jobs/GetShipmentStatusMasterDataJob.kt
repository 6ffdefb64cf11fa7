/*
 * Loads shipment status master data from the server and stores it through MasterDataLoader, in a
 * persisted job that needs a network and is grouped under GET_SHIPMENTS_STATUS_MASTER_DATA. onRun
 * subscribes to the fetcher's result. A success writes the response to storage. An error is
 * logged, held and rethrown after subscribe, so the queue retries the job through
 * shouldReRunOnThrowable with exponential backoff.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.ShipmentStatusFetcher
import com.torvibex.dsc.mytrack.font.MasterDataLoader
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.google.gson.JsonObject
import retrofit2.Response
import rx.functions.Action1

/**
 * Job to fetch shipment status master data
 */
internal class GetShipmentStatusMasterDataJob : Job(Params(1000).requireNetwork().persist().groupBy(JobType.GET_SHIPMENTS_STATUS_MASTER_DATA.name)) {

    val tag: String = GetShipmentStatusMasterDataJob::class.java.name

    /**
     * Nothing happens when the job is queued; only runs are logged.
     */
    override fun onAdded() {}

    override fun onRun() {
        val shipmentStatusList = ShipmentStatusFetcher().fetchShipmentStatuses(applicationContext)
        // Written by the error action and read once subscribe has returned.
        var failure: Throwable? = null
        shipmentStatusList.subscribe(
                object: Action1<Response<JsonObject>> {
                    override fun call(response: Response<JsonObject>) {
                        writeLog(tag, "onNext ${response.body()}")
                        // A new loader is built per response, with the job's application context.
                        val loader = MasterDataLoader(applicationContext)
                        loader.storeShipmentStatuses(response)
                    }

                },
                object: Action1<Throwable>{
                    override fun call(t: Throwable) {
                        // Failures are logged at error level and kept, so onRun rethrows them
                        // and the job is retried.
                        writeLog(tag, "onError " + t.message, getLogError())
                        failure = t
                    }

                })
        // The request runs on this thread: a failure rethrown here lets the retry policy run.
        failure?.let { throw it }
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog(tag, "shouldReRun " )
        // The delay doubles from 1000 ms per run: 1000, 2000, 4000 ms and so on.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    /**
     * No cleanup is needed on cancel: nothing is stored unless a response arrived.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }
}
