/*
 * Describes a package entry whose fields are mapped from JSON by Gson SerializedName keys. The
 * JSON key masterItemPackages fills masterPackageItem.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class PackageDefinition(
    @SerializedName("count")
    @Expose
    var count: Int,
    @SerializedName("deliveryNote")
    @Expose
    var deliveryNote: String = "",
    @SerializedName("name")
    @Expose
    var name: String = "",
    @SerializedName("stackability")
    @Expose
    var stackability: Int = 0,
    @SerializedName("masterItemPackages")
    @Expose
    var masterPackageItem: ArrayList<MasterPackageItem> = arrayListOf()
) : BaseItem() {
    /**
     * Always reports view type 0, while RouteStop takes its type from its active field.
     */
    override fun getViewType() = 0
}
