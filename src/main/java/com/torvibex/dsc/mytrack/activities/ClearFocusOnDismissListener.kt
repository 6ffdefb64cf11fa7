/*
 * Removes focus from the given EditText once its dialog closes, however it was closed.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface
import android.widget.EditText

class ClearFocusOnDismissListener(private val editText: EditText) : DialogInterface.OnDismissListener{
    override fun onDismiss(dialog: DialogInterface) = editText.clearFocus()
}
