/*
 * Shows each DeliveryOrder as an order_item row in a RecyclerView through the ItemViewDelegate
 * interface. createHolder inflates the row into an OrderViewHolder, and bindHolder hands the order
 * to bind. bind fills the summary text, the type label and its colours, a status tint and a
 * required-actions icon, and sets a click listener that opens OrderDetailActivity for that order.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.activities.OrderDetailActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.TrackingStatus
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R
import kotlinx.android.synthetic.main.order_item.view.*

class OrderItemDelegate : ItemViewDelegate{
    // The caller must pass a holder made by createHolder and a DeliveryOrder item, or the casts
    // throw ClassCastException.
    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) {
        (holder as OrderViewHolder).bind(item as DeliveryOrder)
    }
    override fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder = OrderViewHolder(parent)


    class OrderViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(parent.inflate(R.layout.order_item, false)) {
        fun bind(order: DeliveryOrder) {
            val context = itemView.context
            applyFontsToView(context, itemView as ViewGroup)
            with(order) {
                // A null masterPackages list counts as zero; package counts of 2 and 3 give the
                // text "5 / volume / weight".
                val packagesQty = (order.masterPackages ?: emptyList()).sumBy { it.count }
                itemView.mDesc.text = "$packagesQty / ${order.volume} / ${order.weight}"
                itemView.mOrderIdTV.text = order.name
                // Either branch below replaces this raw type with a localized label.
                itemView.mOrderStateTV.text = order.orderType

                if(order.orderType == "PICKUP") {
                    itemView.mOrderStateTV.setTextColor(ContextCompat.getColor(itemView.context, R.color.pickup_color_txt))
                    itemView.mOrderStateTV.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.pickup_color_bck))
                    itemView.mOrderStateTV.text = itemView.context.getString(R.string.pickup)
                }
                else {
                    itemView.mOrderStateTV.text = itemView.context.getString(R.string.delivery)
                    // A recycled pickup row gets back the layout's colours, which the order id keeps.
                    itemView.mOrderStateTV.setTextColor(itemView.mOrderIdTV.textColors)
                    itemView.mOrderStateTV.background = null
                }
                // A null status falls back to NO_STATUS, so the row turns grey instead of keeping
                // the tint from a recycled row.
                setOrderStatusTint(order.orderStatus ?: TrackingStatus.NO_STATUS.name)
            }

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(itemView.context.applicationContext, OrderDetailActivity::class.java)
                    // The order id is passed under the extra key "orderId".
                    intent.putExtra("orderId", order.id)
                    itemView.context.startActivity(intent)
                }
            })

            // The icon is shown when a cash-on-delivery amount is set or when a picture, signature
            // or scan is needed.
            var requiredActions = false
            with(order) {
                cashOnDeliveryAmount?.let { requiredActions = true }
                if (picture) requiredActions = true
                if (signature) requiredActions = true
                if (scan) requiredActions = true
            }

            // INVISIBLE keeps the icon's space, so the row layout does not shift between orders.
            if(requiredActions)
                itemView.mRequiredActionsIcon.visibility = View.VISIBLE
            else
                itemView.mRequiredActionsIcon.visibility = View.INVISIBLE
        }

        // Maps the four TrackingStatus names to grey, green, yellow and red tints. Any other
        // string leaves the current tint unchanged.
        private fun setOrderStatusTint(status: String?) {
            if(status == null) return
            if(status == TrackingStatus.NO_STATUS.name)
                itemView.mOrderStatusIV.supportBackgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.grey_fab)
            else if(status == TrackingStatus.OK.name)
                itemView.mOrderStatusIV.supportBackgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.green_fab)
            else if(status == TrackingStatus.OK_EXCEPTION.name)
                itemView.mOrderStatusIV.supportBackgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.yellow_fab)
            else if(status == TrackingStatus.NOK_EXCEPTION.name)
                itemView.mOrderStatusIV.supportBackgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.red_fab)
        }
    }
}
