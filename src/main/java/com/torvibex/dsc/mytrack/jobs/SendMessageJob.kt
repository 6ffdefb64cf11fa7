/*
 * Queues a message and sends it through MessageSender. On success the app's job count is updated.
 * On failure a new copy with the same fields is queued with a delay. A 401 is the one exception
 * and is not requeued here. Resending works by adding a new job rather than by throwing, so the
 * queue's backoff only covers exceptions that escape onRun.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.MessageSender
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.addDelayedJobInBackground
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog

/**
 * Sends one message written on the device. Persisted and network-bound; all fields are Strings so
 * the queue can serialize the job. The uuid is the message id on the server, so a resent copy
 * stores the same message again instead of a new one.
 */
class SendMessageJob(private val text: String?,
                     private val shipmentId: String?,
                     private val attachmentId: String?,
                     private val uuid: String) : Job(Params(1000).requireNetwork().persist()) {

    override fun onAdded() {
        writeLog("SendMessageJob", "onAdded $uuid ")
    }

    override fun onRun() {
        // The success and error handlers run when MessageSender's observable emits.
        MessageSender().sendMessage(applicationContext, text, shipmentId, attachmentId, uuid).subscribe({ serverResult ->
            writeLog("SendMessageJob", "onNext $uuid ${serverResult.code()}")
            if (serverResult.isSuccessful) {
                // Only a successful answer counts the job as finished.
                AppPreferences.getInstance(applicationContext).updateJobsNum(false, applicationContext)
            } else if (serverResult.code() != 401) {
                // A 401 is left to MessageSender: after a token refresh its scheduleJob queues the
                // message again.
                resendJob()
            }
        }, {
            writeLog("SendMessageJob", "onError " + it.message, getLogError())
            // A network or parse error takes the same delayed resend as a failed answer.
            resendJob()
        })
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("SendMessageJob", "shouldReRun ")
        // Waits grow from 1000 ms with each run, e.g. 1000, 2000, 4000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    private fun resendJob() {
        val job = SendMessageJob(text, shipmentId, attachmentId, uuid)
        // The copy keeps the uuid, so every retry refers to the same message.
        JobManagerProvider.getJobManager(applicationContext).addDelayedJobInBackground(job)
    }

    /**
     * A cancelled job does nothing more.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
    }

    companion object {
        // Posted on ObjectEventBus by NewMessageActivity and compared there with ==.
        val sentMessage = "MSG_SENT"
        /**
         * Posted when sending fails.
         */
        val unsentMessage = "MSG_SENT_ERROR"
    }
}
