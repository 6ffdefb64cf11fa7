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

/**
 * Request for sending a returnable package record.
 */
class ReturnablePackageRequest : AuthRetryRequest<Void>() {
    /**
     * These fields are kept so scheduleJob can rebuild the same record as an
     * UpdateReturnPackageJob.
     */
    private var uuid: String = ""
    private var quantity: Int? = 0
    private var weight: Double? = null
    private var volume: Double? = null
    private var packageId: String? = null
    private var code: String? = null
    private var reference: String? = null
    private var remark: String? = null

    fun setReturnablePackage(
            context: Context,
            id: String?,
            code: String?,
            reference: String?,
            note: String?,
            quantity: Int?,
            uuid: String,
            weight: Double?,
            volume: Double?
    ): Observable<Response<Void>> {

        this.packageId = id
        this.code = code;
        this.reference = reference;
        this.remark = note;
        this.quantity = quantity;
        this.weight = weight;
        this.volume = volume;
        this.uuid = uuid


        val serverBaseUrl = RestClientFactory.baseUrl
       // There are two timestamps, both ISO date-time text: now1 from the device clock and
       // driverDate from the stored serverTime. PackageScan takes driverDate first.
       var now = Calendar.getInstance()
       var now1= formatIsoDateTime(now.timeInMillis);
       var driverDate= formatIsoDateTime(AppPreferences.getInstance(context).serverTime);

        val deliveryRecord = PackageScan(
            serverBaseUrl + "returnablePackages/" + id,
            code,
            reference,
            remark,
            driverDate,
            now1,
            weight,
            volume,
            quantity
        )

        val gsonObj = Gson()
        val json: String = gsonObj.toJson(deliveryRecord)
        val retrofit = RestClientFactory.getRestAdapter(context)
        val updateService = retrofit.create(UpdateApi::class.java)
        // The round trip through Gson turns the scan into the JsonObject body.
        val jsonObj = Gson().fromJson(json, JsonObject::class.java)


        val token = AppPreferences.getInstance(context).accessToken
        return updateService.returnablePackage("Bearer $token", jsonObj, this.uuid).flatMap { result ->
            if (result.isSuccessful) {
                processResponse(result, context)
            } else {
                checkTokenExpired(result, context)
            }
        }
    }




    private fun processResponse(result: Response<Void>, context: Context): Observable<Response<Void>> {
        // Only 201 counts as success; other codes go to checkTokenExpired.
        if (result.code() == 201) {
            return Observable.just(result)
        }

        return checkTokenExpired(result, context)
    }

    override fun scheduleJob(context: Context) {
        // The argument order differs from setReturnablePackage: quantity comes before uuid, weight
        // and volume.
        val job = UpdateReturnPackageJob(packageId, code, reference, remark, quantity, uuid, weight, volume)
        val jobManager = JobManagerProvider.getJobManager(context)
        jobManager.addJobInBackground(job)

    }
}
