/*
 * Closes the clicked dialog, then hides the given image view while keeping its space in the
 * layout.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView

class HideImageDialogListener(private val view: ImageView) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        view.visibility = View.INVISIBLE
    }
}
