/*
 * Gson-mapped package type whose client and name-by-language fields stay as raw Gson JSON trees
 * rather than typed objects.
 */
package com.torvibex.dsc.mytrack.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PackageType  (
     @Expose
     @SerializedName("id")
    var id: String,
    @Expose
    @SerializedName("domain")
    var domain: String,
    @Expose
    @SerializedName("client")
    var client: com.google.gson.JsonElement,
    @Expose
    @SerializedName("packageTypeId")
    var packageTypeId: String,
    @Expose
    @SerializedName("packageTypeNameByLanguage")
    var packageTypeNameByLanguage: com.google.gson.JsonObject
) : BaseItem()  {
    /**
     * Fixed at 0, so the inherited type field is ignored.
     */
    override fun getViewType(): Int {
        return 0
    }
}
