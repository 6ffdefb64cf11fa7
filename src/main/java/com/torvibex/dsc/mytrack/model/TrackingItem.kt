/*
 * Gson-mapped tracking entry whose itemType holds one of the companion codes.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TrackingItem() : BaseItem() {

    @Expose
    @SerializedName("key")
    var key: String? = null

    @Expose
    @SerializedName("id")
    var id: String = "N/A"

    @Expose
    @SerializedName("name")
    var name: String = "N/A"

    /**
     * Starts as UNDEFINED (-1), so an item without an itemType is not mistaken for SHIPMENT (0).
     */
    @Expose
    @SerializedName("itemType")
    var itemType: Int = UNDEFINED

    companion object {
        @JvmStatic
        val SHIPMENT = 0

        /**
         * Readable everywhere but settable only inside this class, like STOP, UNDEFINED and ID.
         */
        @JvmStatic
        var ORDER = 1
            private set

        @JvmStatic
        var STOP = 2
            private set

        @JvmStatic
        var UNDEFINED = -1
            private set

        @JvmStatic
        var ID = "id"
            private set
    }
}
