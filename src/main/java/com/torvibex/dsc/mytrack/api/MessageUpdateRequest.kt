/*
 * Sends a read flag for an item identified by uuid through MessageApi.updateShipmentChangeSet,
 * with the stored access token as a Bearer header. The response is emitted only when it is HTTP
 * 201. Every other status, including other 2xx codes, is passed to onErrorResponse from
 * AuthRetryRequest. updateMessage must run before scheduleJob, because scheduleJob builds its
 * UpdateMessageUTJob from the read flag and uuid that updateMessage stores.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.MessageApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.UpdateMessageUTJob
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

/**
 * Request for setting messages as read.
 */
class MessageUpdateRequest : AuthRetryRequest<JsonObject>() {
    /**
     * These stay null until updateMessage sets them, so a job built before that call gets two
     * nulls.
     */
    private var uuid: String? = null
    private var read: Boolean? = null

    /**
     * Same body and flow as MessageSetReadRequest, but sent to updateShipmentChangeSet and queued
     * again as an UpdateMessageUTJob.
     */
    fun updateMessage(context: Context, isRead:Boolean?, uuid: String?): Observable<Response<JsonObject>> {
        this.read = isRead;
        this.uuid = uuid;
        val retrofit = RestClientFactory.getRestAdapter(context)
        val messageService = retrofit.create(MessageApi::class.java)

        val jsonBody = JsonObject()
        // A null isRead becomes a JSON null member in the body.
        jsonBody.addProperty("read",isRead);
        val token = AppPreferences.getInstance(context).accessToken;
        return messageService.updateShipmentChangeSet("Bearer $token", jsonBody,  uuid).flatMap { result ->
            writeLog("messageSend: ", "${result.message()} ${result.code()}");
            if (result.isSuccessful) {
                processResponse(result, context)
            } else {
                onErrorResponse(result, context)
            }
        }
    }

    private fun processResponse(result: Response<JsonObject>, context: Context): Observable<Response<JsonObject>> {
        if (result.code() == HttpURLConnection.HTTP_CREATED) {
            return Observable.just(result)
        }
        return onErrorResponse(result, context)
    }

    /**
     * Rebuilds the request as an UpdateMessageUTJob from the saved read flag and uuid and hands it
     * to the JobManager from JobManagerProvider.
     */
    override fun scheduleJob(context: Context) {
        val job = UpdateMessageUTJob(read,uuid)
        val jobManager = JobManagerProvider.getJobManager(context)
        jobManager.addJobInBackground(job)

    }
}
