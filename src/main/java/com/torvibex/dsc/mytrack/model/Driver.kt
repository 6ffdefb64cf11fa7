/*
 * Driver record whose name and carrier fields carry JSON key names, while label has no JSON name
 * and sets the list view type.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * carrier is the only parameter without a default, so every constructor call must supply it.
 */
class Driver(
        @Expose @SerializedName("firstname") var firstName: String = "",
        @Expose @SerializedName("surname") var surname: String = "",
        @Expose @SerializedName("carrier") var carrier: NamedValue,
        var label: Int = 0
) : BaseItem() {

    // The label doubles as the view type
    override fun getViewType() = label

}
