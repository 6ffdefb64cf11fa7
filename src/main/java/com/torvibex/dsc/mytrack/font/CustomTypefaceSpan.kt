/*
 * A text span that sets its own typeface for both drawing and measuring, and fakes any bold or
 * italic the new typeface lacks.
 */
package com.torvibex.dsc.mytrack.font

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * Helper class for setting custom fonts
 */
class CustomTypefaceSpan(family: String, private val typeface: Typeface?) : TypefaceSpan(family) {

    private fun applyTypeface(paint: Paint, tf: Typeface?) {

        val oldStyle = paint.typeface?.style ?: 0
        // If the typeface is null, the paint is left as it is.
        tf?.run {
            // These are the style bits the old typeface had but the new one lacks. For example, a
            // bold-italic old typeface with a bold new one leaves only italic, so only skew is
            // added.
            val fake = oldStyle and this.style.inv()
            if (fake and Typeface.BOLD != 0) {
                paint.isFakeBoldText = true
            }
            if (fake and Typeface.ITALIC != 0) {
                paint.textSkewX = -0.25f
            }

            paint.typeface = this
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds, typeface)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint, typeface)
    }
}
