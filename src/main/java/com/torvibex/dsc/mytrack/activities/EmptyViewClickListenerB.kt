/*
 * Implements a view click listener that ignores every click.
 */
package com.torvibex.dsc.mytrack.activities

import android.view.View

internal object EmptyViewClickListenerB : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
