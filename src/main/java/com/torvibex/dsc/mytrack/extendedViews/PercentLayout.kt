/*
 * A percent-sized relative layout that gets FancyBehavior by default when placed in a
 * CoordinatorLayout.
 */
package com.torvibex.dsc.mytrack.extendedViews

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.percent.PercentRelativeLayout
import android.util.AttributeSet

import com.torvibex.dsc.mytrack.FancyBehavior

@CoordinatorLayout.DefaultBehavior(FancyBehavior::class)
class PercentLayout(context: Context, attributeSet: AttributeSet) : PercentRelativeLayout(context, attributeSet) {
}
