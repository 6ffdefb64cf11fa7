/*
 * Implements a view click listener that ignores every click.
 */
package com.torvibex.dsc.mytrack.activities

import android.view.View

internal object EmptyViewClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
