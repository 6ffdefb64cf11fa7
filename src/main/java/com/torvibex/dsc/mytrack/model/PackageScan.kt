/*
 * Carries one package scan's identifiers, network and device timestamps, coordinates and count;
 * every field may be null.
 */
package com.torvibex.dsc.mytrack.model

class PackageScan(
    var stop: String?, 
    var clientId: String?,
    var customerId: String?,
    var packageTypeId: String? ,
    var timestampNetwork: String? ,
    var timestampDevice :String?,
    var latitude: Double? ,
    var longitude :Double?,
    var packageCountActual : Int?
)
