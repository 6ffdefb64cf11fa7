/*
 * Renders one shipment as a list row and opens the shipment details on tap. The row shows the
 * name, time, stop count, distance and a coloured status label. createHolder inflates
 * all_ship_item, and bindHolder casts the holder and item and passes the Shipment to bind. bind
 * fills in the texts, leaves the status label to applyStatusStyle, and attaches a click that sends
 * the whole shipment to ShipmentDetailActivity as JSON through startShipmentDetail.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvibex.dsc.mytrack.activities.ShipmentDetailActivity
import com.torvibex.dsc.mytrack.font.*
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.ShipmentStatus
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R
import com.google.gson.Gson
import kotlinx.android.synthetic.main.all_ship_item.view.*

class ShipmentDelegate: ItemViewDelegate {
    // The ShipmentViewHolder constructor inflates the row layout itself, so only the parent is
    // needed here.
    override fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder{
        return ShipmentViewHolder(parent)
    }

    // Throws ClassCastException unless the holder came from createHolder and the item is a
    // Shipment.
    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) {
        (holder as ShipmentViewHolder).bind(item as Shipment)
    }

    class ShipmentViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.all_ship_item)){
        fun bind(shipment: Shipment) {
            val view = itemView
            val context = view.context
            applyFontsToView(context, itemView as ViewGroup)

            view.mShipID.text = shipment.name
            view.mShipDate.text = shipment.date.toTimeOfDay()
            // Shows how many stops the shipment holds, not how many have been completed.
            view.mStopsCount.text = shipment.stops.size.toString()
            applyStatusStyle(view.mStatus, shipment.shipmentStatusMasterData.status)
            view.mDistance.text = shipment.distance.toString()+" km"

            // Only the mShipItem view reacts to taps, not the whole itemView.
            view.mShipItem.setOnClickListener {
                startShipmentDetail(shipment, itemView)
            }
        }
        /**
         * Matches the raw status string against ShipmentStatus constant names, exactly and
         * case-sensitively. On a match it shows that constant's app text, its secondaryColor as
         * background and its primaryColor as text colour. A null status is treated as empty and
         * shows N/A. Any other unmatched string leaves the label's text and colours as they
         * already were, which on a recycled row is whatever the previous shipment set.
         */
        private fun applyStatusStyle(view: TextView, status: String?) {
            // Turning null into the empty string lets the final branch handle missing status data.
            val localStatus = status ?: ""
            // The nine ShipmentStatus branches differ only in which constant they pick. A new
            // constant needs its own branch here, or its rows keep their old label.
            if (localStatus == ShipmentStatus.SENT_TO_DRIVER.name) {
                val status = ShipmentStatus.SENT_TO_DRIVER
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == ShipmentStatus.REJECTED_BY_DRIVER.name) {
                val status = ShipmentStatus.REJECTED_BY_DRIVER
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == ShipmentStatus.CONFIRMED_BY_DRIVER.name) {
                val status = ShipmentStatus.CONFIRMED_BY_DRIVER
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == ShipmentStatus.WORK_STARTED.name) {
                val status = ShipmentStatus.WORK_STARTED
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == ShipmentStatus.WORK_INTERRUPTED.name) {
                val status = ShipmentStatus.WORK_INTERRUPTED
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == ShipmentStatus.ON_THE_WAY.name) {
                val status = ShipmentStatus.ON_THE_WAY
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == ShipmentStatus.CANCELLED.name) {
                val status = ShipmentStatus.CANCELLED
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == ShipmentStatus.WORK_RESUMED.name) {
                val status = ShipmentStatus.WORK_RESUMED
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == ShipmentStatus.WORK_FINISHED.name) {
                val status = ShipmentStatus.WORK_FINISHED
                view.text = status.getAppCounterpart(view.context)
                view.setBackgroundColor(ContextCompat.getColor(view.context, status.secondaryColor))
                view.setTextColor(ContextCompat.getColor(view.context, status.primaryColor))
            } else if (localStatus == "") {
                view.text = "N/A"
                view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.finished_back))
                view.setTextColor(ContextCompat.getColor(view.context, R.color.finished))
            }
        }
        /**
         * The intent is built with the application context but started from the row's context.
         */
        private fun startShipmentDetail(shipment: Shipment, view: View) {
            val context = view.context
            val appcontext = context.applicationContext
            val openShipmentDetailIntent = Intent(appcontext, ShipmentDetailActivity::class.java)
            // Serialises the whole shipment with Gson, so the detail screen gets a snapshot taken
            // at tap time rather than a reference to live data.
            openShipmentDetailIntent.putExtra("shipment", Gson().toJson(shipment))
            // The "active" flag comes from the raw status string, the same value applyStatusStyle
            // styles.
            openShipmentDetailIntent.putExtra("active", shipment.shipmentStatusMasterData.status.toShipmentIsActive())
            view.context.startActivity(openShipmentDetailIntent)
        }
    }



}
