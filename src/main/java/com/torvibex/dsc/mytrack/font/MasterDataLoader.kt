/*
 * Turns master data answers from the server into typed lists kept in AppPreferences. Each public
 * method pairs one key under "_embedded" with one model type and one AppPreferences setter. The
 * shared records helper finds the array, logs its size, and uses Gson to parse it into that type.
 * The calls share no state and can run in any order.
 */
package com.torvibex.dsc.mytrack.font

import android.content.Context
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.model.PackageType
import com.torvibex.dsc.mytrack.model.Reference
import com.torvibex.dsc.mytrack.model.ShipmentStatusInfo
import com.torvibex.dsc.mytrack.model.StatusReasonEntry
import com.torvibex.dsc.mytrack.model.StopStatusMasterData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import retrofit2.Response

/**
 * Stores a master data answer ({"_embedded": {"<key>": [...]}}) in AppPreferences. An answer without
 * a body or without the list leaves the stored list unchanged.
 */
class MasterDataLoader(private val context: Context) {

    fun load(response: Response<JsonObject>) {
        records<Reference>(response, "defaultMasterDataRecords")?.let {
            AppPreferences.getInstance(context).setDefaultMasterData(it)
        }
    }

    fun storeOrderReasonCodes(response: Response<JsonObject>) {
        records<StatusReasonEntry>(response, "orderReasonCodeMasterDataRecords")?.let {
            AppPreferences.getInstance(context).setOrderReasonCodes(it)
        }
    }

    fun storeReturnablePackageTypes(response: Response<JsonObject>) {
        records<PackageType>(response, "returnablePackageTypeMasterDataRecords")?.let {
            AppPreferences.getInstance(context).setReturnablePackageTypes(it)
        }
    }

    fun storeShipmentStatuses(response: Response<JsonObject>) {
        records<ShipmentStatusInfo>(response, "shipmentStatusMasterDataRecords")?.let {
            AppPreferences.getInstance(context).setShipmentStatusMasterData(it)
        }
    }

    fun storeStopStatuses(response: Response<JsonObject>) {
        records<StopStatusMasterData>(response, "stopStatusMasterDataRecords")?.let {
            AppPreferences.getInstance(context).setStopStatusMasterData(it)
        }
    }

    /**
     * Inline and reified so that the TypeToken holds the real element type, and Gson builds
     * Reference, PackageType and so on rather than generic maps.
     */
    private inline fun <reified T> records(response: Response<JsonObject>, key: String): ArrayList<T>? {
        // The safe calls give null when the body, "_embedded" or the key is missing.
        val list = response.body()?.getAsJsonObject("_embedded")?.getAsJsonArray(key)
        // When the list is missing, the size logs as "null", e.g. "stopStatusMasterDataRecords
        // null".
        writeLog("MasterDataLoader", "$key ${list?.size()}")
        // Null makes the caller's let skip the setter. An empty array still returns an empty list,
        // which overwrites the stored one.
        if (list == null) return null
        return Gson().fromJson(list, object : TypeToken<ArrayList<T>>() {}.type)
    }
}
