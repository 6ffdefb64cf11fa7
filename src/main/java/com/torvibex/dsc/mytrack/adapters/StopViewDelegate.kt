/*
 * Renders one RouteStop as a route-list row and, when the RecyclerView parent carries a tag, draws
 * vertical connector lines and circles beside it. createHolder inflates stop_item and passes the
 * parent's tag on, and bindHolder casts and calls bind. bind fills the texts and order counts,
 * hides the connectors, and with a tag registers a StopLayoutListener. That listener waits for the
 * first pre-draw after layout, places the lines and circles from the map icon and separator
 * positions, then unregisters itself.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Intent
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.activities.StopDetailActivity
import com.torvibex.dsc.mytrack.extendedViews.DividerView
import com.torvibex.dsc.mytrack.extendedViews.FontFitTextView
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.toDate
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R

/**
 *
 * Delegate for a Stop in the Route list
 */

class StopViewDelegate : ItemViewDelegate {

    override fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return StopViewHolder(parent, parent.tag?.toString())
    }

    /**
     * Both casts assume only StopViewHolder and RouteStop arrive here; anything else throws
     * ClassCastException.
     */
    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) {
        (holder as StopViewHolder).bind(item as RouteStop)
    }

    class StopViewHolder (parent: ViewGroup, private val tag: String?)
        : RecyclerView.ViewHolder(parent.inflate(R.layout.stop_item, false)) {

        fun bind(stop: RouteStop) {
            applyFontsToView(itemView.context, itemView as ViewGroup)
            // Connectors are hidden on every bind because holders are reused; only onPreDraw shows
            // them again, so with a null tag they stay hidden.
            itemView.findViewById<DividerView>(ViewIds.line1).visibility = View.INVISIBLE
            itemView.findViewById<DividerView>(ViewIds.line2).visibility = View.INVISIBLE
            itemView.findViewById<View>(ViewIds.circle1).visibility = View.INVISIBLE
            itemView.findViewById<View>(ViewIds.circle2).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.vName).text = stop.name
            itemView.findViewById<TextView>(ViewIds.vAddress).text = stop.street + ", \n" + stop.postalCode + " - " + stop.city + " " + stop.country
            itemView.findViewById<TextView>(ViewIds.vArrivalTime).text = stop.plannedArrival.toDate(false)
            val departure = SpannableStringBuilder(stop.plannedDeparture.toDate(false))
            // Bolds the last five characters of the formatted departure text; the arrival text
            // gets no styling.
            departure.setSpan(StyleSpan(Typeface.BOLD), departure.length-5, departure.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            itemView.findViewById<TextView>(ViewIds.vDepartureTime).text = departure

            // Orders count only on an exact orderType match, so other types land in neither group,
            // and a null masterPackages adds no packages while its order still counts. Example:
            // PICKUP orders with package counts 3 and 2 plus one DELIVERY with null packages give
            // pickup 2 and 5, delivery 1 and 0.
            var pickupOrders = 0
            var pickupPackages = 0
            var deliveryOrders = 0
            var deliveryPackages = 0
            for (order in stop.orders) {
                if (order.orderType == "PICKUP") {
                    pickupOrders++
                    order.masterPackages?.forEach { pickupPackages += it.count }
                }
                if (order.orderType == "DELIVERY") {
                    deliveryOrders++
                    order.masterPackages?.forEach { deliveryPackages += it.count }
                }
            }
            // Each label is the order count, the string resource, then the package count in
            // brackets, such as 2, the string, then (5).
            itemView.findViewById<FontFitTextView>(ViewIds.vInfoD).text = "$pickupOrders${itemView.context.getText(R.string.p)}($pickupPackages)"
            itemView.findViewById<FontFitTextView>(ViewIds.vInfoP).text = "$deliveryOrders${itemView.context.getText(R.string.d)}($deliveryPackages)"
            // Opens StopDetailActivity with the stop id under the extra key stopID; the listener
            // is replaced on each bind, so it uses the latest stop.
            itemView.setOnClickListener {
                val intent = Intent(itemView.context.applicationContext, StopDetailActivity::class.java)
                intent.putExtra("stopID", stop.id)
                itemView.context.startActivity(intent)
            }
            // A new listener is added on every bind that has a tag; each removes itself after its
            // first pre-draw.
            if (tag != null) {
                itemView.viewTreeObserver.addOnPreDrawListener(StopLayoutListener(itemView, this, stop))
            }
        }

        /**
         * Runs just before a draw, after measure and layout, so the x, y, width and height it
         * reads are final.
         */
        class StopLayoutListener(private val view: View, private val holder: StopViewHolder, item: RouteStop) : ViewTreeObserver.OnPreDrawListener {

            override fun onPreDraw(): Boolean {
                view.findViewById<DividerView>(ViewIds.line1).visibility = View.VISIBLE
                view.findViewById<DividerView>(ViewIds.line2).visibility = View.VISIBLE
                view.findViewById<View>(ViewIds.circle1).visibility = View.VISIBLE
                view.findViewById<View>(ViewIds.circle2).visibility = View.VISIBLE
                // This is the horizontal centre of the map icon. With x=40 and width=24 it is 52;
                // a circle 10 wide then gets circleX=47.
                val iconCenter: Float = view.findViewById<ImageView>(ViewIds.vMapIcon).x + view.findViewById<ImageView>(ViewIds.vMapIcon).width / 2
                // width / 2 is integer division, so an odd width rounds down: width 25 contributes
                // 12.
                val circleX = (iconCenter - (view.findViewById<View>(ViewIds.circle1).width / 2)).toFloat()

                // When holder.adapterPosition is 1, circle1 sits centred on the top edge; otherwise
                // it is removed.
                if (holder.adapterPosition == 1) {
                    // first
                    view.findViewById<View>(ViewIds.circle1).y = 0f - view.findViewById<View>(ViewIds.circle1).height / 2
                    view.findViewById<View>(ViewIds.circle1).x = circleX
                } else {
                    view.findViewById<View>(ViewIds.circle1).visibility = View.GONE
                }

                // line1 runs from the row top to the icon's top edge; at position 1 it starts at
                // the circle centre, so icon y 30 and circle height 10 give top margin 5 and
                // height 25.
                var lineParams = view.findViewById<DividerView>(ViewIds.line1).layoutParams as RelativeLayout.LayoutParams
                if (holder.adapterPosition==1) {
                    lineParams.height = view.findViewById<ImageView>(ViewIds.vMapIcon).y.toInt() - view.findViewById<View>(ViewIds.circle1).height / 2
                    // The left margin sits one pixel left of the icon centre: x 40 and width 24
                    // give 51.
                    lineParams.setMargins(view.findViewById<ImageView>(ViewIds.vMapIcon).x.toInt()+view.findViewById<ImageView>(ViewIds.vMapIcon).width / 2 - 1
                            , view.findViewById<View>(ViewIds.circle1).height / 2,0,0)
                } else {
                    lineParams.height = view.findViewById<ImageView>(ViewIds.vMapIcon).y.toInt()
                    lineParams.setMargins(view.findViewById<ImageView>(ViewIds.vMapIcon).x.toInt()+view.findViewById<ImageView>(ViewIds.vMapIcon).width / 2 - 1
                            ,0,0,0)
                }
                view.findViewById<DividerView>(ViewIds.line1).layoutParams = lineParams

                lineParams = view.findViewById<DividerView>(ViewIds.line2).layoutParams as RelativeLayout.LayoutParams
                // line2 spans from the icon bottom to the separator: separator y 100, icon y 30
                // and height 24 give top margin 53 and height 44, ending at 97.
                lineParams.height = view.findViewById<View>(ViewIds.separator).y.toInt() - view.findViewById<ImageView>(ViewIds.vMapIcon).y.toInt() - view.findViewById<ImageView>(ViewIds.vMapIcon).height - 2
                lineParams.setMargins(view.findViewById<ImageView>(ViewIds.vMapIcon).x.toInt()+view.findViewById<ImageView>(ViewIds.vMapIcon).width / 2 - 1
                    , view.findViewById<ImageView>(ViewIds.vMapIcon).y.toInt()+view.findViewById<ImageView>(ViewIds.vMapIcon).height-1
                    ,0,0)
                view.findViewById<DividerView>(ViewIds.line2).layoutParams = lineParams

                 //second
                view.findViewById<View>(ViewIds.circle2).y = view.findViewById<View>(ViewIds.separator).y - view.findViewById<View>(ViewIds.circle2).height / 2
                // circle2 centres on the separator's top edge at circle1's left position and,
                // unlike circle1, shows for every position.
                view.findViewById<View>(ViewIds.circle2).x = circleX

                // Unregistering makes the placement run once per listener; returning true lets the
                // frame draw.
                holder.itemView.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        }
    }
}
