package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface

/**
 * Closes the dialog explicitly on any button.
 */
internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
