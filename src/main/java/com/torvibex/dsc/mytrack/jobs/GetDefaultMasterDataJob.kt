package com.torvibex.dsc.mytrack.jobs

import b.a.a.a.i
import b.a.a.a.o
import b.a.a.a.q
import com.torvibex.dsc.mytrack.api.MasterDataRequest
import com.torvibex.dsc.mytrack.font.MasterDataLoader
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog
import com.google.gson.JsonObject
import g.l
import rx.functions.Action1

class GetDefaultMasterDataJob :
        i(o(1000)
                        .a(JobType.GET_DEFAULT_MASTER_DATA.name)
                        .j()
                        .i()) {

    // String tag
    val tag: String = GetDefaultMasterDataJob::class.java.canonicalName

    override fun l() {

    }

    override fun n() {
        MasterDataRequest().getMasterData(b())
                .subscribe(object : Action1<l<JsonObject>> {
                    override fun call(t: l<JsonObject>?) {
                        // A null response throws here; RxJava routes that exception to the error
                        // handler below, which only logs it.
                        writeLog(tag, "response:  " + t!!.a(), getLogInfo())
                        MasterDataLoader(b()).load(t!!)
                    }

                }, { e -> run {
                    // Errors are logged, not rethrown from n().
                    writeLog(tag, "error response:  " + e.message, getLogError())
                } })
    }

    override fun m(cancelReason: Int, throwable: Throwable?) {

    }

    override fun s(throwable: Throwable, runCount: Int, maxRunCount: Int): q {
        writeLog(tag, "shouldReRun ")
        return q.a(runCount, 1000);
    }
}
