/*
 * Builds the Retrofit instance for the data API and keeps one cached copy keyed by its base URL.
 * serverUrl normalises the setting. getRestAdapter returns the cached instance while that URL
 * still matches; otherwise it builds a client with 30 s connect and read timeouts, Gson conversion
 * and RxJava 1 call adapters.
 */
package com.torvibex.dsc.mytrack.api2

import android.content.Context
import com.torvibex.dsc.mytrack.App
import com.torvibex.dsc.mytruck.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit for the data API. The server address is the one setting R.string.server_url
 * (ends with "/"); it also prefixes the links the app sends.
 */
object RestClientFactory {

    /**
     * Volatile, so a thread reading it sees the instance most recently stored by another thread.
     */
    @Volatile
    private var cached: Retrofit? = null

    /** Needs the App to be created (App.getAppContext()). */
    val baseUrl: String
        get() = serverUrl(App.getAppContext())

    @JvmStatic
    fun serverUrl(context: Context): String {
        val url = context.getString(R.string.server_url).trim()
        // Retrofit needs a base URL that ends in "/" so that relative paths such as "messages"
        // resolve beneath it. Example: ".../api" becomes ".../api/".
        return if (url.endsWith("/")) url else "$url/"
    }

    @JvmStatic
    fun getRestAdapter(context: Context): Retrofit {
        val url = serverUrl(context)
        // The comparison uses the normalised string, so a setting with or without the trailing
        // slash reuses the same instance. A changed setting gets a new one.
        cached?.let { if (it.baseUrl().toString() == url) return it }
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // Synchronous RxJava 1 adapter: the jobs rely on the call finishing inside onRun.
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        cached = retrofit
        return retrofit
    }
}
