/*
 * Loads order reason code master data with the stored bearer token. Successful responses go
 * through dispatchResponse, which stores the server time and passes on only a 200; every other
 * outcome goes to the inherited onErrorResponse. scheduleJob is the hook AuthRetryRequest uses to
 * queue this fetch again as a background job.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.MasterDataApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.jobs.GetOrderReasonCodeMasterDataJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

class OrderReasonCodeFetcher : AuthRetryRequest<JsonObject>() {

    fun fetchOrderReasonCodes(context: Context): Observable<Response<JsonObject>> {

        // The token is read at every call, so a token stored after an earlier call is used.
        val accessToken = AppPreferences.getInstance(context).accessToken

        // The server time comes from the Date header of the order reason code request. The body is
        // passed on unchanged.
        return RestClientFactory.getRestAdapter(context).create(MasterDataApi::class.java).getOrderReasonCodes("Bearer " + accessToken)
                .flatMap { response ->
                    when {
                        response.isSuccessful -> dispatchResponse(response, context)
                        else -> onErrorResponse(response, context)
                    }
                }
    }

    /**
     * A new job instance is queued on every call.
     */
    override fun scheduleJob(context: Context) {
        JobManagerProvider.getJobManager(context).addJobInBackground(GetOrderReasonCodeMasterDataJob())
    }

    private fun dispatchResponse(response: Response<JsonObject>, context: Context): Observable<Response<JsonObject>> {

        // This runs before the status check, so any 2xx response updates serverDate. If the Date
        // header is missing, !! throws and the error reaches the subscriber instead of
        // onErrorResponse.
        AppPreferences.getInstance(context).setServerTime(response.headers()["Date"]!!)

        // Only 200 is passed on. Other 2xx codes go to onErrorResponse even though serverDate has
        // already been stored.
        return if (response.code() == HttpURLConnection.HTTP_OK) {
            Observable.just(response)
        } else {
            onErrorResponse(response, context)
        }

    }

}
