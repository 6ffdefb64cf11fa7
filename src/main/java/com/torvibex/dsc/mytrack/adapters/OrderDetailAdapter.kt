/*
 * Renders one delivery or pickup order per RecyclerView row: createHolder inflates the row, and
 * bindHolder casts the holder and item and fills every field from a DeliveryOrder. Bulk selection
 * state lives in the companion object, so every adapter instance and every holder shares it.
 * setBulkFilter writes that state and bind reads it through isBulkMode and getOrderTypeFilter.
 * Because bind reads it on each call, rows already on screen show a new filter only after they are
 * bound again. Bind also writes the row's selection back into the order's bullChecked flag.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.torvibex.dsc.mytrack.activities.OrderDetailActivity
import com.torvibex.dsc.mytrack.extendedViews.FontFitTextView
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.buildReasonLink
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.TrackingStatus
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R

class OrderDetailAdapter : ItemViewDelegate {

    /**
     * Constructing any adapter resets the shared bulk state for all adapters, since both fields
     * live in the companion object.
     */
    init {
        bulkMode = false
        orderTypeFilter = "ALL"
    }

    override fun createHolder(parent: ViewGroup) = OrderDetailViewHolder(parent)

    /**
     * Both casts throw ClassCastException if this delegate gets another holder or item type, so
     * the caller must route only DeliveryOrder items here.
     */
    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) =
        (holder as OrderDetailViewHolder).bind(item as DeliveryOrder)

    /**
     * Reads the same companion field as isBulkMode, so it reflects the last setBulkFilter call
     * made on any instance.
     */
    fun isBulkActive(): Boolean {
        return bulkMode
    }

    /**
     * Only stores the values; rows must be bound again for their checkboxes to change. bind
     * matches orderType against "PICKUP", "DELIVERY" and "ALL", and any other value leaves every
     * shown checkbox unchecked.
     */
    fun setBulkFilter(bulk: Boolean, orderType: String) {
        bulkMode = bulk
        orderTypeFilter = orderType
    }

    class OrderDetailViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.inflate(R.layout.order_detail_item)
    ) {
        /**
         * Every view is set on each call because holders are recycled and would otherwise keep the
         * previous order's values.
         */
        fun bind(order: DeliveryOrder) {
            // Cleared first so an order whose row is not selectable never stays marked from an
            // earlier bind.
            order.bullChecked = false
            applyFontsToView(itemView.context, itemView as ViewGroup)
            // Only orders with no tracking status yet can be picked in bulk; all others hide the
            // checkbox.
            if (isBulkMode() && order.orderStatus == TrackingStatus.NO_STATUS.name) {
                itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).visibility = View.VISIBLE
                itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).isChecked = false
                // Preselection: with filter "PICKUP" a pickup order is checked and a delivery
                // order stays unchecked; "ALL" checks every eligible order.
                when (getOrderTypeFilter()) {
                    "PICKUP" -> if (order.orderType == "PICKUP") itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).isChecked = true
                    "DELIVERY" -> if (order.orderType == "DELIVERY") itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).isChecked = true
                    "ALL" -> itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).isChecked = true
                }
                // Copies the preselection into the model, so the selection can be read without the
                // checkbox.
                order.bullChecked = itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).isChecked
            } else {
                itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).visibility = View.GONE
            }
            // The listener is replaced on every bind, so a tap updates only the order this row
            // currently shows.
            itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).setOnClickListener {
                order.bullChecked = itemView.findViewById<CheckBox>(R.id.mOrderCheckBulk).isChecked
            }
            itemView.findViewById<View>(R.id.mDesc).requestLayout()
            // Sums the count of each master package, and a null list gives 0; counts 2 and 3 show
            // as "5 / volume / weight".
            var packageCount = 0
            (order.masterPackages ?: emptyList()).forEach { mp ->
                packageCount += mp.count
            }
            itemView.findViewById<TextView>(R.id.mDesc).text = packageCount.toString() + " / " + order.volume + " / " + order.weight
            itemView.findViewById<TextView>(R.id.mOrderIdTV).text = order.name
            itemView.findViewById<TextView>(R.id.mOrderStateTV).text = order.orderType
            // Any orderType other than "PICKUP" is labelled as a delivery, and that label replaces
            // the raw text set just above.
            if (order.orderType == "PICKUP") {
                itemView.findViewById<TextView>(R.id.mOrderStateTV).setTextColor(ContextCompat.getColor(itemView.context, R.color.pickup_color_txt))
                itemView.findViewById<TextView>(R.id.mOrderStateTV).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.pickup_color_bck))
                itemView.findViewById<TextView>(R.id.mOrderStateTV).text = itemView.context.getString(R.string.pickup)
            } else {
                // A recycled pickup row gets back the layout's colors, which the order id keeps.
                itemView.findViewById<TextView>(R.id.mOrderStateTV).setTextColor(itemView.findViewById<TextView>(R.id.mOrderIdTV).textColors)
                itemView.findViewById<TextView>(R.id.mOrderStateTV).background = null
                itemView.findViewById<TextView>(R.id.mOrderStateTV).text = itemView.context.getString(R.string.delivery)
            }
            // The default is set first, so a blank contact person shows "N/A"; a name gets a
            // trailing comma because the phone number follows it.
            itemView.findViewById<TextView>(R.id.mContactName).text = "N/A"
            if (order.contactPerson.isNotEmpty()) {
                itemView.findViewById<TextView>(R.id.mContactName).text = order.contactPerson + ", "
            }
            // OR-ing keeps the existing paint flags, and setting the underline flag again on a
            // recycled view changes nothing.
            itemView.findViewById<TextView>(R.id.mContactPhone).paintFlags =
                itemView.findViewById<TextView>(R.id.mContactPhone).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            itemView.findViewById<TextView>(R.id.mContactPhone).text = order.contactPhone
            itemView.findViewById<TextView>(R.id.mContactPhone).setOnClickListener {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", order.contactPhone, null))
                itemView.context.startActivity(intent)
            }
            itemView.findViewById<TextView>(R.id.mAddress).text =
                order.street + ", " + order.postalCode + " - " + order.city + " " + order.country
            itemView.findViewById<TextView>(R.id.mNotes).text = if (!order.deliveryNotes.isEmpty()) order.deliveryNotes[0] else ""
            // Three cases: with both notes and packages the text becomes the first note plus "and
            // more", turned into a link by buildReasonLink; with no notes it is "N/A"; with notes
            // but no packages it is only the first note.
            if ((order.deliveryNotes.size > 0) && (order.masterPackages.size > 0)) {
                itemView.findViewById<TextView>(R.id.mNotes).text = itemView.findViewById<TextView>(R.id.mNotes).text.toString() +
                        " " + itemView.context.getString(R.string.and) + " " + itemView.context.getString(R.string.more)
                // LinkMovementMethod is needed so the clickable span built by buildReasonLink
                // responds to taps.
                itemView.findViewById<TextView>(R.id.mNotes).movementMethod = LinkMovementMethod.getInstance()
                itemView.findViewById<TextView>(R.id.mNotes).setText(buildReasonLink(itemView.context, order, itemView.findViewById<TextView>(R.id.mNotes).text.toString(),
                    itemView.context.getString(R.string.more)), TextView.BufferType.SPANNABLE)
            } else if (order.deliveryNotes.size == 0) {
                itemView.findViewById<TextView>(R.id.mNotes).text = "N/A"
            } else {
                itemView.findViewById<TextView>(R.id.mNotes).text = order.deliveryNotes[0] + " "
            }
            // The label and the value both key on "DELIVERY", so any other orderType shows the
            // pickup reference.
            itemView.findViewById<TextView>(R.id.deliveryPickupReferenceLabel).text =
                if (order.orderType == "DELIVERY") {
                    itemView.context.getString(R.string.order_delivery_reference)
                } else {
                    itemView.context.getString(R.string.order_pickup_reference)
                }
            itemView.findViewById<FontFitTextView>(R.id.mPickupDeliveryReference).text =
                if (order.orderType == "DELIVERY") order.orderReferenceDelivery else order.orderReferencePickup
            itemView.findViewById<FontFitTextView>(R.id.mReferenceCode).text = order.orderReference + " | " + order.orderCode
            applyOrderStatusTint(order.orderStatus)
            // Only the order id is put in the extras, under the key "orderId".
            itemView.setOnClickListener {
                val intent = Intent(itemView.context.applicationContext, OrderDetailActivity::class.java)
                intent.putExtra("orderId", order.id)
                itemView.context.startActivity(intent)
            }
            // The icon shows if a scan, a signature or a picture is required or a cash on delivery
            // amount is set; INVISIBLE keeps its space, so the row layout does not shift.
            if (order.scan || order.signature || order.picture || order.cashOnDeliveryAmount != null) {
                itemView.findViewById<ImageView>(R.id.mRequiredActionsIcon).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.mRequiredActionsIcon).visibility = View.INVISIBLE
            }
        }

        /**
         * Picks the status dot color for four TrackingStatus names; a null or unknown status
         * leaves the current tint as it is.
         */
        private fun applyOrderStatusTint(orderStatus: String?) {
            if (orderStatus != null) {
                if (orderStatus == TrackingStatus.NO_STATUS.name)
                    itemView.findViewById<AppCompatImageView>(R.id.mOrderStatusIV).supportBackgroundTintList =
                        ContextCompat.getColorStateList(itemView.context, R.color.grey_fab)
                else if (orderStatus == TrackingStatus.OK.name)
                    itemView.findViewById<AppCompatImageView>(R.id.mOrderStatusIV).supportBackgroundTintList =
                        ContextCompat.getColorStateList(itemView.context, R.color.green_fab)
                else if (orderStatus == TrackingStatus.OK_EXCEPTION.name)
                    itemView.findViewById<AppCompatImageView>(R.id.mOrderStatusIV).supportBackgroundTintList =
                        ContextCompat.getColorStateList(itemView.context, R.color.yellow_fab)
                else if (orderStatus == TrackingStatus.NOK_EXCEPTION.name)
                    itemView.findViewById<AppCompatImageView>(R.id.mOrderStatusIV).supportBackgroundTintList =
                        ContextCompat.getColorStateList(itemView.context, R.color.red_fab)
            }
        }
    }

    /**
     * The holder is a nested class, not an inner one, so it reaches this shared state only through
     * these functions.
     */
    companion object {
        private var bulkMode = false
        fun isBulkMode(): Boolean {
            return bulkMode
        }

        /**
         * bind matches this value against "PICKUP", "DELIVERY" and "ALL".
         */
        private var orderTypeFilter = "ALL"

        fun getOrderTypeFilter(): String {
            return orderTypeFilter
        }
    }
}
