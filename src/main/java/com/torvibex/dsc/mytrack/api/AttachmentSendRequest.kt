/*
 * Uploads one attachment for a message identified by uuid. enqueueAttachment wraps the attachment
 * string in Content and FullContentHolder, turns it into a Gson JsonObject and posts it through
 * MessageApi.messageAttachment with the stored access token as a Bearer header. Each response is
 * logged and then routed in flatMap: only HTTP 201 is emitted, and any other status goes to
 * checkTokenExpired from AuthRetryRequest. The attachment and uuid are kept in fields so that
 * scheduleJob can build a SendMessAttachmentJob from them.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.MessageApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.SendMessAttachmentJob
import com.torvibex.dsc.mytrack.model.Content
import com.torvibex.dsc.mytrack.model.FullContentHolder
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

/**
 * Request for uploading attachments.
 */
class AttachmentSendRequest : AuthRetryRequest<Void>() {
    /**
     * Only enqueueAttachment sets these fields. Because they are lateinit, reading them in
     * scheduleJob before that call throws UninitializedPropertyAccessException.
     */
    lateinit var savedUuid: String
    lateinit var savedAttachment64: String

    fun enqueueAttachment(context: Context,attachment: String, uuid: String): Observable<Response<Void>> {
        this.savedAttachment64 = attachment;
        this.savedUuid = uuid;
        val retrofit = RestClientFactory.getRestAdapter(context)
        val messageService = retrofit.create(MessageApi::class.java)
        val token = AppPreferences.getInstance(context).accessToken;
        val content=Content(attachment)
        val fullContentHolder= FullContentHolder(content)
        // Serializing to text and parsing it back yields the JsonObject tree that
        // messageAttachment takes as its body.
        val contentJson=Gson().toJson(fullContentHolder)
        val json=Gson().fromJson(contentJson,JsonObject::class.java)

        return messageService.messageAttachment("Bearer $token", json, uuid).flatMap { result ->
            writeLog("attachmentSend: ", "${result.message()} ${result.code()} ${result.body()} ${result.errorBody()} $json");
            if (result.isSuccessful) {
                processResponse(result, context)
            } else {
                checkTokenExpired(result, context)
            }
        }
    }

    /**
     * A success code other than 201, such as 200 or 204, is still handed to checkTokenExpired.
     */
    private fun processResponse(result: Response<Void>, context: Context): Observable<Response<Void>> {
        if (result.code() == HttpURLConnection.HTTP_CREATED) {
            return Observable.just(result)
        }
        return checkTokenExpired(result, context)
    }

    override fun scheduleJob(context: Context) {
        val job = SendMessAttachmentJob(savedAttachment64, savedUuid)
        val jobManager = JobManagerProvider.getJobManager(context)
        jobManager.addJobInBackground(job)

    }
}
