/*
 * Shows tracking search results as list rows, with a delegate creating and binding one holder type
 * for every row. bindHolder hands each TrackingItem to SearchResultViewHolder.bind. That method
 * uses the item's id to decide whether the row is a header, a no-result notice, a separator line
 * or a normal result. Normal results get their matching key coloured and open a shipment, order or
 * stop detail screen when tapped.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.activities.OrderDetailActivity
import com.torvibex.dsc.mytrack.activities.ShipmentDetailActivity
import com.torvibex.dsc.mytrack.activities.StopDetailActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.normalizeUnicode
import com.torvibex.dsc.mytrack.model.TrackingItem
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R

/**
 * bindHolder expects a holder made by createHolder and a TrackingItem as the item; any other type
 * makes its casts throw ClassCastException.
 */
class SearchResultAdapter : ItemViewDelegate {

    override fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return SearchResultViewHolder(parent)
    }

    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) {

        (holder as SearchResultViewHolder).bind(item as TrackingItem)

    }

    /**
     * The row layout is inflated with attach set to false, because RecyclerView attaches holder
     * views itself.
     */
    internal class SearchResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.search_result_item, false)) {


        /**
         * Span positions come from the normalized text but are applied to a spannable of the
         * original text, so highlighting assumes normalizeUnicode keeps offsets in place. Case is
         * ignored by lower-casing both strings.
         */
        private fun highlightMatches(text: String, key: String, context: Context): Spannable? {
            val normalizedKey:String = key.normalizeUnicode()
            val normalizedText:String = text.normalizeUnicode()
            if(normalizedKey != null) {
                val spannable: Spannable = Spannable.Factory.getInstance().newSpannable(text)
                var start:Int
                var end:Int
                // Text with a colon is read as "label: value" lines, and only matches in values
                // are coloured. For "Name: ABC\nCity: ABX" with key "AB", both ABs are coloured.
                // With key "Na", the match at 0 is skipped because a colon at 4 comes before the
                // newline at 9.
                if (normalizedText.toLowerCase().contains(":")) {
                    var i:Int = 0
                    while (normalizedText.toLowerCase().indexOf(normalizedKey.toLowerCase(), i) >= 0) {
                        start = normalizedText.toLowerCase().indexOf(normalizedKey.toLowerCase(), i)
                        end = start + normalizedKey.length
                        val firstColon:Int = normalizedText.toLowerCase().indexOf(":", end)
                        val firstNewLine:Int = normalizedText.toLowerCase().indexOf("\n", end)
                        // A match is coloured when, after its end, a newline comes before any
                        // colon. It is also coloured when neither a colon nor a newline follows,
                        // as in the last value line.
                        if (((firstColon >= firstNewLine || firstColon == -1) && firstNewLine != -1) || (firstNewLine == -1 && firstColon == -1)
                        ) {
                            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryDark)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        // i moves forward by one, not past the match, so the same match is found
                        // again until i passes its start. The loop ends once no match lies at or
                        // after i.
                        i++
                    }
                } else {
                    // Without a colon, only the last occurrence of the key is coloured.
                    start = normalizedText.toLowerCase().lastIndexOf(normalizedKey.toLowerCase())
                    end = start + normalizedKey.length
                    // With no match, the span shrinks to the range 0 to 0.
                    if (start < 0) {
                        start = 0
                        end = 0
                    }
                    spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryDark)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                return spannable
            }
            return null
        }

        fun bind(item: TrackingItem) {
            // Holders are recycled, so visibility and click state are reset here before the id
            // picks the row style.
            applyFontsToView(itemView.context,itemView as ViewGroup)
            itemView.findViewById<TextView>(ViewIds.mName).text = item.name
            itemView.findViewById<TextView>(ViewIds.mName).visibility = View.VISIBLE
            itemView.findViewById<View>(ViewIds.mLine).visibility = View.GONE
            // Only a normal result opens a detail screen; other rows drop an earlier result's listener.
            itemView.findViewById<TextView>(ViewIds.mName).setOnClickListener(null)
            if (item.id == "header") {
                // this is header item
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.grey_shadow))
                itemView.findViewById<TextView>(ViewIds.mName).setTextColor(ContextCompat.getColor(itemView.context, R.color.black))
                itemView.findViewById<TextView>(ViewIds.mName).gravity = Gravity.CENTER_VERTICAL
            } else if (item.id == "no_result") {
                // this is no search result item
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
                itemView.findViewById<TextView>(ViewIds.mName).setTextColor(ContextCompat.getColor(itemView.context, R.color.H3Color))
                itemView.findViewById<TextView>(ViewIds.mName).gravity = Gravity.LEFT

            } else if (item.id == "line") {
                // this is separator item
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
                itemView.findViewById<TextView>(ViewIds.mName).visibility = View.GONE
                itemView.findViewById<View>(ViewIds.mLine).visibility = View.VISIBLE
            } else {
                // this is a normal search result
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
                itemView.findViewById<TextView>(ViewIds.mName).setOnClickListener { openDetailActivity(item, itemView) }
                itemView.findViewById<TextView>(ViewIds.mName).setTextColor(ContextCompat.getColor(itemView.context, R.color.H3Color))
                if (item.key != null) {
                    // This reads back item.name, which was set on the view above, as plain text to
                    // highlight.
                    val text: String = itemView.findViewById<TextView>(ViewIds.mName).text.toString()
                    val spannable: Spannable? = highlightMatches(text, item.key!!, itemView.context)
                    itemView.findViewById<TextView>(ViewIds.mName).setText(spannable, TextView.BufferType.SPANNABLE)
                }
                itemView.findViewById<TextView>(ViewIds.mName).gravity = Gravity.CENTER_VERTICAL
            }
        }

        private fun openDetailActivity(item: TrackingItem, view: View) {
            var intent: Intent? = null
            // An item type of UNDEFINED, or any type not listed here, leaves intent null, so a tap
            // on that row does nothing.
            if (item.itemType == TrackingItem.SHIPMENT) {
                intent = Intent(view.context.applicationContext, ShipmentDetailActivity::class.java)
            } else if (item.itemType == TrackingItem.ORDER) {
                intent = Intent(view.context.applicationContext, OrderDetailActivity::class.java)
            } else if (item.itemType == TrackingItem.STOP) {
                intent = Intent(view.context.applicationContext, StopDetailActivity::class.java)
            } else if (item.itemType == TrackingItem.UNDEFINED) {
                intent = null
            }
            if (intent != null) {
                // The detail screen gets item.id under the TrackingItem.ID extra. The intent is
                // built with the application context but started from the view's context.
                intent.putExtra(TrackingItem.ID, item.id)
                view.context.startActivity(intent)
            }
        }


    }

}
