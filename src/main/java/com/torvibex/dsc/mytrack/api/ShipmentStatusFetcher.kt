/*
 * Loads shipment status master data with the stored bearer token. A successful response reaches
 * dispatchResponse, which passes on only a 200; every other outcome goes to the inherited
 * onErrorResponse. scheduleJob is the hook AuthRetryRequest uses to queue this fetch again as a
 * background job.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.MasterDataApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.jobs.GetShipmentStatusMasterDataJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.net.HttpURLConnection

class ShipmentStatusFetcher : AuthRetryRequest<JsonObject>() {

    fun fetchShipmentStatuses(context: Context): Observable<Response<JsonObject>> {

        // The token is read at every call, so a token stored after an earlier call is used.
        val accessToken = AppPreferences.getInstance(context).accessToken

        // This loads shipment status master data. Failed responses go to onErrorResponse.
        return RestClientFactory.getRestAdapter(context).create(MasterDataApi::class.java).getShipmentStatuses("Bearer " + accessToken)
                .flatMap { response -> if (response.isSuccessful) {
                        dispatchResponse(response, context)
                    } else {
                        onErrorResponse(response, context)
                    }
                }
    }

    override fun scheduleJob(context: Context) {
        // The job takes no arguments, so no request state needs to be kept on this instance.
        JobManagerProvider.getJobManager(context).addJobInBackground(GetShipmentStatusMasterDataJob())
    }

    private fun dispatchResponse(response: Response<JsonObject>, context: Context): Observable<Response<JsonObject>> {

        // Only exactly 200 counts as success. Any other 2xx code, for example 204, goes to
        // onErrorResponse.
        return if (response.code() == HttpURLConnection.HTTP_OK) {
            Observable.just(response)
        } else {
            onErrorResponse(response, context)
        }
    }

}
