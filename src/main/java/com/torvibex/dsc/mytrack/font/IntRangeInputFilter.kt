package com.torvibex.dsc.mytrack.font

import android.text.InputFilter
import android.text.Spanned

class IntRangeInputFilter(private val min: Int, private val max: Int) : InputFilter{

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try
        {
            // Checks the text as the edit would leave it. Empty text fails to parse and is
            // rejected.
            val input = Integer.parseInt(dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend))

            // Null keeps the edit and "" drops it. Example: range 1..12, text "1", typing "3"
            // gives 13, which is rejected.
            return if (isInRange(min, max, input)) {
                null
            } else
                ""
        }
        catch (ignored: NumberFormatException) { }

        return ""
    }

    /**
     * Checks whether input lies between the two bounds, given in either order
     *
     * @param min min value
     * @param max max value
     * @param input integer value
     */
    private fun isInRange(min: Int, max: Int, input: Int): Boolean {
        // Bounds may be reversed: (10, 1) still accepts 5, and equal bounds accept only that
        // value.
        return if (max > min)
            (input in min..max)
        else
            (input in min downTo max)
    }

}
