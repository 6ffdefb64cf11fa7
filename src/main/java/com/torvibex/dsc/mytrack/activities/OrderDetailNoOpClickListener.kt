/*
 * View click listener that ignores every click, including a null view.
 */
package com.torvibex.dsc.mytrack.activities

import android.view.View

object OrderDetailNoOpClickListener : View.OnClickListener{
    override fun onClick(view: View?) {
        //DO NOTHING
    }
}
