/*
 * Logs which jobs a queued cancel request cancelled and which it failed to cancel.
 */
package com.torvibex.dsc.mytrack.font

import com.birbit.android.jobqueue.CancelResult

object JobCanceledListener : CancelResult.AsyncCancelCallback {

    override fun onCancelled(cancelResult: CancelResult) {
        writeLog("JobCanceled", "canceled jobs ${cancelResult.cancelledJobs} failed to cancel ${cancelResult.failedToCancel}")
    }
}
