/*
 * Lists the tracking outcomes an order can have. Each constant supplies fixed display text plus a
 * primary and a secondary Android color resource.
 */
package com.torvibex.dsc.mytrack.model

import com.torvibex.dsc.mytruck.R

enum class TrackingStatus {
    NO_STATUS {
        override val appCounterpart: String
            get() = "No status"
        override val primaryColor: Int
            get() = R.color.grey_fab
        override val secondaryColor: Int
            get() = R.color.grey_shadow
    },

    OK {
        override val appCounterpart: String
            get() = "OK"
        override val primaryColor: Int
            get() = R.color.green_fab
        override val secondaryColor: Int
            get() = R.color.green_shadow
    },
    OK_EXCEPTION {
        override val appCounterpart: String
            get() = "OK with exception"
        override val primaryColor: Int
            get() = R.color.yellow_fab
        override val secondaryColor: Int
            get() = R.color.yellow_shadow
    },
    NOK_EXCEPTION {
        override val appCounterpart: String
            get() = "Not OK"
        override val primaryColor: Int
            get() = R.color.red_fab
        override val secondaryColor: Int
            get() = R.color.red_shadow
    };

    /**
     * Each constant returns fixed text here. For example, NOK_EXCEPTION gives "Not OK".
     */
    abstract val appCounterpart: String

    /**
     * This value and secondaryColor are R.color resource IDs, not ARGB values. They must be
     * resolved through Resources before drawing, and each constant pairs a fab color with its
     * shadow color.
     */
    abstract val primaryColor: Int
    abstract val secondaryColor: Int
}
