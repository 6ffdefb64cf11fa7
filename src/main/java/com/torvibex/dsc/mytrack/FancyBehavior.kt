package com.torvibex.dsc.mytrack

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.util.AttributeSet
import android.view.View

/**
 * Moves the child whenever a Snackbar in the same CoordinatorLayout changes.
 */
class FancyBehavior<V : View>(context: Context, attributeSet: AttributeSet) : CoordinatorLayout.Behavior<V>(context, attributeSet) {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    /**
     * Each call moves the child down by the part of the Snackbar that has slid in, so the child
     * follows it frame by frame. Returning true tells CoordinatorLayout the child was moved.
     */
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: V, dependency: View): Boolean {

        child.translationY = dependency.height - dependency.translationY
        return true
    }

    // The Snackbar is gone, so the child goes back to where it was.
    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: V, dependency: View) {
        child.translationY = 0f
    }

}
