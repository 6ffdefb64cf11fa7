/*
 * Order status entry that keeps per-language status and reason texts as raw Gson JSON, plus an
 * optional type and departure-delay details.
 */
package com.torvibex.dsc.mytrack.model

class OrderStatusItem(var name: String,
                      var orderStatus: String,
                      var timestampDevice: String,
                      var statusNameByLanguage: com.google.gson.JsonObject,
                      var reasonCodeTextByLanguage: com.google.gson.JsonElement,
                      var typ: Int? = null,
                      var expectedDepartureTime: String? = null,
                      var departureDelayedComment: String? = null
) : BaseItem() {

    /**
     * Every status entry uses view type 0, the same value Message returns.
     */
    override fun getViewType() = 0

}
