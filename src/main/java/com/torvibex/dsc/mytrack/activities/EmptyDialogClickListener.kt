/*
 * Implements a dialog button click listener that does nothing.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface

internal object EmptyDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
