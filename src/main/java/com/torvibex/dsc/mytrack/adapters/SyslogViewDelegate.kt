/*
 * Fills a syslog_item row from an OrderStatusItem, where typ 0, 1 and 2 pick the shipment, stop or
 * order icon. bind first hides every optional view, then sets the icon, name, device timestamp and
 * a status name chosen by device language with an EN fallback. Stop entries with a delay comment
 * add the expected-departure and comment lines, and order entries replace the status with
 * getStatusLabel and show a reason text chosen the same way.
 */
package com.torvibex.dsc.mytrack.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.getLanguageCode
import com.torvibex.dsc.mytrack.font.getStatusLabel
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.toDate
import com.torvibex.dsc.mytrack.model.OrderStatusItem
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R

/**
 *
 * Delegate for displaying SysLog entries in a RecyclerView.
 */
class SyslogViewDelegate : ItemViewDelegate {

    override fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return SyslogViewHolder(parent)
    }

    /**
     * Both casts assume only SyslogViewHolder and OrderStatusItem arrive here; anything else
     * throws ClassCastException.
     */
    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) {
        (holder as SyslogViewHolder).bind(item as OrderStatusItem)
    }

    class SyslogViewHolder (parent: ViewGroup)
        : RecyclerView.ViewHolder(parent.inflate(R.layout.syslog_item, false)) {

        fun bind(item: OrderStatusItem) {
            applyFontsToView(itemView.context, itemView as ViewGroup)
            // Every optional view is reset to GONE first because holders are reused, so an earlier
            // item's icon or delay lines cannot linger.
            itemView.findViewById<TextView>(ViewIds.mExpectedDepartureTime).visibility = View.GONE
            itemView.findViewById<TextView>(ViewIds.mDepartureDelayedComment).visibility = View.GONE
            itemView.findViewById<ImageView>(ViewIds.mOrderPICT).visibility = View.GONE
            itemView.findViewById<ImageView>(ViewIds.mStopPICT).visibility = View.GONE
            itemView.findViewById<ImageView>(ViewIds.mShipmentPICT).visibility = View.GONE

            // A typ other than 0, 1 or 2 leaves all three icons hidden.
            when (item.typ) {
                0 -> {
                    itemView.findViewById<ImageView>(ViewIds.mShipmentPICT).visibility = View.VISIBLE
                }
                1 -> {
                    itemView.findViewById<ImageView>(ViewIds.mStopPICT).visibility = View.VISIBLE
                }
                2 -> {
                    itemView.findViewById<ImageView>(ViewIds.mOrderPICT).visibility = View.VISIBLE
                }
            }
            itemView.findViewById<TextView>(ViewIds.mName).text = item.name
            itemView.findViewById<TextView>(ViewIds.mDevTime).text = item.timestampDevice.toDate(true)

            val languageCode = getLanguageCode(itemView.context)
            var txt: String
            if (item.statusNameByLanguage != null) {
                // Any exception from the device-language lookup, such as a missing entry, falls
                // back to the EN entry; if that lookup fails too, the exception leaves bind.
                txt = try {
                    item.statusNameByLanguage[languageCode].asString
                } catch (e: Exception) {
                    // Not found entry in device language
                    item.statusNameByLanguage["EN"].asString
                }
                itemView.findViewById<TextView>(ViewIds.mSt).text = txt
            } else {
                // A null language map shows N/A as the status.
                itemView.findViewById<TextView>(ViewIds.mSt).text = "N/A"
            }
            // Delay details appear only for typ 1 items with a comment; the expected departure
            // line also needs a non-null time.
            if (item.typ==1 && item.departureDelayedComment != null) {
                if (item.expectedDepartureTime != null) {
                    itemView.findViewById<TextView>(ViewIds.mExpectedDepartureTime).visibility = View.VISIBLE
                    // Reads as the short label, a colon, then the time formatted by toDate(true).
                    itemView.findViewById<TextView>(ViewIds.mExpectedDepartureTime).text =
                        itemView.context.getString(R.string.max_dep_time_short) + " : " + item.expectedDepartureTime.toDate(true)
                }
                if (item.departureDelayedComment != null) {
                    itemView.findViewById<TextView>(ViewIds.mDepartureDelayedComment).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.mDepartureDelayedComment).text =
                        itemView.context.getString(R.string.comment) + " : " + item.departureDelayedComment
                }
            }

            // For typ 2 this overwrites the status text set above with the label for orderStatus,
            // so the language map result is not shown.
            when (item.typ) {
                2 -> {
                    itemView.findViewById<TextView>(ViewIds.mSt).text = getStatusLabel(item.orderStatus,itemView.context)
                    itemView.findViewById<TextView>(ViewIds.mRC).visibility = View.VISIBLE
                    if (item.reasonCodeTextByLanguage != null) {
                        // Same device-language lookup and EN fallback as the status name, with the
                        // same exception behaviour.
                        val reasonTexts = item.reasonCodeTextByLanguage.asJsonObject
                        txt =
                            try {
                                reasonTexts[languageCode].asString
                            } catch (e: Exception) {
                                // Not found entry in device language
                                reasonTexts["EN"].asString
                            }
                        itemView.findViewById<TextView>(ViewIds.mRC).text = txt
                    } else {
                        // With no reason texts the view is hidden, so N/A is never displayed.
                        itemView.findViewById<TextView>(ViewIds.mRC).text = "N/A"
                        itemView.findViewById<TextView>(ViewIds.mRC).visibility = View.GONE
                    }
                }
                else -> {
                    // Every type other than 2 hides the reason text.
                    itemView.findViewById<TextView>(ViewIds.mRC).visibility = View.GONE
                }
            }
        }
    }
}
