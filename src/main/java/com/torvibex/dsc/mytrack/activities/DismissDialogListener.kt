package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface

/**
 * Dismisses the clicked dialog. It holds no state, so one instance is shared.
 * Closes the dialog explicitly on any button.
 */
object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
