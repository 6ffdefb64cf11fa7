/*
 * Holds a Gson-read error body: a required error code and an optional, nullable error description.
 */
package com.torvibex.dsc.mytrack.auth.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ErrorResponse(
        @SerializedName("error")
        @Expose
        var error: String,

        @SerializedName("error_description")
        @Expose
        var errorDescription: String?
        )
