/*
 * Holds one reference as Gson-mapped id, domain, type and integer value.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Reference(
    @Expose
    @SerializedName("id")
    var id: String,
    @Expose
    @SerializedName("domain")
    var domain: String,
    @Expose
    @SerializedName("type")
    var type: String,
    @Expose
    @SerializedName("value")
    var value: Int
)
