package com.torvibex.dsc.mytrack.activities

import android.view.View
import com.torvibex.dsc.mytrack.font.toggleSoftKeyboard

/**
 * Stateless singleton. It passes the focus state straight to toggleSoftKeyboard.
 */
object KeyboardFocusListener : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val context = view.context
        toggleSoftKeyboard(context, hasFocus)
    }
}
