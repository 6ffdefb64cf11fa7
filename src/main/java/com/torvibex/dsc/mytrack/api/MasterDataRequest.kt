/*
 * Fetches master data with the stored access token. A successful response records the server's
 * Date header and is passed on. A failed one goes through the inherited onErrorResponse, whose
 * token refresh re-enqueues GetDefaultMasterDataJob via scheduleJob when retryOnRefresh is set.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.MasterDataApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.jobs.GetDefaultMasterDataJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

class MasterDataRequest : AuthRetryRequest<JsonObject>() {

    override fun scheduleJob(context: Context) {
        val masterDataJob = GetDefaultMasterDataJob()
        JobManagerProvider.getJobManager(context).addJobInBackground(masterDataJob)
    }

    fun getMasterData(context: Context): Observable<Response<JsonObject>> {
        val accessToken = AppPreferences.getInstance(context).accessToken
        return RestClientFactory.getRestAdapter(context).create(MasterDataApi::class.java)
                .getMasterData("Bearer " + accessToken)
                .flatMap { response -> if (response.isSuccessful) onSuccessResponse(response, context) else onErrorResponse(response, context) }
    }

    fun onSuccessResponse(response: Response<JsonObject>, context: Context): Observable<Response<JsonObject>> {
        val appPrefs = AppPreferences.getInstance(context)
        // A successful response must carry a Date header; the !! throws otherwise.
        appPrefs.setServerTime(response.headers().get("Date")!!)
        // A 2xx other than 200, such as 204, is treated like an error and goes through
        // onErrorResponse, which acts only on 401 and so returns it unchanged.
        when (response.code()) {
            HttpURLConnection.HTTP_OK -> return Observable.just(response)
            else -> return onErrorResponse(response, context)
        }
    }
}
