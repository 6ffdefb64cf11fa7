/*
 * Declares the views, handlers and state that a screen exposes so the ToolbarAnimations helpers
 * can slide a search panel and a filter panel in and out, each paired with an actions layout, by
 * animating translationY. The init methods wait for the first layout pass and then hand each
 * panel's negative height to the host's translation setter. The show methods animate panel and
 * actions from 0 to their offsets. The hide methods animate them back to 0 and update the host's
 * visibility flags. The schedule methods restart a 3-second timer on a host handler that later
 * hides the bar or the actions.
 */
package com.torvibex.dsc.mytrack.activities

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.percent.PercentRelativeLayout
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import android.widget.TextView
import com.torvibex.dsc.mytrack.adapters.SearchUi
import com.torvibex.dsc.mytrack.font.writeLog

/**
 * Host of the views, handlers and state that ToolbarAnimations animates.
 */
interface AnimatedToolbarHost {
    /**
     * getHostActivity defaults to this; showSearch checks the host activity for SearchUi, so an
     * implementer can override that one alone.
     */
    fun getActivity(): Activity?
    fun getHostActivity(): Activity? = getActivity()

    fun getSearchHandler(): Handler
    fun getSearchOffset(): Float
    fun getFilterOffset(): Float
    fun getFilterMargin(): Int
    fun getSearchLayout(): PercentRelativeLayout
    fun getFilterLayout(): PercentRelativeLayout
    fun isFilterVisible(): Boolean
    fun setSearchTranslation(y: Int)
    fun setFilterTranslation(y: Int)
    fun setSearchBottomOffset(y: Float)
    fun setFilterBottomMargin(y: Float)
    fun getSearchLabel(): TextView
    fun getFab(): FloatingActionButton
    fun getFabHeight(): Float
    fun setSearchHeight(h: Float)
    fun getFilterLabel(): TextView
    fun getFilterFab(): FloatingActionButton
    fun setFilterHeight(h: Float)
    fun getBottomMargin(): Int
    fun setSearchVisible(b: Boolean)
    fun setFilterVisible(b: Boolean)
    fun notifySearchShown()
    fun notifyFilterShown()
    /**
     * Gates both showSearch, which animates only when this is false, and hideSearch, which
     * animates only when it is true.
     */
    fun isBarShown(): Boolean
    fun setActionsVisible(visible: Boolean)
    fun getActionsHandler(): Handler
    fun getActionsOffset(): Float
    /**
     * Nullable: hideSearch does nothing and both dp helpers return 0 when it is null.
     */
    fun getActionsLayout(): PercentRelativeLayout?
    fun getFilterActionsLayout(): PercentRelativeLayout
    fun hideBar()
    fun toDp(px: Int): Float

    object ToolbarAnimations {
        /**
         * Runs only with an actions layout and the bar shown; it animates the search and actions
         * layouts together from their offsets back to 0, then clears the search flag at once
         * rather than when the animation ends.
         */
        @JvmStatic
        fun hideSearch(host: AnimatedToolbarHost) {
            if (host.getActionsLayout() != null && host.getSearchLayout() != null && host.isBarShown()) {
                val searchShow = ObjectAnimator.ofFloat(host.getSearchLayout(), "translationY", host.getSearchOffset(), 0f)
                val actionsShow = ObjectAnimator.ofFloat(host.getActionsLayout(), "translationY", host.getActionsOffset(), 0f)
                val animatorSet = AnimatorSet()
                animatorSet.playTogether(searchShow, actionsShow)
                animatorSet.start()
                host.setSearchVisible(false)
            }
        }

        /**
         * When silent is true, or the filter is not visible, nothing happens and the filter flag
         * is left as it was; otherwise the filter and filter-actions layouts animate together from
         * their offsets back to 0.
         */
        @JvmStatic
        fun hideFilter(host: AnimatedToolbarHost, silent: Boolean) {
            if (!silent && host.isFilterVisible()) {
                val searchShow = ObjectAnimator.ofFloat(host.getFilterLayout(), "translationY", host.getFilterOffset(), 0f)
                val actionsShow = ObjectAnimator.ofFloat(host.getFilterActionsLayout(), "translationY", host.getActionsOffset(), 0f)
                val animatorSet = AnimatorSet()
                animatorSet.playTogether(searchShow, actionsShow)
                animatorSet.start()
                host.setFilterVisible(false)
            }
        }

        /**
         * Passes the actions layout height through the host's toDp, multiplies by xdpi/160 and
         * rounds; e.g. if toDp yields 50 on a 320 xdpi screen the result is 50 × 2 = 100. Returns
         * 0 when there is no actions layout to supply the metrics.
         */
        @JvmStatic
        fun getActionsHeightDp(host: AnimatedToolbarHost): Float {
            if (host.getActionsLayout() != null) {
                val displayMetrics = host.getActionsLayout()!!.resources.displayMetrics
                return Math.round(host.toDp(host.getActionsLayout()!!.height) * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).toFloat()
            } else {
                return 0f
            }
        }

        /**
         * Divides px by xdpi/160 and rounds, e.g. 300 px at 480 xdpi gives 300 / 3 = 100; returns
         * 0 when there is no actions layout to read the metrics from.
         */
        @JvmStatic
        fun convertToDp(host: AnimatedToolbarHost, px: Int): Float {
            if (host.getActionsLayout() != null) {
                return Math.round(px.toFloat() / (host.getActionsLayout()!!.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).toFloat()
            } else {
                return 0f
            }
        }

        @JvmStatic
        fun initSearchLayout(host: AnimatedToolbarHost) {
            // Height is 0 until the view has been laid out, so the work waits for the first global
            // layout callback; removing the listener first makes it run once rather than on every
            // later layout.
            host.getSearchLayout().viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    host.getSearchLayout().viewTreeObserver.removeOnGlobalLayoutListener(this)
                    host.setSearchTranslation(-host.getSearchLayout().height)
                    // The cast throws unless the layout's params are PercentRelativeLayout params;
                    // assigning them back is what applies the new bottom margin.
                    val params = host.getSearchLayout().layoutParams as PercentRelativeLayout.LayoutParams
                    params.setMargins(0, 0, 0, host.getBottomMargin())
                    host.getSearchLayout().layoutParams = params
                }
            })
        }

        @JvmStatic
        fun initFilterLayout(host: AnimatedToolbarHost) {
            // Same one-shot pattern as initSearchLayout, using the filter layout and the filter
            // margin.
            host.getFilterLayout().viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    host.getFilterLayout().viewTreeObserver.removeOnGlobalLayoutListener(this)
                    host.setFilterTranslation(-host.getFilterLayout().height)
                    val params = host.getFilterLayout().layoutParams as PercentRelativeLayout.LayoutParams
                    params.setMargins(0, 0, 0, host.getFilterMargin())
                    host.getFilterLayout().layoutParams = params
                }
            })
        }

        @JvmStatic
        fun scheduleHideActions(host: AnimatedToolbarHost) {
            // Clearing every pending callback and message on this handler first means repeated
            // calls restart the 3-second countdown instead of stacking hides.
            host.getActionsHandler().removeCallbacksAndMessages(null)
            host.getActionsHandler().postDelayed(object : Runnable {
                override fun run() {
                    host.hideBar()
                }
            }, 3000L)
        }

        @JvmStatic
        fun scheduleHideSearch(host: AnimatedToolbarHost) {
            // Same restartable countdown on the search handler; when it fires it calls
            // setActionsVisible(false).
            host.getSearchHandler().removeCallbacksAndMessages(null)
            host.getSearchHandler().postDelayed(object : Runnable {
                override fun run() {
                    host.setActionsVisible(false)
                }
            }, 3000L)
        }

        @JvmStatic
        fun showSearch(host: AnimatedToolbarHost) {
            // A SearchUi activity is collapsed first, even when the bar is already shown.
            if (host.getHostActivity() is SearchUi) {
                (host.getHostActivity() as SearchUi).setExpanded(false)
            }
            if (!host.isBarShown()) {
                // Search height is the label's plus the FAB's layout-params height, set before the
                // animation starts.
                host.setSearchHeight(host.getSearchLabel().layoutParams.height.toFloat() + host.getFab().layoutParams.height)
                host.setSearchBottomOffset(host.getBottomMargin().toFloat())
                val animatorSet = AnimatorSet()
                writeLog("fabHeight", host.getFabHeight().toString())
                val searchShow = ObjectAnimator.ofFloat(host.getSearchLayout(), "translationY", 0f, host.getSearchOffset())
                val actionsShow = ObjectAnimator.ofFloat(host.getActionsLayout(), "translationY", 0f, host.getActionsOffset())
                animatorSet.playTogether(searchShow, actionsShow)
                animatorSet.start()
                host.setSearchVisible(true)
            }
            // Called whether or not the animation ran.
            host.notifySearchShown()
        }

        @JvmStatic
        fun showFilter(host: AnimatedToolbarHost) {
            if (!host.isFilterVisible()) {
                // Mirrors showSearch for the filter panel, gated on the filter flag; the filter
                // actions layout reuses the actions offset.
                host.setFilterHeight(host.getFilterLabel().layoutParams.height.toFloat() + host.getFilterFab().layoutParams.height)
                host.setFilterBottomMargin(host.getFilterMargin().toFloat())
                val filterShow = ObjectAnimator.ofFloat(host.getFilterLayout(), "translationY", 0f, host.getFilterOffset())
                val actionsShow = ObjectAnimator.ofFloat(host.getFilterActionsLayout(), "translationY", 0f, host.getActionsOffset())
                val animatorSet = AnimatorSet()
                animatorSet.playTogether(filterShow, actionsShow)
                animatorSet.start()
                host.setFilterVisible(true)
            }
            // Like notifySearchShown, called even when the filter was already visible.
            host.notifyFilterShown()
        }
    }
}
