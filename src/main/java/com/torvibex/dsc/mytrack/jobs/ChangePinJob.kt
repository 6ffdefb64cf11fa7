package com.torvibex.dsc.mytrack.jobs

import android.content.Context
import b.a.a.a.i
import b.a.a.a.o
import b.a.a.a.q
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getAuthApi
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.OperationResult
import java.io.IOException

class ChangePinJob(private val context: Context, private val oldPin: String, private val newPin: String) : i(o(1000)
                .a(JobType.CHANGE_PIN_DIRECTLY.name)
                .j()) {

    override fun l() {

    }

    @Throws(IOException::class)
    override fun n() {
        val accessToken = "Bearer " + AppPreferences.getInstance(context).getRefreshToken()
        val authService = getAuthApi()
        val operation = authService.changePin(accessToken, oldPin, newPin).b()
        val objectEventBus = ObjectEventBus.instance
        // With both keys present, success is posted only when both nested checks pass; every other
        // path reports error_description.
        if (operation.a().has("error") && operation.a().has("error_description")) {
            if (operation.f()) {
                if (operation.a().get("error").g()) {
                    // Each run posts exactly one OperationResult, so listeners can treat the next
                    // result as the answer.
                    objectEventBus.post(OperationResult(true, "Success"))
                } else {
                    val errorMsg = operation.a().getAsJsonPrimitive("error_description").asString
                    objectEventBus.post(OperationResult(false, errorMsg))
                }
            } else {
                val errorMsg = operation.a().getAsJsonPrimitive("error_description").asString
                objectEventBus.post(OperationResult(false, errorMsg))
            }
        } else if (operation.a().has("error") && operation.a().get("error").i()) {
            val errorMsg = operation.a().getAsJsonPrimitive("error").asString
            objectEventBus.post(OperationResult(false, errorMsg))
        } else {
            // the response has no usable error or error_description attributes
            writeLog("ChangePinJob", "missing error or error_description attributes in the response from the setNewPin2")
            objectEventBus.post(OperationResult(false, "unknown"))
        }
    }

    override fun m(cancelReason: Int, throwable: Throwable?) {

    }

    override fun s(throwable: Throwable, runCount: Int, maxRunCount: Int): q {
        return q.a(runCount, 1000)
    }
}
