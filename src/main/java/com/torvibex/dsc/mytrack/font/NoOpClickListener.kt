/*
 * A single shared dialog click listener whose click does nothing.
 */
package com.torvibex.dsc.mytrack.font

import android.content.DialogInterface

/**
 * Empty onClick listener.
 */
object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
