/*
 * Holds a driver's basic record, its validity period, name, domain and id, as Gson fields tied to
 * the same JSON keys.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and keys absent from the
 * JSON stay empty strings.
 */
class DriverDetails(
    @Expose
    @SerializedName("basicId")
    var basicId: String = "",
    @Expose
    @SerializedName("validFrom")
    var validFrom: String = "",
    @Expose
    @SerializedName("validTo")
    var validTo: String = "",
    @Expose
    @SerializedName("firstname")
    var firstname: String = "",
    @Expose
    @SerializedName("surname")
    var surname: String = "",
    @Expose
    @SerializedName("domain")
    var domain: String = "",
    @Expose
    @SerializedName("id")
    var id: String = ""
)
