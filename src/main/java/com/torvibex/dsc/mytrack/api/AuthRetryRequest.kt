/*
 * Base class for API requests whose calls can fail with an expired access token. On a 401, a
 * subclass's response goes through onErrorResponse or checkTokenExpired. These call refreshLogin
 * to trade the stored refresh token for new tokens. When retryOnRefresh is set, a successful
 * refresh calls the subclass's scheduleJob to enqueue the request again. Either way the original
 * response is passed on unchanged as a single-item Observable.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.auth.model.TokenData
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.createAuthApi
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.isConnectionOk
import com.torvibex.dsc.mytrack.font.isDebugLogEnabled
import com.torvibex.dsc.mytrack.font.setConnectionOk
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.LoginJobs
import com.google.gson.Gson
import com.google.gson.JsonParser
import rx.Observable
import java.io.IOException
import java.net.HttpURLConnection

abstract class AuthRetryRequest<T> {
    /**
     * Set by the token-expired branch of onErrorResponse or by setRetryOnRefresh; refreshLogin
     * reads it but never clears it, so once true every later successful refresh schedules the job.
     */
    private var retryOnRefresh: Boolean = false

    /**
     * Subclasses enqueue the background job that repeats their request; refreshLogin calls it
     * after a successful refresh when retryOnRefresh is true.
     */
    abstract fun scheduleJob(context: Context)

    /**
     * Runs the refresh call synchronously with execute, so it blocks the calling thread until the
     * server answers or an IOException is thrown.
     */
    fun refreshLogin(ctx: Context) {
        val loginName = AppPreferences.getInstance(ctx).loginName
        val refreshToken = "Bearer " + AppPreferences.getInstance(ctx).refreshToken
        writeLog(javaClass.name + " refreshLogin", "loginName " + loginName)
        val authApi = createAuthApi()
        var response: retrofit2.Response<TokenData>? = null
        try {
            response = authApi.refreshLogin(refreshToken, loginName).execute()
        } catch (ex: IOException) {
            // On a network failure response stays null, so after the flag is cleared none of the
            // branches below run.
            writeLog("IOException", ex.message, getLogError())
            setConnectionOk(false)
        }

        if (response != null) {
            writeLog(javaClass.name + " refresLogin", "refreshLoginCode: " + response.code())
            if (response.isSuccessful) {
                writeLog(javaClass.name + " refresLogin", "refreshLoginResponse: " + response.body())
                val appPrefs = AppPreferences.getInstance(ctx)
                // Both tokens are replaced, so later requests that read the access token from
                // preferences use the new one.
                appPrefs.setAccessToken(response.body().accessToken)
                appPrefs.setRefreshToken(response.body().refreshToken)
                setConnectionOk(false)
                if (retryOnRefresh) {
                    scheduleJob(ctx)
                }
            } else {
                if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    writeLog(javaClass.name + " refresLogin", response.code().toString() + " " + isConnectionOk() + " " + isDebugLogEnabled() + " " + response.body() + " " + response.errorBody())
                    // A 403 starts a full login instead of clearing the connection flag.
                    LoginJobs.startLogin(ctx, true)
                } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
                    writeLog(javaClass.name + " refresLogin", "SET TOKEN IS REFRESHING TO FALSE")
                    setConnectionOk(false)
                } else {
                    writeLog(javaClass.name + " refresLogin", response.code().toString() + " " + response.body() + " " + response.errorBody())
                    setConnectionOk(false)
                }
            }
        }
    }

    /**
     * Only 401s are inspected: the error body is read once, parsed as JSON and branched on its
     * error_description, and only the token-expired text sets retryOnRefresh and refreshes. A
     * non-JSON body or a missing error_description throws into the catch, which only logs. Every
     * path returns the original response, so subscribers still see the failure.
     */
    protected fun onErrorResponse(response: retrofit2.Response<T>, context: Context): Observable<retrofit2.Response<T>> {
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            val errorBody = response.errorBody().string()
            writeLog("errorBody", "$errorBody ")

            if (errorBody != null) {
                try {
                    Gson().toJson(errorBody)
                    val jsonError = JsonParser().parse(errorBody)
                    val errorJo = jsonError.asJsonObject
                    writeLog("errorBody", "${errorJo.get("error_description")} ")
                    when (errorJo.get("error_description").asString) {
                        "Token expired or not valid" -> {
                            writeLog(javaClass.name, "failed 401: token expired " + errorJo.get("error_description"))
                            retryOnRefresh = true
                            refreshLogin(context)
                        }
                        "Driver not found in database" -> {
                            writeLog(javaClass.name, "failed 401 driver not found: " + errorJo.get("error_description"))
                        }
                        else -> writeLog(javaClass.name, "failed 401: unknown error " + errorJo.get("error_description"))
                    }
                } catch (ex: Exception) {
                    writeLog(javaClass.name, "catch " + ex.message + " ")
                }

            }
        }
        return Observable.just(response)
    }

    /**
     * Unlike onErrorResponse, this refreshes on any 401 without reading the body and leaves
     * retryOnRefresh as it was.
     */
    protected fun checkTokenExpired(response: retrofit2.Response<T>, context: Context): Observable<retrofit2.Response<T>> {
        writeLog(javaClass.name + " ", response.message() + " " + response.code() + " " + response.headers().get("Request-Id") + " tokenIsRefreshing " + isConnectionOk())
        // The connection flag guards the refresh: it is set before refreshing so later 401s skip
        // it. refreshLogin clears it on every outcome but 403, whose new login clears it.
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && !isConnectionOk()) {
            setConnectionOk(true)
            refreshLogin(context)
        }
        return Observable.just(response)
    }

    fun setRetryOnRefresh(retryOnRefresh: Boolean) {
        this.retryOnRefresh = retryOnRefresh
    }
}
