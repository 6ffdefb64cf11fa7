/*
 * Rx error callback that logs the throwable's message as a messages-and-alarm subscription error
 * under OrderDetailActivity, passing getLogError().
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

object OrderDetailMessagesErrorHandler : Action1<Throwable> {
    override fun call(t: Throwable) {
        writeLog("OrderDetailActivity", "mSubscriptionMessagesAndAlarm onError ${t.message}", getLogError())
    }
}
