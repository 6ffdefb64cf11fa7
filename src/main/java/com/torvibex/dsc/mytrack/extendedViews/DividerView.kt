package com.torvibex.dsc.mytrack.extendedViews

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Plain divider line; its colour and size come from the layout.
 */
class DividerView(context: Context, attrs: AttributeSet?) : View(context, attrs)
