/*
 * Lists the stop statuses. Each constant overrides four methods: a display label, a primary and a
 * secondary colour resource, and a list of follow-up actions. Several constants share a label and
 * colours, so the label alone cannot tell them apart. Enum.valueOf matches the constant names, not
 * the labels.
 */
package com.torvibex.dsc.mytrack.model

import com.torvibex.dsc.mytruck.R

enum class StopStatus {
    NO_STATUS {
        override fun getAppCounterpart(): String {
            return "NO STATUS"
        }

        // The colour methods return R.color resource ids, not colour values. Resolve them through
        // Android resources before painting.
        override fun getPrimaryColor(): Int {
            return R.color.grey_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.grey_shadow
        }

        // Every constant returns null here, so callers must handle null before iterating over the
        // actions.
        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    },
    ARRIVAL {
        override fun getAppCounterpart(): String {
            return "ARRIVAL"
        }

        override fun getPrimaryColor(): Int {
            return R.color.green_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.green_shadow
        }

        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    },
    /**
     * Uses the same label and green colours as ARRIVAL; only the constant itself tells the two
     * apart.
     */
    ARRIVAL_TO_DESTINATION {
        override fun getAppCounterpart(): String {
            return "ARRIVAL"
        }

        override fun getPrimaryColor(): Int {
            return R.color.green_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.green_shadow
        }

        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    },
    /**
     * The dock statuses use the same blue pair as both departure statuses.
     */
    LOCATED_AT_DOCK {
        override fun getAppCounterpart(): String {
            return "AT DOCK"
        }

        override fun getPrimaryColor(): Int {
            return R.color.blue_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.blue_shadow
        }

        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    },
    OUT_OF_DOCK {
        override fun getAppCounterpart(): String {
            return "OUT OF DOCK"
        }

        override fun getPrimaryColor(): Int {
            return R.color.blue_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.blue_shadow
        }

        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    },
    /**
     * HANDLING_OF_PACKAGING_UNIT is the only status shown in yellow.
     */
    HANDLING_OF_PACKAGING_UNIT {
        override fun getAppCounterpart(): String {
            return "HANDLING"
        }

        override fun getPrimaryColor(): Int {
            return R.color.yellow_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.yellow_shadow
        }

        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    },
    /**
     * DEPARTURE_DELAYED is the only status shown in red, even though its name marks it as a
     * departure.
     */
    DEPARTURE_DELAYED {
        override fun getAppCounterpart(): String {
            return "DELAYED"
        }

        override fun getPrimaryColor(): Int {
            return R.color.red_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.red_shadow
        }

        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    },
    /**
     * Shares the label DEPARTURE and the blue colours with DEPARTURE below.
     */
    DEPARTURE_FROM_DESTINATION {
        override fun getAppCounterpart(): String {
            return "DEPARTURE"
        }

        override fun getPrimaryColor(): Int {
            return R.color.blue_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.blue_shadow
        }

        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    },
    DEPARTURE {
        override fun getAppCounterpart(): String {
            return "DEPARTURE"
        }

        override fun getPrimaryColor(): Int {
            return R.color.blue_fab
        }

        override fun getSecondaryColor(): Int {
            return R.color.blue_shadow
        }

        override fun getAvailableActions(): Array<StopStatus>? {
            return null
        }
    };

    /**
     * These four methods are abstract, so any new constant must override all of them to compile.
     */
    abstract fun getAppCounterpart(): String
    abstract fun getPrimaryColor(): Int
    abstract fun getSecondaryColor(): Int
    abstract fun getAvailableActions(): Array<StopStatus>?
}
