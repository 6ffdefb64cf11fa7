package com.torvibex.dsc.mytrack.model

/**
 * @param timestampDevice  Device time
 * @param latitude Latitude in decimal degrees
 * @param longitude Longitude in decimal degrees
 * @param shipmentStatusMasterDataRecord Shipment status at the time
 * @param shipment Shipment the update belongs to
 */
class LocationUpdate(
    var timestampDevice: String?,
    var timestampNetwork: String?,
    var latitude: Double?,
    var longitude: Double?,
    var shipmentStatusMasterDataRecord: String,
    var shipment: String
)
