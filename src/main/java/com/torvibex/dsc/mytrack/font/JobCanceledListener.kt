package com.torvibex.dsc.mytrack.font

import b.a.a.a.d_2

object JobCanceledListener : d_2.a_2 {

    /**
     * Logs the result only and takes no further action.
     */
    override fun a(cancelResult: d_2) {
        log("JobCanceled", "canceled jobs ${cancelResult.a()} failed to cancel ${cancelResult.b()}")
    }
}
