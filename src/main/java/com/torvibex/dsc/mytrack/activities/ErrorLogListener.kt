/*
 * Logs the message of any error passed to this RxJava error callback, tagged StopDetailActivity,
 * at error level.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

internal object ErrorLogListener : Action1<Throwable> {
    override fun call(t: Throwable) {
        writeLog("StopDetailActivity", "mSubscription onError " + t.message, getLogError())
    }
}
