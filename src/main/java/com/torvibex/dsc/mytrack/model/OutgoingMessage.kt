package com.torvibex.dsc.mytrack.model

// Message sent from the mobile to the platform.
class OutgoingMessage(
        var timestampDevice: String,
        var timestampNetwork: String,
        var body: String,
        var attachment: String? = null,
        var order: String? = null,
        var stop: String? = null,
        var shipment: String? = null,
        var direction: String = "MOBILE_TO_BACKEND"
) : BaseItem() { override fun getViewType() = 0 }
