/*
 * Gson-mapped record of one planned package entry at a stop, shown as a list item with a fixed
 * view type.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so an instance can be built with no arguments; nullable counts
 * that are left null stay distinct from zero.
 */
class PackageRecord(
    @Expose
    @SerializedName("clientId")
    var clientId: String = "",
    @Expose
    @SerializedName("clientName")
    var clientName: String = "",
    @Expose
    @SerializedName("customerId")
    var customerId: String = "",
    @Expose
    @SerializedName("packageCountPlanned")
    var packageCountPlanned: Int = 0,
    @Expose
    @SerializedName("packageName")
    var packageName: String = "",
    @Expose
    @SerializedName("packageTypeId")
    var packageTypeId: String = "",
    @Expose
    @SerializedName("stopCompanyId")
    var stopCompanyId: String = "",
    @Expose
    @SerializedName("packageCountActual")
    var packageCountActual: Int? = null,
    @Expose
    @SerializedName("totalDebt")
    var totalDebt: Int? = null,
    @Expose
    @SerializedName("stopId")
    var stopId: String? = "",
    @Expose
    @SerializedName("shipmentId")
    var shipmentId: String = "",
    @Expose
    @SerializedName("timestampNetwork")
    var timestampNetwork: String = ""
) : BaseItem() {

    /**
     * Returns 0 regardless of the inherited type field, so setting type changes nothing here.
     */
    override fun getViewType(): Int {
        return 0
    }
}
