/*
 * Neutral-button listener that does nothing, so pressing it only dismisses the dialog.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface

internal object NoOpDialogNeutralListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
