/*
 * Dialog button listener whose onClick does nothing, for any button and for a null dialog.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface

object OrderDetailNoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        //DO NOTHING
    }
}
