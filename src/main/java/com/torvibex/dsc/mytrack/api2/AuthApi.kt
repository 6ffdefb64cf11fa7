/*
 * Declares the form-encoded calls to the token endpoint and the PIN endpoint, which Retrofit turns
 * into requests. createAuthApi builds the instance with the base URL from getBaseUrl. login
 * returns an RxJava Observable around the full Response, so the caller sees the HTTP status.
 * refreshLogin and changePin return a Call that the caller runs itself. The grant type is a query
 * parameter in the path, and the credentials are form fields.
 */
package com.torvibex.dsc.mytrack.api2

import com.google.gson.JsonObject
import com.torvibex.dsc.mytrack.auth.model.TokenData
import com.torvibex.dsc.mytrack.auth.model.TokenResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import rx.Observable

/**
 * OAuth2 token endpoint of the backend (password grant, refresh, PIN change).
 */
interface AuthApi {

    /** Password grant; clientAuthorization is AuthConfig.getClientAuthorization(). */
    @FormUrlEncoded
    @POST("oauth/token?grant_type=password")
    fun login(
        @Header("Authorization") clientAuthorization: String,
        @Field("username") username: String,
        @Field("password") pin: String
    ): Observable<Response<TokenResponse>>

    /** refreshToken is "Bearer " + the stored refresh token. */
    @FormUrlEncoded
    @POST("oauth/token?grant_type=refresh_token")
    fun refreshLogin(
        @Header("Authorization") refreshToken: String,
        @Field("username") loginName: String
    ): Call<TokenData>

    /**
     * authorization is either "Bearer " + refresh token (drawer menu) or the plain login name
     * (forced change during login, authenticated by oldPin). The answer is 200 with
     * {"error": null|code, "error_description": text}.
     */
    @FormUrlEncoded
    @POST("oauth/pin")
    fun changePin(
        @Header("Authorization") authorization: String,
        @Field("oldPin") oldPin: String,
        @Field("newPin") newPin: String
    ): Call<JsonObject>

    /**
     * getBaseUrl reads the server setting on every call. authApi is lazy, though, so createAuthApi
     * reads it only once and the auth client keeps the URL from first use.
     */
    companion object {
        /** Same server as the data API (R.string.server_url). */
        @JvmStatic
        fun getBaseUrl(): String = RestClientFactory.baseUrl
    }
}
