package com.torvibex.dsc.mytrack.model

import com.google.gson.JsonArray

/**
 * Body of an order status update. Links are absolute server URLs; null fields are left out.
 */
class DeliveryRecord(
    var timestampDevice: String?,
    var timestampNetwork: String?,
    var latitude: Double?,
    var longitude: Double?,
    var order: String,
    var orderReasonCodeMasterDataRecord: String?,
    var orderStatus: String?,
    var comment: String,
    var pictures: JsonArray?,
    var signature: String?,
    var scanCode: String?,
    var signatureName: String?
)
