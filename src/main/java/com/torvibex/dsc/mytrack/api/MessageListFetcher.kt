/*
 * Fetches the full message list with the stored bearer token and returns the response as an
 * Observable. Only a 200 status passes through. Every other status, whether successful or not,
 * goes to onErrorResponse from AuthRetryRequest. The class holds no state, so scheduleJob queues
 * an argument-free GetMessagesJob and can be called at any time. The job is queued through
 * addGetJobInBackground, which also takes the context.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.MessageApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.addGetJobInBackground
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetMessagesJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

class MessageListFetcher : AuthRetryRequest<JsonObject>() {

    fun getMessages(context: Context): Observable<Response<JsonObject>> {

        val messageApi = RestClientFactory.getRestAdapter(context).create(MessageApi::class.java)
        val accessToken = AppPreferences.getInstance(context).accessToken

        // Logged before the request is made, while the lambda below logs the status message and
        // code once the response arrives.
        writeLog("getMessages: ", "getMessages")

        return messageApi.getAllShipmentsLog("Bearer " + accessToken)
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
        val job = GetMessagesJob()
        val jobManager = JobManagerProvider.getJobManager(context)
        jobManager.addGetJobInBackground(job, context)
    }

    private fun dispatchResponse(response: Response<JsonObject>, context: Context): Observable<Response<JsonObject>> {

        // Success codes other than 200, such as 204, are passed to onErrorResponse.
        return if (response.code() == HttpURLConnection.HTTP_OK) {

            Observable.just(response)

        } else {
            onErrorResponse(response, context)
        }
    }

}
