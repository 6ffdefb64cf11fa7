/*
 * Contract for objects that report an integer view type.
 */
package com.torvibex.dsc.mytrack.model

interface ViewTyped {
    fun getViewType(): Int
}
