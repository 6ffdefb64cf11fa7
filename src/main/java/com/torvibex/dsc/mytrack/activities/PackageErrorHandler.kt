/*
 * Error callback for the package-update event subscription: it writes the throwable's message to
 * the error log and takes no other action.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

internal object PackageErrorHandler : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        writeLog("ReturnablePackageActivity", "mSubscription onError " + throwable.message, getLogError())
    }
}
