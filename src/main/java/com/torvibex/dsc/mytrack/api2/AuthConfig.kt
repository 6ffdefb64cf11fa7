/*
 * Supplies the fixed OAuth client id and the Authorization header value that the password grant
 * sends.
 */
package com.torvibex.dsc.mytrack.api2

/**
 * OAuth client credential of the app: "Basic " + base64("driver-app:driver-app-secret").
 */
object AuthConfig {
    const val CLIENT_ID = "driver-app"

    @JvmStatic
    fun getClientAuthorization(): String = "Basic ZHJpdmVyLWFwcDpkcml2ZXItYXBwLXNlY3JldA=="
}
