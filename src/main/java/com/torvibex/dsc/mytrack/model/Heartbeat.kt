package com.torvibex.dsc.mytrack.model

import java.io.Serializable

/**
 * @param timestampDevice  Device time
 * @param latitude Latitude in decimal degrees
 * @param longitude Longitude in decimal degrees
 */
data class Heartbeat(
    var latitude: Double?,
    var longitude: Double?,
    var timestampNetwork: String,
    var timestampDevice: String,
    var stop: String
) : Serializable
