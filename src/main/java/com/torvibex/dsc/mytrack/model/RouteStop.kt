/*
 * Models one stop on a route: address, coordinates, planned times, orders and returnable packages,
 * all mapped from JSON by Gson SerializedName keys. Its current status comes as a nested
 * StopStatusMasterData record. The one unannotated field, active, decides the view type the stop
 * reports as a BaseItem.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Planned times arrive as strings, but maxDeparture is a nullable Int, so callers must handle null
 * there. The orders, returnablePackages and returnablePackageUpdates lists default to empty lists
 * rather than null.
 */
class RouteStop(
    @SerializedName("city")
    @Expose
    var city: String = "",
    @SerializedName("companyId")
    @Expose
    var companyId: String = "",
    @SerializedName("companyName")
    @Expose
    var companyName: String = "",
    @SerializedName("country")
    @Expose
    var country: String = "",
    @SerializedName("heartbeatInterval")
    @Expose
    var heartbeatInterval: Int,
    @SerializedName("id")
    @Expose
    var id: String = "",
    @SerializedName("latitude")
    @Expose
    var latitude: Double = 0.0,
    @SerializedName("longitude")
    @Expose
    var longitude: Double = 0.0,
    @SerializedName("maxDeparture")
    @Expose
    var maxDeparture: Int? = null,
    @SerializedName("movement")
    @Expose
    var movement: Boolean = false,
    @SerializedName("name")
    @Expose
    var name: String = "",
    @SerializedName("notificationRadius")
    @Expose
    var notificationRadius: Int,
    @SerializedName("plannedArrival")
    @Expose
    var plannedArrival: String = "",
    @SerializedName("plannedDeparture")
    @Expose
    var plannedDeparture: String = "",
    @SerializedName("postalCode")
    @Expose
    var postalCode: String = "",
    @SerializedName("sequence")
    @Expose
    var sequence: Int,
    @SerializedName("street")
    @Expose
    var street: String = "",
    @SerializedName("maxDepartureItem")
    @Expose
    var maxDepartureItem: String = "",
    @SerializedName("plannedArrivalItem")
    @Expose
    var plannedArrivalItem: String = "",
    @SerializedName("plannedDepartureItem")
    @Expose
    var plannedDepartureItem: String = "",
    @SerializedName("orders")
    @Expose
    var orders: ArrayList<DeliveryOrder> = arrayListOf(),
    @SerializedName("stopStatusMasterDataRecord")
    @Expose
    var stopStatusMasterDataRecord: StopStatusMasterData,
    @SerializedName("returnablePackages")
    @Expose
    var returnablePackages: ArrayList<PackageRecord> = arrayListOf(),
    @SerializedName("returnablePackageUpdates")
    @Expose
    var returnablePackageUpdates: ArrayList<PackageRecord> = arrayListOf(),
    var active: Int = 0
) : BaseItem() {
    // Returns active as it is, so the view type changes whenever active is reassigned. With the
    // default 0, it equals PackageDefinition's view type.
    override fun getViewType() = active
}
