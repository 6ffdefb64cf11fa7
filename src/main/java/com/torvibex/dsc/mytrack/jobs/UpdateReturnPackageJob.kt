package com.torvibex.dsc.mytrack.jobs

import android.os.Looper
import com.torvibex.dsc.mytrack.api.ReturnablePackageRequest
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addDelayedJob
import com.torvibex.dsc.mytrack.font.logError
import com.torvibex.dsc.mytrack.font.writeLog

class UpdateReturnPackageJob(private val trackingNumber: String?,
                             private val reasonCode: String?,
                             private val driverId: String?,
                             private val comment: String?,
                             private val packageTypeId: Int?,
                             private val uuid: String,
                             private val latitude: Double?,
                             private val longitude: Double?
) : b.a.a.a.i(b.a.a.a.o(1000).apply {
    j()
    i()
}) {


    override fun onAdded() {
        writeLog("UpdateReturnPackageJob", "onAdded ")
        ObjectEventBus.instance.post("urpJobAdded")
    }

    override fun onRun() {
        // Looper.prepare throws if the thread already has a Looper, so it is only called when none
        // exists.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }
        writeLog("UpdateReturnPackageJob", "onRun " + uuid + " ")
        val eventBus = ObjectEventBus.instance
        ReturnablePackageRequest().setReturnablePackage(applicationContext, trackingNumber, reasonCode, driverId, comment, packageTypeId, uuid, latitude, longitude)
                .e0({
                    if (it.f()) {
                        AppPreferences.getInstance(applicationContext).updateJobsNum(false, applicationContext)
                        eventBus.post(updatedTag)
                    } else {
                        writeLog("UpdateReturnPackageJob", "errorCode " + it.b(), logError)
                        // Every failed response queues another copy, so this job keeps retrying
                        // until a request is accepted; the flag records whether the code was 401.
                        enqueueRetry(it.b() == 401)
                        eventBus.post(notUpdatedTag)
                    }
                }, {
                    // The error path also queues a retry, but unlike a failed response it posts no
                    // notUpdatedTag.
                    writeLog("UpdateReturnPackageJob", "updateReturnablePackage onError " + it.message + " ", logError)
                    enqueueRetry(false)
                })
    }

    override fun shouldReRun(throwable: Throwable, runCount: Int, maxRunCount: Int): b.a.a.a.q {
        writeLog("UpdateReturnPackageJob", "shouldReRun ")
        return b.a.a.a.q.a(runCount, 1000)
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
    }

    // Queues a new copy of this job with the same data
    private fun enqueueRetry(isUnauthorize: Boolean) {
        // The copy reuses the same uuid and data, so each retry repeats the same request.
        val job = UpdateReturnPackageJob(trackingNumber, reasonCode, driverId, comment, packageTypeId, uuid, latitude, longitude)
        JobManagerProvider.getJobManager(applicationContext).addDelayedJob(job)
    }

    companion object {

        private val updatedValue = "updated"
        private val notUpdatedValue = "not_updated"

        val updatedTag: String
            get() = updatedValue

        val notUpdatedTag: String
            get() = notUpdatedValue
    }
}
