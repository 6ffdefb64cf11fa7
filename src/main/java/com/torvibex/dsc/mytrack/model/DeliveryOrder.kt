/*
 * Models one delivery or pickup order that Gson fills from JSON. Some properties map to JSON keys
 * that differ from their Kotlin names. The class extends BaseItem and reports its own label as its
 * view type, so whatever code sets label decides how the item is shown. The unannotated fields at
 * the end hold state on the device beside the server data.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeliveryOrder : BaseItem() {

    /**
     * Returns label unchanged, so the view type is 0 until some code assigns label.
     */
    override fun getViewType(): Int {
        return label
    }

    @Expose
    @SerializedName("weight")
    var weight: Double = 0.0

    @Expose
    @SerializedName("cashOnDeliveryCurrency")
    var cashOnDeliveryCurrency: String? = null

    /**
     * Nullable, unlike weight and volume, so a missing amount stays null and is kept apart from an
     * amount of 0.0.
     */
    @Expose
    @SerializedName("cashOnDeliveryAmount")
    var cashOnDeliveryAmount: Double? = null

    @Expose
    @SerializedName("volume")
    var volume: Double = 0.0

    @Expose
    @SerializedName("city")
    var city: String = ""

    @Expose
    @SerializedName("clientId")
    var clientId: String = ""

    @Expose
    @SerializedName("clientName")
    var clientName: String = ""

    @Expose
    @SerializedName("comment")
    var comment: String = ""

    @Expose
    @SerializedName("contactPerson")
    var contactPerson: String = ""

    @Expose
    @SerializedName("contactPhone")
    var contactPhone: String = ""

    @Expose
    @SerializedName("country")
    var country: String = ""

    /**
     * Starts as an empty list, so it is never null unless the JSON sets it to null.
     */
    @Expose
    @SerializedName("deliveryNotes")
    var deliveryNotes: ArrayList<String> = ArrayList()

    @Expose
    @SerializedName("from")
    var from: String = ""

    @Expose
    @SerializedName("id")
    var id: String = ""

    @Expose
    @SerializedName("basicId")
    var basicId: String = ""

    @Expose
    @SerializedName("orderType")
    var orderType: String = ""

    @Expose
    @SerializedName("postalCode")
    var postalCode: String = ""

    @Expose
    @SerializedName("reference")
    var reference: String = ""


    @Expose
    @SerializedName("street")
    var street: String = ""

    @Expose
    @SerializedName("to")
    var to: String = ""
    @Expose
    @SerializedName("fromItem")
    var fromItem: String = ""

    @Expose
    @SerializedName("customerName")
    var customerName: String = ""

    @Expose
    @SerializedName("customerId")
    var customerId: String = ""

    @Expose
    @SerializedName("toItem")
    var toItem: String = ""

    /**
     * Reads the JSON key customerReference. The "--" default stays visible when the key is absent.
     */
    @Expose
    @SerializedName("customerReference")
    var orderReference: String = "--"

    /**
     * Reads the JSON key customerCode and uses the same "--" placeholder as orderReference.
     */
    @Expose
    @SerializedName("customerCode")
    var orderCode: String = "--"

    @Expose
    @SerializedName("orderReferencePickup")
    var orderReferencePickup: String = "--"

    @Expose
    @SerializedName("orderReferenceDelivery")
    var orderReferenceDelivery: String = "--"

    @Expose
    @SerializedName("orderStatus")
    var orderStatus: String? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("signature")
    var signature: Boolean = false

    @Expose
    @SerializedName("picture")
    var picture: Boolean = false

    @Expose
    @SerializedName("scan")
    var scan: Boolean = false


    /**
     * Starts as an empty list of PackageDefinition entries, filled from the masterPackages array.
     */
    @Expose
    @SerializedName("masterPackages")
    var masterPackages: ArrayList<PackageDefinition> = ArrayList()


    var label: Int = 0
    var mScanCode: String? = ""
    var bullChecked: Boolean = false
    var stateChangeMessage: String =""
    /**
     * Only this field and addressChangeMessage start with fixed text. The other change messages
     * start empty.
     */
    var timeWindowChangeMessage: String = "Cas se zmenil"
    var volumeChangeMessage: String =""
    var weightChangeMessage: String =""
    var coliChangeMessage: String =""
    var deliveryPickChangeMessage: String =""
    var referenceCodeChangeMessage: String =""
    var deliveryNoteChangeMessage: String =""
    var customerChangeMessage: String =""
    var contactPersonChangeMessage: String =""
    var addressChangeMessage: String = "Adresa se zmenila"
}
