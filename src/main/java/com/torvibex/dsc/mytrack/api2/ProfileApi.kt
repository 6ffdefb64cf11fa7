/*
 * Declares the single GET of the logged-in driver's profile, returned as raw JSON inside the
 * Response together with its status code.
 */
package com.torvibex.dsc.mytrack.api2

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import rx.Observable

interface ProfileApi {
    /** The logged-in driver: firstname, surname, carrier{name}. */
    @GET("me")
    fun getProfile(@Header("Authorization") auth: String): Observable<Response<JsonObject>>
}
