/*
 * Does nothing on click; set on a view so it takes its own taps.
 */
package com.torvibex.dsc.mytrack.fragments

import android.view.View

internal object ActionsNoOpClick : View.OnClickListener {
    override fun onClick(view: View?) {}
}
