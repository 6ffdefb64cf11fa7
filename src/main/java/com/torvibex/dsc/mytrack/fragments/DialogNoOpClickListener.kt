/*
 * Dialog button listener that does nothing, so pressing the button only closes the dialog.
 */
package com.torvibex.dsc.mytrack.fragments

import android.content.DialogInterface

internal object DialogNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
