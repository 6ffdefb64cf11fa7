/*
 * Sends one Heartbeat for the given uuid as a JSON body with the stored bearer token, and returns
 * the response as an Observable. Only a 201 Created status passes through. Any other status,
 * including 200 and other success codes, goes to checkTokenExpired from AuthRetryRequest instead
 * of onErrorResponse. The heartbeat and uuid come from the constructor, so scheduleJob can requeue
 * a HeartbeatJob with the same data even if sendHeartbeat was never called.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.UpdateApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.Heartbeat
import com.torvibex.dsc.mytrack.jobs.HeartbeatJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

class HeartbeatSender(private val heartbeat: Heartbeat, private val uuid:String) : AuthRetryRequest<Void>() {

    fun sendHeartbeat(context: Context): Observable<Response<Void>> {

        val accessToken = AppPreferences.getInstance(context).accessToken
        val api = RestClientFactory.getRestAdapter(context).create(UpdateApi::class.java)

        val json = Gson().toJson(heartbeat)
        // The Gson round trip turns the Heartbeat model into the JsonObject that sendHeartbeat
        // expects as its body.
        val heartbeatData = Gson().fromJson(json, JsonObject::class.java)

        return api.sendHeartbeat(heartbeatData, "Bearer " + accessToken, uuid)
                .flatMap { response ->
                    if (response.isSuccessful) {
                        dispatchResponse(response, context)
                    } else {
                        checkTokenExpired(response, context)
                    }
                }
    }

    override fun scheduleJob(context: Context) {
        writeLog(HeartbeatSender::class.java.name + " reQueueJob", uuid)
        val jobManager = JobManagerProvider.getJobManager(context)
        val job = HeartbeatJob(heartbeat, uuid)
        // Logs the id of the newly built job, so a requeued heartbeat can be matched to its uuid
        // in the log.
        writeLog(HeartbeatSender::class.java.name + " reQueueJob", job.id)
        jobManager.addJobInBackground(job)
    }

    private fun dispatchResponse(response: Response<Void>, context: Context): Observable<Response<Void>> {

        // A 200 OK fails this check and is handled the same way as an error response.
        return if (response.code() == HttpURLConnection.HTTP_CREATED) {
            Observable.just(response)
        } else {
            checkTokenExpired(response, context)
        }
    }

}
