package com.torvibex.dsc.mytrack.adapters

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.model.ViewTyped

/**
 *
 * Delegate for specific View of an item in a RecyclerView.
 */
interface ItemViewDelegate {

    /**
     * Create a holder for this type of View
     */
    fun createHolder (parent: ViewGroup) : RecyclerView.ViewHolder

    /**
     * Bind the item to the view
     */
    fun bindHolder(holder: RecyclerView.ViewHolder, item: ViewTyped)
}
