/*
 * Enumerates shipment statuses, each constant overriding a Context-resolved label, a pair of
 * colour resource ids and its allowed next statuses. Following availableActions,
 * CONFIRMED_BY_DRIVER leads to WORK_STARTED, then ON_THE_WAY, then WORK_FINISHED, with
 * WORK_INTERRUPTED and WORK_RESUMED as a detour back onto ON_THE_WAY.
 */
package com.torvibex.dsc.mytrack.model

import android.content.Context
import com.torvibex.dsc.mytruck.R

enum class ShipmentStatus {

    /**
     * No next status is offered from here, as with REJECTED_BY_DRIVER, CANCELLED and
     * WORK_FINISHED.
     */
    SENT_TO_DRIVER {
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.SENT_TO_DRIVER)
        override val availableActions
            get() = null
        override val primaryColor: Int
            get() = R.color.blue_fab
        override val secondaryColor: Int
            get() = R.color.blue_shadow
    },

    CONFIRMED_BY_DRIVER {
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.CONFIRMED_BY_DRIVER)
        // The getter builds a new array on each read, and it may name constants declared later
        // because its body runs only when read, after all constants exist.
        override val availableActions
            get() = arrayOf(WORK_STARTED)
        override val primaryColor: Int
            get() = R.color.green_fab
        override val secondaryColor: Int
            get() = R.color.green_shadow
    },

    ON_THE_WAY {
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.ON_THE_WAY)
        // Only ON_THE_WAY and WORK_STARTED offer WORK_INTERRUPTED, and only ON_THE_WAY leads to
        // WORK_FINISHED.
        override val availableActions
            get() = arrayOf(WORK_INTERRUPTED, WORK_FINISHED)
        override val primaryColor: Int
            get() = R.color.green_fab
        override val secondaryColor: Int
            get() = R.color.green_shadow
    },
    WORK_RESUMED {
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.WORK_RESUMED)
        // Resuming never returns to WORK_STARTED; its only way on is ON_THE_WAY.
        override val availableActions
            get() = arrayOf(ON_THE_WAY)
        override val primaryColor: Int
            get() = R.color.green_fab
        override val secondaryColor: Int
            get() = R.color.green_shadow
    },

    WORK_STARTED {
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.WORK_STARTED)
        override val availableActions
            get() = arrayOf(WORK_INTERRUPTED, ON_THE_WAY)
        override val primaryColor: Int
            get() = R.color.green_fab
        override val secondaryColor: Int
            get() = R.color.green_shadow
    },

    REJECTED_BY_DRIVER {
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.REJECTED_BY_DRIVER)
        override val availableActions
            get() = null
        override val primaryColor: Int
            get() = R.color.red_fab
        override val secondaryColor: Int
            get() = R.color.red_shadow
    },

    WORK_INTERRUPTED{
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.WORK_INTERUPTED)
        // From an interruption the only next status is WORK_RESUMED, never WORK_FINISHED directly.
        override val availableActions
            get() = arrayOf(WORK_RESUMED)
        override val primaryColor: Int
            get() = R.color.yellow_fab
        override val secondaryColor: Int
            get() = R.color.yellow_shadow
    },

    /**
     * CANCELLED and WORK_FINISHED share the grey colour pair, so colour alone does not tell them
     * apart.
     */
    CANCELLED{
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.CANCELLED)
        override val availableActions
            get() = null
        override val primaryColor: Int
            get() = R.color.grey_fab
        override val secondaryColor: Int
            get() = R.color.grey_shadow
    },

    WORK_FINISHED {
        override fun getAppCounterpart(context: Context): String = context.getString(R.string.WORK_FINISHED)
        override val availableActions
            get() = null
        override val primaryColor: Int
            get() = R.color.grey_fab
        override val secondaryColor: Int
            get() = R.color.grey_shadow
    };

    /**
     * These are R.color resource ids, not packed colour values; each constant pairs a fab id here
     * with the matching shadow id below.
     */
    abstract val primaryColor: Int

    abstract val secondaryColor: Int

    /**
     * Null rather than an empty array marks a status with no next step, so callers must null-check
     * before iterating.
     */
    abstract val availableActions: Array<ShipmentStatus>?

    abstract fun getAppCounterpart(context: Context): String
}
