/*
 * Carries the same four token fields as TokenData under the same JSON names, so either class can
 * read one token answer.
 */
package com.torvibex.dsc.mytrack.auth.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TokenResponse(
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
