/*
 * Fetches one message attachment from a full URL, sending the stored access token as a bearer
 * header, and returns the raw response as an Observable. Only a 200 status passes through
 * unchanged. Any other status, whether in the success range or not, goes to onErrorResponse from
 * AuthRetryRequest. The URL is stored before the request so that scheduleJob can build a
 * GetMessageAttachmentJob for the same attachment, which means getMessageAttachment must run
 * first.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.MessageApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.addGetJobInBackground
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetMessageAttachmentJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

class AttachmentFetcher : AuthRetryRequest<JsonObject>() {

    /**
     * Set by getMessageAttachment and read by scheduleJob. Each fetch overwrites the previous URL,
     * so a shared instance remembers only the latest one.
     */
    private var href: String = ""

    fun getMessageAttachment(context: Context, href: String): Observable<Response<JsonObject>> {

        this.href = href

        val messageApi = RestClientFactory.getRestAdapter(context).create(MessageApi::class.java)
        val accessToken = AppPreferences.getInstance(context).accessToken

        writeLog("getMessageAttachment: ", "$href ")

        return messageApi.getByUrl(href,"Bearer " + accessToken)
                .flatMap { response ->
                    writeLog("getMessages: ", response.message() + " " + response.code())

                    if (response.isSuccessful) {
                        dispatchResponse(response, context)
                    } else {
                        onErrorResponse(response, context)
                    }
                }
    }

    override fun scheduleJob(context: Context) {
        val job = GetMessageAttachmentJob(href)
        val jobManager = JobManagerProvider.getJobManager(context)
        jobManager.addGetJobInBackground(job, context)
    }

    private fun dispatchResponse(response: Response<JsonObject>, context: Context): Observable<Response<JsonObject>> {

        // A successful status other than 200, such as 204, fails this check and is still routed to
        // onErrorResponse.
        return if (response.code() == HttpURLConnection.HTTP_OK) {

            Observable.just(response)

        } else {
            onErrorResponse(response, context)
        }
    }

}
