/*
 * Dialog button listener with an empty handler, so pressing it only dismisses the dialog.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface

internal object NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
