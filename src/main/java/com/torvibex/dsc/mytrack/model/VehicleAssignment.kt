/*
 * Ties a truck plate and a trailer plate to a carrier over a validity window. Every field is a
 * string under the same-named JSON key and defaults to empty.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * validFrom and validTo are unparsed strings, and nothing here checks that they form a valid
 * range.
 */
class VehicleAssignment(

    @Expose @SerializedName("basicId") var basicId: String = "",
    @Expose @SerializedName("carrierId") var carrierId: String = "",
    @Expose @SerializedName("validFrom") var validFrom: String = "",
    @Expose @SerializedName("validTo") var validTo: String = "",
    @Expose @SerializedName("trailerLicencePlate") var trailerLicencePlate: String = "",
    @Expose @SerializedName("truckLicencePlate") var truckLicencePlate: String = "",
    @Expose @SerializedName("domain") var domain: String = "",
    @Expose @SerializedName("id") var id: String = ""

)
