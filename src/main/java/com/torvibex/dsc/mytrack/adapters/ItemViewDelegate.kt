package com.torvibex.dsc.mytrack.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.model.ViewTyped

/**
 * Creates and binds view holders for the adapter
 *
 * Delegate for specific View of an item in a RecyclerView.
 */
interface ItemViewDelegate {

    /**
     * Create a holder for this type of View
     */
    fun createHolder(viewGroup: ViewGroup):RecyclerView.ViewHolder

    /**
     * Bind the item to the view
     *
     * Implementations cast the holder and item to concrete types, and a mismatch throws
     * ClassCastException.
     */
    fun bindHolder(viewHolder: RecyclerView.ViewHolder, item: ViewTyped)
}
