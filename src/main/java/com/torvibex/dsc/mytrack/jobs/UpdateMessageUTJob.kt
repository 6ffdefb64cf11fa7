/*
 * Sends one shipment change set's read flag to the server through MessageUpdateRequest. On a
 * successful answer it lowers the pending-jobs count kept by AppPreferences. On a failed answer
 * other than 401, or an error on the stream, it queues a new job with the same values through
 * addDelayedJobInBackground.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.MessageUpdateRequest
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.addDelayedJobInBackground
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog

/**
 * Sets the read flag of one shipment change set (update) on the server. Persisted and
 * network-bound.
 */
class UpdateMessageUTJob(private val read: Boolean?, private val uuid: String?) : Job(Params(1000).requireNetwork().persist()) {

    override fun onAdded() {
        writeLog("UpdateMessageUTJob", "onAdded $uuid ")
    }

    override fun onRun() {
        MessageUpdateRequest().updateMessage(applicationContext, read, uuid).subscribe({ serverResult ->
            writeLog("UpdateMessageUTJob", "onNext $uuid ${serverResult.code()}")
            // Only a 2xx answer lowers the count, so an update that failed still counts as pending
            // while its copy waits.
            if (serverResult.isSuccessful) {
                AppPreferences.getInstance(applicationContext).updateJobsNum(false, applicationContext)
            } else if (serverResult.code() != 401) {
                // A 401 is left to MessageUpdateRequest: after a token refresh its
                // scheduleJob queues the update again.
                resendJob()
            }
        }, {
            writeLog("UpdateMessageUTJob", "onError " + it.message, getLogError())
            resendJob()
        })
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("UpdateMessageUTJob", "shouldReRun ")
        // Applies only when onRun throws; the backoff starts from 1000 ms and grows with runCount.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    private fun resendJob() {
        // The retry is a new persisted job, not this one rerun, so this run ends without throwing.
        val job = UpdateMessageUTJob(read, uuid)
        JobManagerProvider.getJobManager(applicationContext).addDelayedJobInBackground(job)
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
    }
}
