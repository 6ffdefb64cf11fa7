/*
 * Dialog click listener whose onClick body is empty for every button.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface

object OrderDetailEmptyDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
