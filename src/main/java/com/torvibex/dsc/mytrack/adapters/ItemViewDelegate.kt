package com.torvibex.dsc.mytrack.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.model.ViewTyped

/**
 * Creates and binds view holders for the adapter
 */
interface ItemViewDelegate {
    fun createHolder(viewGroup: ViewGroup):RecyclerView.ViewHolder
    /**
     * Implementations cast the holder and item to concrete types, and a mismatch throws
     * ClassCastException.
     */
    fun bindHolder(viewHolder: RecyclerView.ViewHolder, item: ViewTyped)
}
