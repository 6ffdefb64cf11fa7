/*
 * Lists package types as rows, each labelled in the device language, and a tap opens the host
 * activity's add-package dialog. The adapter holds the activity and the order and passes both into
 * every bind, so both should be set before rows bind.
 */
package com.torvibex.dsc.mytrack.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.torvibex.dsc.mytrack.activities.ReturnablePackagesActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.getLanguageCode
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.PackageType
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R

class ReturnablePackagesAdapter : ItemViewDelegate {
    private var activity: ReturnablePackagesActivity? = null
    var order: DeliveryOrder? = null

    override fun createHolder(parent: ViewGroup) = ReturnablePackageViewHolder(parent)

    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) =
        (holder as ReturnablePackageViewHolder).bind(item as PackageType, activity, order)

    /**
     * With a null activity the ?. call skips the dialog, so taps do nothing.
     */
    public fun setActivity(activity: ReturnablePackagesActivity?) {
        this.activity = activity
    }

    class ReturnablePackageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.inflate(R.layout.all_returnable_packages_item)
    ) {
        fun bind(item: PackageType, activity: ReturnablePackagesActivity?, order: DeliveryOrder?) {
            val context = itemView.context
            applyFontsToView(itemView.context, itemView as ViewGroup)
            val language = getLanguageCode(context)
            // Any exception from the lookup or asString, such as a missing language key, falls
            // back to the "CZ" name; if that also fails, the exception escapes bind.
            try {
                itemView.findViewById<TextView>(R.id.mPackageType).text = item.packageTypeNameByLanguage[language].asString
            }catch (e: Exception){
                itemView.findViewById<TextView>(R.id.mPackageType).text = item.packageTypeNameByLanguage["CZ"].asString
            }
            itemView.setOnClickListener {
                // Uses the activity and order passed to this bind, not the adapter's current
                // values.
                activity?.showAddPackageDialog(item, order)
            }
        }
    }
}
