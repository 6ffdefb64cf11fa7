/*
 * A queued job that uploads an order signature or picture through AttachmentUploader, calling it
 * synchronously inside onRun. Only a 201 ends the work and updates the job count. Everything else
 * queues a fresh delayed copy, so the upload repeats until it succeeds. Exceptions other than
 * IOException leave onRun and fall to the queue's exponential backoff.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.AttachmentUploader
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addDelayedJobInBackground
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import java.io.IOException

/**
 * Uploads one order signature or picture (attachment is base64, type "signature" or "picture")
 * under uuid, the id the order status links to.
 */
class SendOrderAttachmentJob(private val attachment: String,
                             private val uuid: String,
                             private val type: String) : Job(Params(1000).requireNetwork().persist()) {

    override fun onAdded() {
        writeLog("SendOrderAttachmentJob", "onAdded $type $uuid")
    }

    /**
     * 201 counts the job as done and is posted on the bus. Any other answer or a network failure
     * queues a copy with the same uuid after the delay.
     */
    override fun onRun() {
        try {
            // A blocking call, so the answer is known before onRun returns.
            val response = AttachmentUploader().uploadAttachment(applicationContext, attachment, uuid, type)
            writeLog("SendOrderAttachmentJob", "response ${response.code()} $type $uuid")
            // Only 201 counts. A 200 or any other success code is still sent again.
            if (response.code() == 201) {
                AppPreferences.getInstance(applicationContext).updateJobsNum(false, applicationContext)
                // The whole Response is posted, so bus listeners can check its code or body.
                ObjectEventBus.instance.post(response)
                // Returning here skips the resend below.
                return
            }
        } catch (e: IOException) {
            // Logged only. Control falls through to the resend.
            writeLog("SendOrderAttachmentJob", "onError " + e.message, getLogError())
        }
        // A new job with the same attachment, uuid and type, rather than a retry of this one.
        JobManagerProvider.getJobManager(applicationContext).addDelayedJobInBackground(SendOrderAttachmentJob(attachment, uuid, type))
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("SendOrderAttachmentJob", "shouldReRun " + throwable.message)
        // Starts at 1000 ms and grows with runCount.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    /**
     * A cancelled upload is dropped without further action.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
    }
}
