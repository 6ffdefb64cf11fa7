/*
 * Reads RestClientFactory.baseUrl on every access instead of keeping a copy.
 */
package com.torvibex.dsc.mytrack.network

import com.torvibex.dsc.mytrack.api2.RestClientFactory

/** Alias of RestClientFactory.baseUrl (R.string.server_url, ends with "/"). */
object ApiConfig {
    val baseUrl: String
        get() = RestClientFactory.baseUrl
}
