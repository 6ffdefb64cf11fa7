package com.torvibex.dsc.mytrack.model

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * @param status shipment status identifier
 * @param statusNameByLanguage names of the status by language
 */
class ShipmentStatusInfo (
    @Expose
    @SerializedName("id")
    var id: String,
    @Expose
    @SerializedName("domain")
    var domain: String? = "",
    @Expose
    @SerializedName("shipmentStatus")
    var status: String = "",
    @Expose
    @SerializedName("statusNameByLanguage")
    var statusNameByLanguage: JsonObject
)
