/*
 * Fetches returnable package types in a persisted, network-bound job grouped under
 * GET_RETURNABLE_PACKAGE_TYPE_MASTER_DATA and passes each response to MasterDataLoader for
 * storage. Jobs in that group run one at a time. An error from the fetch is held in a local
 * variable during subscribe and thrown afterwards, which hands control to shouldReRunOnThrowable
 * for a delayed retry.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.ReturnablePackageTypeFetcher
import com.torvibex.dsc.mytrack.font.MasterDataLoader
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.google.gson.JsonObject
import rx.functions.Action1

internal class GetReturnablePackageTypeMasterDataJob : Job(Params(1000).requireNetwork().persist().groupBy(JobType.GET_RETURNABLE_PACKAGE_TYPE_MASTER_DATA.name)){

    override fun onAdded() {
        writeLog("GetReturnableMDJOB","onAdded ")
    }

    override fun onRun() {
        writeLog("GetReturnableMDJOB","onRun ")
        // Stays null on success. Set only by the error action below.
        var failure: Throwable? = null
        ReturnablePackageTypeFetcher().fetchReturnablePackageTypes(applicationContext).
                subscribe(object: Action1<retrofit2.Response<JsonObject>> {
                    override fun call(response: retrofit2.Response<JsonObject>) {
                        writeLog("GetReturnableMDJOB","onNext ${response.body()}")
                        MasterDataLoader(applicationContext).storeReturnablePackageTypes(response)
                    }
                },
                Action1<Throwable> { t ->
                    writeLog("GetReturnableMDJOB", "onError " + t.message, getLogError())
                    failure = t
                }
                        )
        // The request runs on this thread: a failure rethrown here lets the retry policy run.
        failure?.let { throw it }
    }

    /**
     * Retries back off exponentially from 1000 ms. Errors caught by the subscribe callback are
     * logged and rethrown from onRun, which leads here.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("GetReturnableMDJOB", "shouldReRun " )
        // With runCount 4, the delay is 1000 × 2³ = 8000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    /**
     * Cancelling undoes nothing, so data already stored by the success callback stays.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

}
