package com.torvibex.dsc.mytrack.model

/**
 * Last known position, stored as JSON by AppPreferences; (-1.0, -1.0) means none was saved.
 */
class GeoPoint(val lat: Double, val lon: Double)
