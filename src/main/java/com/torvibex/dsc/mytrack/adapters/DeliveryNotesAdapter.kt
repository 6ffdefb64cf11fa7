package com.torvibex.dsc.mytrack.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.font.*
import com.torvibex.dsc.mytruck.R
import kotlinx.android.synthetic.main.delivery_note_item.view.*

class DeliveryNotesAdapter(private val deliveryNotes: List<String>): RecyclerView.Adapter<DeliveryNotesAdapter.DeliveryNoteViewHolder>(){

    class DeliveryNoteViewHolder(v: View): RecyclerView.ViewHolder(v){
        private val rootView: View  = v

        fun bind(number: String) {
            rootView.delNoteNumberItem.text = number
        }
    }

    override fun getItemCount(): Int {
        return deliveryNotes.size
    }

    // The position indexes deliveryNotes directly, so getItemCount and the list must stay in step.
    override fun onBindViewHolder(holder: DeliveryNoteViewHolder, position: Int) {
        holder.bind(deliveryNotes[position])
    }

    // The view type is ignored because every row uses the same layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryNoteViewHolder {
        val view = parent.inflate(R.layout.delivery_note_item)
        return DeliveryNoteViewHolder(view)
    }
}
