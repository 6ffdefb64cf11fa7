/*
 * Supplies getViewType from a settable type field, which starts at zero.
 */
package com.torvibex.dsc.mytrack.model

open class BaseItem : ViewTyped {

    var type: Int = 0

    override fun getViewType(): Int {
        return type
    }
} //  BaseItem
