/*
 * Holds one delivery checklist that Gson maps to and from JSON. Each constructor property is one
 * JSON key of the same name: a few Boolean check flags, the scanned code and free-text comments.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The four Boolean flags have no defaults, so Kotlin callers must pass each of them. id,
 * mScannedCode and mComments default to empty strings, and only mScannedCode may also hold null.
 */
class DeliveryChecklist (@Expose
                            @SerializedName("id")
                            var id: String= "",
                            @Expose
                            @SerializedName("mCashCheckbox")
                            var mCashCheckbox: Boolean,
                            @Expose
                            @SerializedName("mDeliveryCheckbox")
                            var mDeliveryCheckbox: Boolean,
                            @Expose
                            @SerializedName("mSignature")
                            var mSignature: Boolean,
                            @Expose
                            @SerializedName("mScanBarCode")
                            var mScanBarCode: Boolean,
                            @Expose
                            @SerializedName("mScannedCode")
                            var mScannedCode: String? = "",
                            @Expose
                            @SerializedName("mComments")
                            var mComments:String =""
)
