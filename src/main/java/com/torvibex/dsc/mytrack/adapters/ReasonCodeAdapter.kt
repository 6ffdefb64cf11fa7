/*
 * Shows each reason code as a tappable row; a tap reports the item's main id to the hosting
 * context and then asks it to dismiss, in that order.
 */
package com.torvibex.dsc.mytrack.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.model.ReasonCodeItem
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R

class ReasonCodeAdapter : ItemViewDelegate {

    override fun createHolder(parent: ViewGroup) = ReasonCodeViewHolder(parent)

    /**
     * The item must be a ReasonCodeItem, or the cast throws.
     */
    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) =
        (holder as ReasonCodeViewHolder).bind(item as ReasonCodeItem)

    class ReasonCodeViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.inflate(R.layout.reason_code_item)
    ) {
        fun bind(item: ReasonCodeItem) {
            applyFontsToView(itemView.context, itemView as ViewGroup)
            itemView.findViewById<TextView>(R.id.mText).text = item.reasonCodeLabel
            itemView.findViewById<TextView>(R.id.mText).setOnClickListener {
                // The row's context must implement ReasonCodeListener, or this cast throws on the
                // first tap.
                val listener = itemView.context as ReasonCodeListener
                listener.onReasonCodeSelected(item.mReasonCodeMainId)
                listener.onReasonCodeDismissed()
            }
        }
    }
}
