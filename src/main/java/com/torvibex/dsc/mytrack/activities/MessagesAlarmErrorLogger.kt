/*
 * Handles a failed message-alarm subscription by writing its error message to the log at error
 * level.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

internal object MessagesAlarmErrorLogger : Action1<Throwable> {
    override fun call(err: Throwable) {
        writeLog("ShipmentDetailActivity", "mSubscriptionMessagesAlarms onError " + err.message, getLogError())
    }
}
