/*
 * Message shown as a list item with view type 0, optionally tied to an order, stop or shipment.
 * Its direction defaults to mobile-to-backend, and _links and read must always be given.
 */
package com.torvibex.dsc.mytrack.model

class Message(
        var id: String,
        var timestampDevice: String,
        var timestampNetwork: String,
        var body: String,
        var user: com.google.gson.JsonElement? = null,
        var order: DeliveryOrder? = null,
        var stop: RouteStop? = null,
        var shipment: Shipment? = null,
        var direction: String = "MOBILE_TO_BACKEND",
        var _links: AttachmentWrapper,
        var read: Boolean,

        var msgUpdateJson: ChangeRecord? = null,
        var attachFilename: String? = null

) : BaseItem() { override fun getViewType() = 0 }
