/*
 * Fetches one message attachment by its href as a persisted, network-bound queue job and posts its
 * preview text on ObjectEventBus as Content. onRun() subscribes to the fetch, keeps any error from
 * the error callback, and rethrows it after subscribe returns. This works because the request
 * completes on the calling thread. A thrown run then goes to shouldReRunOnThrowable for an
 * exponential retry delay.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.AttachmentFetcher
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.Content
import com.github.salomonbrys.kotson.get

class GetMessageAttachmentJob( private val href: String) : Job(
                Params(1000)
                        .addTags(JobType.GET_MESSAGE_ATTACHMENT.name)
                        .requireNetwork()
                        .persist()) {


    override fun onAdded() {
        writeLog("GetMessageAttachmentJob", "onAdded $href")
    }


    /**
     * Request errors are logged and rethrown from onRun(), so the job is retried.
     */
    override fun onRun() {
        var failure: Throwable? = null
        AttachmentFetcher().getMessageAttachment(applicationContext, href)
                .subscribe({ response ->
                    run {
                        // Logs the raw body before the status is checked; a null body is logged as
                        // null.
                        writeLog("GetMessageAttachment", response.body().toString())
                        // handle the content here
                        if (response.isSuccessful) {
                            // Content is posted only for a 2xx reply whose body has a preview
                            // object with content, e.g. {"preview":{"content":"text"}}; any other
                            // shape ends the run with nothing posted and no error.
                            if (response.body()!!.has("preview") &&
                                    response.body()!!.get("preview").isJsonObject &&
                                    response.body()!!.get("preview").asJsonObject.has("content")
                            ) {
                                // asString throws if content is not a primitive; RxJava routes
                                // that exception to the error callback, so it is stored and
                                // rethrown.
                                val content = response.body()!!.get("preview").get("content").asString
                                ObjectEventBus.instance.post(Content(content))
                            }
                        }
                    }
                },
                        { e ->
                            writeLog("GetMessageAttachment", "onError: ${e.message}", getLogError())
                            failure = e
                        })
        // The request runs on this thread: a failure rethrown here lets the retry policy run.
        failure?.let { throw it }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    /**
     * The delay before each rerun grows exponentially from 1000 ms.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("GetMessageAttachment", "shouldReRun ")
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
