/*
 * Records a count of returnable packages of one type at a stop. setReturnablePackage stamps the
 * scan with a device time and a time from the stored server time. It wraps everything in a
 * PackageScan linked to the stop's returnablePackages path and posts it as a JsonObject through
 * UpdateApi.returnablePackage, using the stored access token as a Bearer header. Only an HTTP 201
 * response is emitted, and every other status goes to checkTokenExpired from AuthRetryRequest. All
 * arguments except context are stored in fields so scheduleJob can rebuild the request as an
 * UpdateReturnPackageJob.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.UpdateApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.formatIsoDateTime
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.UpdateReturnPackageJob
import com.torvibex.dsc.mytrack.model.PackageScan
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import rx.Observable
import java.util.Calendar
import java.net.HttpURLConnection

/**
 * Request for sending a returnable package record.
 */
class ReturnablePackageRequest : AuthRetryRequest<Void>() {
    /**
     * setReturnablePackage fills these fields and only scheduleJob reads them. Before that call, a
     * job would get an empty uuid, a count of 0 and nulls.
     */
    private var uuid: String = ""
    private var packageCountActual: Int? = 0
    private var latitude: Double? = null
    private var longitude: Double? = null
    private var stopId: String? = null
    private var clientId: String? = null
    private var customerId: String? = null
    private var packageTypeId: String? = null

    fun setReturnablePackage(
            context: Context,
            stopId: String?,
            clientId: String?,
            customerId: String?,
            packageTypeId: String?,
            packageCountActual: Int?,
            uuid: String,
            latitude: Double?,
            longitude: Double?
    ): Observable<Response<Void>> {

        this.stopId = stopId
        this.clientId = clientId;
        this.customerId = customerId;
        this.packageTypeId = packageTypeId;
        this.packageCountActual = packageCountActual;
        this.latitude = latitude;
        this.longitude = longitude;
        this.uuid = uuid


        val serverBaseUrl = RestClientFactory.baseUrl
       // There are two timestamps, both ISO date-time text: timestampDevice from the device clock
       // and timestampNetwork from the stored serverTime. PackageScan takes timestampNetwork first.
       var now = Calendar.getInstance()
       var timestampDevice= formatIsoDateTime(now.timeInMillis);
       // Both timestamps are made here rather than passed in, and neither is stored in a field, so
       // scheduleJob does not pass them to UpdateReturnPackageJob.
       var timestampNetwork= formatIsoDateTime(AppPreferences.getInstance(context).serverTime);

        // With a null stopId the stop link ends in "returnablePackages/null", since Kotlin string
        // concatenation writes null as that text.
        val packageScan = PackageScan(
            serverBaseUrl + "returnablePackages/" + stopId,
            clientId,
            customerId,
            packageTypeId,
            timestampNetwork,
            timestampDevice,
            latitude,
            longitude,
            packageCountActual
        )

        val gsonObj = Gson()
        val json: String = gsonObj.toJson(packageScan)
        val retrofit = RestClientFactory.getRestAdapter(context)
        val updateService = retrofit.create(UpdateApi::class.java)
        val jsonObj = Gson().fromJson(json, JsonObject::class.java)


        val token = AppPreferences.getInstance(context).accessToken
        // Unlike the other requests here, the response is not logged before it is routed.
        return updateService.returnablePackage("Bearer $token", jsonObj, this.uuid).flatMap { result ->
            if (result.isSuccessful) {
                processResponse(result, context)
            } else {
                checkTokenExpired(result, context)
            }
        }
    }




    private fun processResponse(result: Response<Void>, context: Context): Observable<Response<Void>> {
        if (result.code() == HttpURLConnection.HTTP_CREATED) {
            return Observable.just(result)
        }

        return checkTokenExpired(result, context)
    }

    /**
     * Passes the saved fields in the same order as setReturnablePackage's parameters after
     * context.
     */
    override fun scheduleJob(context: Context) {
        val job = UpdateReturnPackageJob(stopId, clientId, customerId, packageTypeId, packageCountActual, uuid, latitude, longitude)
        val jobManager = JobManagerProvider.getJobManager(context)
        jobManager.addJobInBackground(job)

    }
}
