/*
 * Error callback for the messages and alarm subscription: it writes the throwable's message to the
 * error log and does nothing else.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

internal object MessagesErrorHandler : Action1<Throwable>  {
    override fun call(throwable: Throwable) {
        writeLog("OrderDetailActivity", "mSubscriptionMessagesAndAlarm onError " + throwable.message, getLogError())
    }
}
