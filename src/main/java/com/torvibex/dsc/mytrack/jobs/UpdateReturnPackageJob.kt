/*
 * Sends one returnable-package update to the server as a queued job that is persisted and waits
 * for network. onRun builds the request from the constructor fields and subscribes to the result.
 * A successful response updates the stored job count and posts updatedTag on the shared event bus.
 * A non-successful HTTP response logs the code, queues a delayed copy of the job and posts
 * notUpdatedTag. A stream error only logs and queues the copy.
 */
package com.torvibex.dsc.mytrack.jobs

import android.os.Looper
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.ReturnablePackageRequest
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addDelayedJobInBackground
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog

class UpdateReturnPackageJob(private val trackingNumber: String?,
                             private val reasonCode: String?,
                             private val driverId: String?,
                             private val comment: String?,
                             private val packageTypeId: Int?,
                             private val uuid: String,
                             private val latitude: Double?,
                             private val longitude: Double?
) : Job(Params(1000).apply {
    /**
     * The job is held until a network connection is available, and persist() stores it so it
     * survives a process restart.
     */
    requireNetwork()
    persist()
}) {


    override fun onAdded() {
        writeLog("UpdateReturnPackageJob", "onAdded ")
        ObjectEventBus.instance.post("urpJobAdded")
    }

    override fun onRun() {
        // Looper.prepare throws if the thread already has a Looper, so it is only called when the
        // job thread has none.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }
        writeLog("UpdateReturnPackageJob", "onRun " + uuid + " ")
        val eventBus = ObjectEventBus.instance
        ReturnablePackageRequest().setReturnablePackage(applicationContext, trackingNumber, reasonCode, driverId, comment, packageTypeId, uuid, latitude, longitude)
                .subscribe({
                    if (it.isSuccessful) {
                        // Passing false to updateJobsNum is done only on a successful response, so
                        // the stored pending-job count changes once per delivered update.
                        AppPreferences.getInstance(applicationContext).updateJobsNum(false, applicationContext)
                        eventBus.post(updatedTag)
                    } else {
                        writeLog("UpdateReturnPackageJob", "errorCode " + it.code(), getLogError())
                        // The retry copy keeps the same uuid and data, so every retry sends the
                        // same update again. A 401 code is passed in as a flag.
                        enqueueRetry(it.code() == 401)
                        eventBus.post(notUpdatedTag)
                    }
                }, {
                    // Unlike the HTTP-error branch, a thrown error posts nothing on the event bus,
                    // so subscribers only learn of it through the retry.
                    writeLog("UpdateReturnPackageJob", "updateReturnablePackage onError " + it.message + " ", getLogError())
                    enqueueRetry(false)
                })
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("UpdateReturnPackageJob", "shouldReRun ")
        // Covers exceptions thrown out of onRun itself. The library delays the rerun
        // exponentially, starting from a 1000 ms base and growing with runCount.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
    }

    // Queues a new copy of this job with the same data
    private fun enqueueRetry(isUnauthorize: Boolean) {
        val job = UpdateReturnPackageJob(trackingNumber, reasonCode, driverId, comment, packageTypeId, uuid, latitude, longitude)
        JobManagerProvider.getJobManager(applicationContext).addDelayedJobInBackground(job)
    }

    companion object {

        private val updatedValue = "updated"
        private val notUpdatedValue = "not_updated"

        /**
         * Subscribers compare the posted event string against these getters to tell success from
         * failure.
         */
        val updatedTag: String
            get() = updatedValue

        val notUpdatedTag: String
            get() = notUpdatedValue
    }
}
