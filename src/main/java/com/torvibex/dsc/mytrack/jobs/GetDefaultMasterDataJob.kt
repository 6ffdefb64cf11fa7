package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.MasterDataRequest
import com.torvibex.dsc.mytrack.font.MasterDataLoader
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog
import com.google.gson.JsonObject
import retrofit2.Response
import rx.functions.Action1

class GetDefaultMasterDataJob :
        Job(Params(1000)
                        .addTags(JobType.GET_DEFAULT_MASTER_DATA.name)
                        .requireNetwork()
                        .persist()) {

    val tag: String = GetDefaultMasterDataJob::class.java.canonicalName

    override fun onAdded() {

    }

    override fun onRun() {
        var failure: Throwable? = null
        MasterDataRequest().getMasterData(applicationContext)
                .subscribe(object : Action1<Response<JsonObject>> {
                    override fun call(t: Response<JsonObject>?) {
                        // A null response throws here; RxJava routes that exception to the error
                        // handler below, which logs it for onRun to rethrow.
                        writeLog(tag, "response:  " + t!!.body(), getLogInfo())
                        MasterDataLoader(applicationContext).load(t)
                    }

                }, { e -> run {
                    // Errors are logged here and rethrown from onRun().
                    writeLog(tag, "error response:  " + e.message, getLogError())
                    failure = e
                } })
        // The request runs on this thread: a failure rethrown here lets the retry policy run.
        failure?.let { throw it }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog(tag, "shouldReRun ")
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
