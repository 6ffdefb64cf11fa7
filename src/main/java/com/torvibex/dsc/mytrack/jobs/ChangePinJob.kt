/*
 * Changes the user's PIN on the server as a network-bound queue job, kept only in memory since it
 * is not persisted. onRun() sends the old and new PIN synchronously, then turns the reply into an
 * OperationResult posted on ObjectEventBus. Success requires a body whose error field is JSON
 * null; every other reply becomes a failure with the best message found. A run that throws is
 * retried with a growing delay.
 */
package com.torvibex.dsc.mytrack.jobs

import android.content.Context
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.authApi
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.OperationResult
import com.google.gson.JsonParser
import java.io.IOException

class ChangePinJob(private val context: Context, private val oldPin: String, private val newPin: String) : Job(Params(1000)
                .addTags(JobType.CHANGE_PIN_DIRECTLY.name)
                .requireNetwork()) {

    override fun onAdded() {

    }

    @Throws(IOException::class)
    override fun onRun() {
        // Authorizes with the stored refresh token under the Bearer scheme.
        val accessToken = "Bearer " + AppPreferences.getInstance(context).refreshToken
        // execute() blocks the job thread, so an IOException leaves onRun and reaches
        // shouldReRunOnThrowable.
        val response = authApi.changePin(accessToken, oldPin, newPin).execute()
        val objectEventBus = ObjectEventBus.instance
        // A refused change has no body; its error body carries the reason.
        if (response.body() == null) {
            // The error body must be a JSON object holding a string error_description; otherwise
            // parsing throws and the job is retried.
            val error = JsonParser().parse(response.errorBody().string()).asJsonObject
            objectEventBus.post(OperationResult(false, error.getAsJsonPrimitive("error_description").asString))
            return
        }
        // With both keys present, a JSON null error means success, e.g.
        // {"error":null,"error_description":"x"}; any other error value reports error_description.
        if (response.body().has("error") && response.body().has("error_description")) {
            if (response.isSuccessful) {
                if (response.body().get("error").isJsonNull) {
                    objectEventBus.post(OperationResult(true, "Success"))
                } else {
                    val errorMsg = response.body().getAsJsonPrimitive("error_description").asString
                    objectEventBus.post(OperationResult(false, errorMsg))
                }
            } else {
                val errorMsg = response.body().getAsJsonPrimitive("error_description").asString
                objectEventBus.post(OperationResult(false, errorMsg))
            }
        } else if (response.body().has("error") && response.body().get("error").isJsonPrimitive) {
            val errorMsg = response.body().getAsJsonPrimitive("error").asString
            objectEventBus.post(OperationResult(false, errorMsg))
        } else {
            // the response has no usable error or error_description attributes
            writeLog("ChangePinJob", "missing error or error_description attributes in the response from the setNewPin2")
            // Any other body, including one without an error key, is reported as a failure with
            // the message unknown.
            objectEventBus.post(OperationResult(false, "unknown"))
        }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    /**
     * The delay before each rerun grows exponentially from 1000 ms.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }
}
