/*
 * Downloads order reason codes in a queued background job and hands each HTTP response to
 * MasterDataLoader for storage. The job is persisted, waits for a network connection and belongs
 * to the group named GET_ORDER_STATUS_MASTER_DATA, so the queue runs jobs of that group one at a
 * time. onRun subscribes to the fetcher, keeps any error in a local variable and rethrows it once
 * subscribe returns. The queue then calls shouldReRunOnThrowable, which schedules another run with
 * exponential backoff.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.OrderReasonCodeFetcher
import com.torvibex.dsc.mytrack.font.MasterDataLoader
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog
import com.google.gson.JsonObject
import rx.functions.Action1

internal class GetOrderReasonCodeMasterDataJob : Job(Params(1000).requireNetwork().persist().groupBy(JobType.GET_ORDER_STATUS_MASTER_DATA.name)){

    val tag: String = GetOrderReasonCodeMasterDataJob::class.java.canonicalName

    override fun onAdded() {
        writeLog(tag, "onAdded ")
    }

    override fun onRun() {
        writeLog(tag, "onRun ")
        // The error callback writes this variable; Kotlin boxes a captured var, so that write is
        // visible after subscribe returns.
        var failure: Throwable? = null
        OrderReasonCodeFetcher().fetchOrderReasonCodes(applicationContext).
                subscribe(object: Action1<retrofit2.Response<JsonObject>> {
                    override fun call(reasonCodes: retrofit2.Response<JsonObject>) {
                        writeLog(tag, "response:  ${reasonCodes.body()}", getLogInfo())
                        // The loader receives the whole Response, including its status code, not
                        // only the parsed body.
                        MasterDataLoader(applicationContext).storeOrderReasonCodes(reasonCodes)
                    }
                },
                object: Action1<Throwable>{
                    override fun call(throwable: Throwable) {
                        writeLog(tag, "errorResponse:  " + throwable.message, getLogError())
                        failure = throwable
                    }

                })
        // The request runs on this thread: a failure rethrown here lets the retry policy run.
        failure?.let { throw it }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    /**
     * A failed request is rethrown from onRun and leads here. The delay
     * starts at 1000 ms and doubles per run.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog(tag, "shouldReRun " )
        // For example, run 1 waits 1000 ms, run 2 waits 2000 ms and run 3 waits 4000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }
}
