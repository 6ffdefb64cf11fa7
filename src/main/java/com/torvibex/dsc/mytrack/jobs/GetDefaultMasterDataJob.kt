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

    // String tag
    val tag: String = GetDefaultMasterDataJob::class.java.canonicalName

    override fun onAdded() {

    }

    override fun onRun() {
        MasterDataRequest().getMasterData(applicationContext)
                .subscribe(object : Action1<Response<JsonObject>> {
                    override fun call(t: Response<JsonObject>?) {
                        // A null response throws here; RxJava routes that exception to the error
                        // handler below, which only logs it.
                        writeLog(tag, "response:  " + t!!.body(), getLogInfo())
                        MasterDataLoader(applicationContext).load(t!!)
                    }

                }, { e -> run {
                    // Errors are logged, not rethrown from onRun().
                    writeLog(tag, "error response:  " + e.message, getLogError())
                } })
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog(tag, "shouldReRun ")
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
