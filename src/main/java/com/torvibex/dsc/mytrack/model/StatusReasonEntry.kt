/*
 * Describes one status reason that Gson reads from JSON. It ties a reason code to a domain, an
 * order type and an order status.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * client and reasonCodeTextByLanguage stay as raw Gson JSON trees, so callers must read their
 * contents themselves. id, client and reasonCodeTextByLanguage have no defaults and must always be
 * passed.
 */
class StatusReasonEntry(
    @Expose
    @SerializedName("id")
    var id: String,
    @Expose
    @SerializedName("domain")
    var domain: String? = "",
    @Expose
    @SerializedName("reasonCodeId")
    var reasonCodeId: String = "",
    @Expose
    @SerializedName("orderType")
    var orderType: String = "",

    @Expose
    @SerializedName("orderStatus")
    var orderStatus: String = "",

    @Expose
    @SerializedName("client")
    var client: com.google.gson.JsonElement,

    @Expose
    @SerializedName("reasonCodeTextByLanguage")
    var reasonCodeTextByLanguage: com.google.gson.JsonObject
)
