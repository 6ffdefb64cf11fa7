/*
 * Does nothing on click; set on the status panel so it takes its own taps.
 */
package com.torvibex.dsc.mytrack.fragments

import android.view.View

internal object StatusActionsNoOpClick : View.OnClickListener {
    override fun onClick(view: View?) {}
}
