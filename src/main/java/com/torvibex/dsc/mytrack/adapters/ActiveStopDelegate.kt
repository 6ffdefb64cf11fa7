/*
 * Renders one active route stop as a list row, then sizes and places its connector line and circle
 * once the row has been laid out. createHolder inflates active_stop_item, and bindHolder casts the
 * generic holder and item and hands the RouteStop to bind. bind fills in the address, the planned
 * times and the pickup and delivery totals, and sets a click that opens the stop details. The line
 * and circle positions depend on measured sizes, so bind registers a StopLayoutListener that reads
 * the laid-out geometry once and then unregisters itself.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.torvibex.dsc.mytrack.activities.StopDetailActivity
import com.torvibex.dsc.mytrack.font.*
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R
import kotlinx.android.synthetic.main.active_stop_item.view.*

class ActiveStopDelegate : ItemViewDelegate{

    // Inflation happens in the ActiveStopViewHolder constructor, so this only passes the parent
    // along.
    override fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder{
        return ActiveStopViewHolder(parent)
    }

    // Both casts throw ClassCastException if the holder did not come from createHolder or the item
    // is not a RouteStop, so this delegate must only receive RouteStop items.
    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped){
        (holder as ActiveStopViewHolder).bind(item as RouteStop)

    }

    class ActiveStopViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.active_stop_item)) {
        fun bind(stop: RouteStop) {
            writeLog("ActiveStopsAdapter", " STOP_ID:" + stop.id, getLogInfo(), true)
            val context = itemView.context

            applyFontsToView(context, itemView as ViewGroup)

            itemView.vName.text = stop.name
            itemView.vStreet.text = stop.street +","
            itemView.vCity.text = stop.postalCode +" - "+ stop.city +" " + stop.country+" "
            itemView.vArrivalTime.text = stop.plannedArrival.toTimeOfDay()
            // Only the last five characters of the departure text are bold. If the formatted time
            // is shorter than five characters, the span start length - 5 is negative and setSpan
            // throws.
            itemView.vDepartureTime.text = SpannableStringBuilder(stop.plannedDeparture.toTimeOfDay()).apply {
                setSpan(StyleSpan(Typeface.BOLD), length - 5, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Pcs counts orders and Units sums their master package counts, kept separately for
            // pickups and deliveries.
            var deliveryPcs = 0
            var deliveryUnits = 0
            var pickupUnits = 0
            var pickupPcs = 0
            // Orders of any other type are counted in neither total, and a null masterPackages
            // adds no units. Example: two PICKUP orders with package counts 3 and 4 give pickupPcs
            // 2 and pickupUnits 7.
            stop.orders.forEach {
                if (it.orderType == "PICKUP") {
                    pickupPcs++
                    (it.masterPackages ?: emptyList()).forEach {
                        pickupUnits += it.count
                    }
                }
                if (it.orderType == "DELIVERY") {
                    deliveryPcs++
                    (it.masterPackages ?: emptyList()).forEach {
                        deliveryUnits += it.count
                    }
                }
            }
            // vInfoD receives the pickup totals and vInfoP the delivery totals, each as the count,
            // the label string, then the units in parentheses.
            itemView.vInfoD.text =
                    "$pickupPcs${itemView.context.getText(R.string.p)}($pickupUnits)"
            itemView.vInfoP.text =
                    "$deliveryPcs${itemView.context.getText(R.string.d)}($deliveryUnits)"

            // The intent carries only the stop id under "stopID", so the detail screen has to look
            // the stop up itself.
            itemView.setOnClickListener() {
                val appContext = itemView.context.applicationContext
                val openStopDetailIntent = Intent(appContext, StopDetailActivity::class.java)
                openStopDetailIntent.putExtra("stopID", stop.id)
                itemView.context.startActivity(openStopDetailIntent)
            }

            // A listener is added on each bind and removes itself after its first callback, so a
            // recycled row gets its line placed again for the new stop.
            itemView.viewTreeObserver.addOnGlobalLayoutListener(StopLayoutListener(itemView, this, stop))

        }

        // Sizes the connector line and places the circle once the item has been laid out
        private class StopLayoutListener(val view: View, val holder: ActiveStopViewHolder, stop: RouteStop) : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val itemHeight = holder.itemView.height

                val layoutParams = view.line.layoutParams as RelativeLayout.LayoutParams
                // The line runs from the map icon's bottom edge to the row's bottom. Example: row
                // height 200, icon y 40 and icon height 30 give a line height of 130.
                layoutParams.height = itemHeight - view.vMapIcon.y.toInt() - view.vMapIcon.height
                // The left margin centres the line under the icon and the top margin starts it at
                // the icon's bottom, each shifted 1 pixel back. Example: icon x 10 and width 30
                // give a left margin of 24.
                layoutParams.setMargins(
                        view.vMapIcon.x.toInt() + view.vMapIcon.width / 2 - 1,
                        view.vMapIcon.y.toInt() + view.vMapIcon.height - 1,
                        0,
                        0)
                view.line.layoutParams = layoutParams

                // Puts the circle's centre on the item's bottom edge, in the item's own coordinates.
                // Example: height 200, circle 20 gives y 190.
                view.circle.y = (itemHeight - view.circle.height / 2).toFloat()
                // Centres the circle horizontally under the map icon, on the same axis as the
                // line.
                view.circle.x = view.vMapIcon.x + view.vMapIcon.width / 2 - view.circle.width / 2


                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    holder.itemView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        }
    }
}
