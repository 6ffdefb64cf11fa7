/*
 * Callbacks a reason code row calls on its hosting context after a tap.
 */
package com.torvibex.dsc.mytrack.adapters

interface ReasonCodeListener {
    fun onReasonCodeSelected(reasonCode: String)
    fun onReasonCodeDismissed()
}
