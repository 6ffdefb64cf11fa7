/*
 * Holds a stop's status record from JSON. domain and stopStatus may be null. statusNameByLanguage
 * stays a raw Gson JsonObject, so callers read names by key.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StopStatusMasterData(
    @SerializedName("id")
    @Expose
    var id: String,
    @SerializedName("domain")
    @Expose
    var domain: String? = "",
    @SerializedName("stopStatus")
    @Expose
    var stopStatus: String? = "",
    @SerializedName("statusNameByLanguage")
    @Expose
    var statusNameByLanguage: com.google.gson.JsonObject
)
