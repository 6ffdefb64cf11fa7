/*
 * Handles Firebase token refreshes. It reads the new token and, when a user is stored, sends it to
 * the server through UpdateApi.updateMe with the stored access token as a Bearer header. The token
 * is then saved locally and "token_saved" is posted on the event bus whether or not it was sent.
 * The two callback types only log the HTTP code or the error message, so a failed send is not
 * retried here.
 */
package com.torvibex.dsc.mytrack.notifications

import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.UpdateApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import retrofit2.Response
import rx.functions.Action1

class MyInstanceFCM : com.google.firebase.iid.FirebaseInstanceIdService() {
    private val logTag = MyInstanceFCM::class.java.canonicalName
    private val eventBus: ObjectEventBus = ObjectEventBus.instance

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        val refreshedToken = FirebaseInstanceId.getInstance().getToken()
        val user = AppPreferences.getInstance(applicationContext).user
        // With no stored user the token is only saved locally. It is not sent from here.
        if (user != "") {
            sendTokenToServer(refreshedToken)
        }
        writeLog(logTag, "FCM Token: " + refreshedToken)
        writeLog(logTag, "me: " + user)
        // Saving happens after the send is started and does not wait for its result.
        AppPreferences.getInstance(applicationContext).setFcmToken(refreshedToken)
        eventBus.post("token_saved")

    }

    private fun sendTokenToServer(token: String) {
        val api = RestClientFactory.getRestAdapter(applicationContext).create(UpdateApi::class.java)
        val authToken = AppPreferences.getInstance(applicationContext).accessToken
        val body = JsonObject()
        writeLog("fcm", "1 FCMToken prepare sending authorization")
        writeLog("fcm", "1 FCMToken prepare sending fcm_token = " + token)
        body.addProperty("fcmToken", token)
        // The Authorization header is built from the stored access token at call time.
        api.updateMe(body, "Bearer $authToken")
                .subscribe(TokenSentCallback(token), TokenErrorCallback)
    }

    /**
     * The token is kept only so the log line can show which token the response belongs to.
     */
    private class TokenSentCallback internal constructor(private val token: String) : Action1<Response<Void>> {
        override fun call(response: Response<Void>) {
            writeLog("MyInstanceFCM", "1 FCMToken send " + token + " " + response.code())
        }
    }

    private object TokenErrorCallback : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            writeLog("MyInstanceFCM", "1 FCMToken send error " + throwable.message, getLogError())
        }
    }
}
