/*
 * Maps the JSON key name onto a mutable name property through Gson.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NamedValue {
    @SerializedName("name")
    @Expose
    var name = ""
}
