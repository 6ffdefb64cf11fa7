/*
 * Gson-mapped shipment holding its stops, vehicle and status record, shown as a list item whose
 * view type comes from label.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * The JSON key internalId fills basicId. shipmentStatusMasterData and vehicle have no defaults, so
 * each constructor call must pass them. label carries no Gson annotations. stops defaults to a new
 * empty list for each instance.
 */
class Shipment(
    @Expose
    @SerializedName("carrierId")
    var carrierId: String = "",
    @Expose
    @SerializedName("distance")
    var distance: Long = 0,
    @Expose
    @SerializedName("domain")
    var domain: String = "",
    @Expose
    @SerializedName("driverId")
    var driverId: String = "",
    @Expose
    @SerializedName("id")
    var id: String = "",
    @Expose
    @SerializedName("internalId")
    var basicId: String = "",
    @Expose
    @SerializedName("name")
    var name: String = "",
    @Expose
    @SerializedName("notificationMessage")
    var notificationMessage: String = "",
    @Expose
    @SerializedName("shipmentStatusMasterDataRecord")
    var shipmentStatusMasterData: ShipmentStatusInfo,
    @Expose
    @SerializedName("vehicleId")
    var vehicleId: String = "",
    @Expose
    @SerializedName("date")
    var date: String = "",
    @Expose
    @SerializedName("stops")
    var stops: ArrayList<RouteStop> = ArrayList(),
    @Expose
    @SerializedName("vehicle")
    var vehicle: VehicleAssignment,
    @Expose
    @SerializedName("stopSkip")
    var stopSkip: Boolean? = false,
    @Expose
    @SerializedName("delNoteMandatory")
    var delNoteMandatory: Boolean = false,
    var label: Int = 0
) : BaseItem() {

    /**
     * Uses label instead of the inherited type field, so label = 2 yields view type 2.
     */
    override fun getViewType(): Int {
        return label
    }

}
