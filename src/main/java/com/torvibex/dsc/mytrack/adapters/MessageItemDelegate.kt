/*
 * Renders Message items as msg_item rows for a RecyclerView: createHolder builds a
 * MessageViewHolder, and bindHolder casts the holder and item and calls bind. bind takes the
 * subject and one of three icons from msgUpdateJson when it is present, and otherwise from the
 * message's own order, stop or shipment. It then sets an update or message label, the device
 * timestamp and a direction-dependent tint and rotation. Tapping a row opens MessageDetailActivity
 * with the whole message serialized by Gson under the "message" extra.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.activities.MessageDetailActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.toDate
import com.torvibex.dsc.mytrack.model.Message
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R
import com.google.gson.Gson

class MessageItemDelegate : ItemViewDelegate {
    override fun createHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return MessageViewHolder(parent)
    }

    /**
     * The holder must come from createHolder and the item must be a Message; anything else fails
     * these casts.
     */
    override fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped) {
        (holder as MessageViewHolder).bind(item as Message)
    }

    /**
     * The row layout is inflated once per holder, and bind then runs again on that same view each
     * time the holder is reused.
     */
    class MessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.msg_item)) {
        fun bind(item: Message) {
            val context = itemView.context
            applyFontsToView(context, itemView as ViewGroup)
            (itemView.findViewById<ImageView>(ViewIds.mOrderPICT)).visibility = View.GONE
            (itemView.findViewById<ImageView>(ViewIds.mStopPICT)).visibility = View.GONE
            (itemView.findViewById<ImageView>(ViewIds.mShipmentPICT)).visibility = View.GONE
            // All three icons were hidden just above, so only the one chosen below is visible.
            // Without an update, order wins over stop, and the shipment branch is taken even when
            // shipment is null, which leaves the subject null.
            if (item.msgUpdateJson == null) {
                if (item.order != null) {
                    itemView.findViewById<ImageView>(ViewIds.mOrderPICT).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.mSubject).text = item.order?.basicId
                } else if (item.stop != null) {
                    itemView.findViewById<ImageView>(ViewIds.mStopPICT).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.mSubject).text = item.stop?.name
                } else {
                    itemView.findViewById<ImageView>(ViewIds.mShipmentPICT).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.mSubject).text = item.shipment?.name
                }
            } else if (item.msgUpdateJson != null) {
                // For updates, a non-blank orderId wins over a non-blank stopId. For example,
                // orderId "" with stopId "S1" picks the stop icon and stopName, and both blank
                // falls to the shipment.
                if (!item.msgUpdateJson?.orderId.isNullOrBlank()) {
                    itemView.findViewById<ImageView>(ViewIds.mOrderPICT).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.mSubject).text = item.msgUpdateJson?.orderBasicId
                } else if (!item.msgUpdateJson?.stopId.isNullOrBlank()) {
                    itemView.findViewById<ImageView>(ViewIds.mStopPICT).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.mSubject).text = item.msgUpdateJson?.stopName
                } else {
                    itemView.findViewById<ImageView>(ViewIds.mShipmentPICT).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.mSubject).text = item.msgUpdateJson?.shipment?.name

                }
            }
            // The label follows the same test as the subject choice: any message with
            // msgUpdateJson counts as an update.
            if (item.msgUpdateJson != null)
                itemView.findViewById<TextView>(ViewIds.mStatus).text = context.getText(R.string.update_label)
            else
                itemView.findViewById<TextView>(ViewIds.mStatus).text = context.getText(R.string.message_label)
            itemView.findViewById<TextView>(ViewIds.mDate).text = item.timestampDevice.toDate()
            // Only the exact string "MOBILE_TO_BACKEND" gets the blue tint and a 180° turn; any
            // other direction, null included, gets yellow and 0°. Both branches set rotation, so a
            // reused icon never keeps an old turn.
            if (item.direction == "MOBILE_TO_BACKEND") {
                itemView.findViewById<AppCompatImageView>(ViewIds.mMsgIcon).supportBackgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.blue_fab)
                itemView.findViewById<AppCompatImageView>(ViewIds.mMsgIcon).rotation = 180f
            } else {
                itemView.findViewById<AppCompatImageView>(ViewIds.mMsgIcon).supportBackgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.yellow_fab)
                itemView.findViewById<AppCompatImageView>(ViewIds.mMsgIcon).rotation = 0f
            }
            // The listener is replaced on each bind and captures the current item, so a reused row
            // opens the message it now shows.
            itemView.setOnClickListener {
                val intent = Intent(itemView.context, MessageDetailActivity::class.java)
                intent.putExtra("message", Gson().toJson(item))
                itemView.context.startActivity(intent)
            }
        }
    }
}
