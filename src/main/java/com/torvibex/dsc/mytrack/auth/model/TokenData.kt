/*
 * Maps a token answer through Gson's serialized names: the access and refresh tokens, the token
 * type, and expires_in as a Long.
 */
package com.torvibex.dsc.mytrack.auth.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TokenData(
        @SerializedName("access_token")
        @Expose
        var accessToken: String,

        @SerializedName("token_type")
        @Expose
        var tokenType: String,

        @SerializedName("expires_in")
        @Expose
        var expiresIn: Long,

        @SerializedName("refresh_token")
        @Expose
        var refreshToken: String
)
