/*
 * Uploads an attachment string under a uuid in a persisted, network-bound job. A 2xx response
 * updates the AppPreferences job counter. Any other response, or an error, queues a new copy of
 * the job, so the job does not throw from onRun for those outcomes.
 */
package com.torvibex.dsc.mytrack.jobs

import android.os.Looper
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.AttachmentSendRequest
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.addDelayedJobInBackground
import com.torvibex.dsc.mytrack.font.writeLog

class SendMessAttachmentJob(private val attachment: String, val uuid: String) : Job(Params(1000).requireNetwork().persist()) {

    override fun onAdded() {
        writeLog("SendMessAttachmentJob", "onAdded $uuid ")
    }

    override fun onRun() {
        // A thread gets only one Looper, and a second prepare throws, hence the null check.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }
        AttachmentSendRequest().enqueueAttachment(applicationContext, attachment, uuid).subscribe({ serverResult ->
            writeLog("SendMessAttachmentJob", "onNext $uuid ${serverResult.code()} ${serverResult.body()} ${serverResult.errorBody()}")
            if (serverResult.isSuccessful) {
                // Same counter update as HeartbeatJob on a successful send.
                AppPreferences.getInstance(applicationContext).updateJobsNum(false, applicationContext)
            } else {
                // Every non-2xx status resends here, 4xx included, unlike HeartbeatJob, which
                // resends only on 401 or 5xx.
                resendJob(serverResult.code() == 401)
            }
        }, {
           // Transport failures resend without the login-reset flag.
           writeLog("SendMessAttachmentJob", "error " + "resendJob")
           resendJob(false)
        })
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("SendMessAttachmentJob", "shouldReRun ")
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    private fun resendJob(loginReset: Boolean) {
        // The copy reuses the same attachment and uuid, so a resend posts the same content again.
        val job = SendMessAttachmentJob(attachment, uuid)
        JobManagerProvider.getJobManager(applicationContext).addDelayedJobInBackground(job)

    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }
}
