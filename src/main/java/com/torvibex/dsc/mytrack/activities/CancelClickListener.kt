/*
 * Stateless dialog button listener; any press cancels the dialog that owns it.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
