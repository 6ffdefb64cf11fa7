/*
 * Keeps single-line text inside the view width by lowering the text size one pixel at a time. A
 * text change and a width change both trigger refitText. refitText measures with a copy of the
 * current paint and applies the result in pixels. It always starts from the size captured at
 * construction, so text that gets shorter grows back.
 */
package com.torvibex.dsc.mytrack.extendedViews

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue

/**
 * TextView that shrinks its text size, from the size set in the layout, until the text fits the
 * view's width.
 */
class FontFitTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * Captured once, in pixels, from the size set in the layout. refitText never goes above it.
     */
    private val maxTextSize = textSize

    private fun refitText(viewWidth: Int) {
        // No width yet (also while the super constructor sets the initial text).
        if (viewWidth <= 0) return
        val available = viewWidth - paddingLeft - paddingRight
        val testPaint = TextPaint(paint)
        var size = maxTextSize
        testPaint.textSize = size
        // Example: 20 px text that measures 250 px in 200 px of space drops to 19, 18 and so on
        // until it fits. 1 px is the floor and is kept even if the text still does not fit.
        while (size > 1f && testPaint.measureText(text.toString()) > available) {
            size -= 1f
            testPaint.textSize = size
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        refitText(width)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A change of height alone skips refitting, since only the width affects the fit.
        if (w != oldw) refitText(w)
    }
}
