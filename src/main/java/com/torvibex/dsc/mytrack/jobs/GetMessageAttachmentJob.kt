package com.torvibex.dsc.mytrack.jobs

import b.a.a.a.i
import b.a.a.a.o
import b.a.a.a.q
import com.torvibex.dsc.mytrack.api.AttachmentFetcher
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.Content
import com.github.salomonbrys.kotson.get

class GetMessageAttachmentJob( private val href: String) : i(
                o(1000)
                        .a(JobType.GET_MESSAGE_ATTACHMENT.name)
                        .j()
                        .i()) {


    override fun l() {
        writeLog("GetMessageAttachmentJob", "onAdded $href")
    }


    /**
     * Request errors are only logged and never rethrown from n().
     */
    override fun n() {
        AttachmentFetcher().getMessageAttachment(b(), href)
                .subscribe({ response ->
                    run {
                        writeLog("GetMessageAttachment", response.a().toString())
                        // handle the content here
                        if (response.f()) {
                            // Each check guards the next lookup so a missing or non-object preview
                            // is skipped instead of throwing.
                            if (response.a().has("preview") &&
                                    response.a().get("preview").h() &&
                                    response.a().get("preview").asJsonObject.has("content")
                            ) {
                                val content = response.a().get("preview").get("content").asString
                                // Only this path posts an event; a failed request or missing
                                // preview leaves listeners with nothing.
                                ObjectEventBus.instance.post(Content(content))
                            }
                        }
                    }
                },
                        { e ->
                            writeLog("GetMessageAttachment", "onError: ${e.message}", getLogError())
                        })
    }

    override fun m(cancelReason: Int, throwable: Throwable?) {

    }

    override fun s(throwable: Throwable, runCount: Int, maxRunCount: Int): q {
        writeLog("GetMessageAttachment", "shouldReRun ")
        return q.a(runCount, 1000);
    }
}
