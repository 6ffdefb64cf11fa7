/*
 * Retrieves stop statuses and saves each response with MasterDataLoader, from a persisted job that
 * runs only with network access and belongs to the GET_STOP_STATUS_MASTER_DATA group. onRun
 * subscribes to the fetch. On success the response is logged at info level and stored. On error it
 * is logged, held in a local and thrown once subscribe returns, which leads the queue to
 * shouldReRunOnThrowable.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.StopStatusFetcher
import com.torvibex.dsc.mytrack.font.MasterDataLoader
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog
import com.google.gson.JsonObject
import rx.functions.Action1

internal class GetStopStatusMasterDataJob : Job(Params(1000).requireNetwork().persist().groupBy(JobType.GET_STOP_STATUS_MASTER_DATA.name)){

    val tag: String = GetStopStatusMasterDataJob::class.java.canonicalName

    /**
     * Queuing logs nothing and has no side effect.
     */
    override fun onAdded(){

    }

    override fun onRun() {
        // Null means the subscription succeeded, so onRun returns normally and the job counts as
        // done.
        var failure: Throwable? = null
        StopStatusFetcher().fetchStopStatuses(applicationContext).
                subscribe(object: Action1<retrofit2.Response<JsonObject>> {
                    override fun call(response: retrofit2.Response<JsonObject>) {
                        writeLog(tag, "response:  ${response.body()}", getLogInfo())

                        // Storage happens inside the callback, so it finishes before onRun
                        // returns.
                        MasterDataLoader(applicationContext).storeStopStatuses(response)
                    }
                },
                object: Action1<Throwable>{
                    override fun call(throwable: Throwable) {
                        // Errors are logged and rethrown after subscribe, so they do
                        // trigger shouldReRun.
                        writeLog(tag, "errorResponse:  " + throwable.message, getLogError())
                        failure = throwable
                    }
                })
        // The request runs on this thread: a failure rethrown here lets the retry policy run.
        failure?.let { throw it }

    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog(tag, "shouldReRun " )
        // The backoff grows as 1000 ms × 2^(runCount − 1).
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }
}
