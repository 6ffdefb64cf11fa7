package com.torvibex.dsc.mytrack

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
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
     * Each call starts a new animation from 0 to 125 pixels. Returning false tells
     * CoordinatorLayout the behavior changed nothing it must lay out again.
     */
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: V, dependency: View): Boolean {

        (ObjectAnimator.ofInt(child, "translationY", 0, 125)
                .let { AnimatorSet() to it })
                .apply { first.playTogether(second) }
                .first.start()
        return false
    }

}
