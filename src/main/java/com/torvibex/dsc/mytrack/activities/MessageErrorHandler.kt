/*
 * Rx error callback set on MessagesActivity's event-bus subscription; it logs the throwable's
 * message through writeLog.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

object MessageErrorHandler : Action1<Throwable> {
    override fun call(t: Throwable) {
        writeLog("MessageActivity", "mSubscription onError ${t.message}", getLogError())
    }
}
