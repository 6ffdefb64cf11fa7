/*
 * Stop status report in which timestamps, coordinates and departure details may be null, while
 * stop, status record and delivery notes are required.
 */
package com.torvibex.dsc.mytrack.model

class StopUpdate (
		var timestampDevice: String?,
		var timestampNetwork: String?,
		var latitude: Double?,
		var longitude: Double?,
		var stop: String,
		var stopStatusMasterDataRecord: String,
        var expectedDepartureTime: String?,
        var departureDelayedComment: String?,
        var deliveryNotes: String
)
