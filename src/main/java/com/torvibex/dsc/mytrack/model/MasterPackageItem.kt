/*
 * Package entry holding a count, delivery note and name, each under the same-named JSON key and
 * defaulting to zero or empty.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MasterPackageItem(
        @Expose @SerializedName("count") var count: Int = 0,
        @Expose @SerializedName("deliveryNote") var deliveryNote: String = "",
        @Expose @SerializedName("name") var name: String = ""
)
