/*
 * Rx error callback for the master-packages screen's event-bus subscription; it logs the
 * throwable's message, passing getLogError() to writeLog.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

object MasterPackageErrorHandler : Action1<Throwable> {
    override fun call(t: Throwable) {
        writeLog("MasterPackageActivity", "mSubscription onError ${t.message}", getLogError())
    }
}
