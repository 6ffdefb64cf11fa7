package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.logError
import com.torvibex.dsc.mytrack.font.writeLog

/**
 * The error is only logged, not rethrown. A null message is logged as the text "null".
 */
internal object MessagesAlarmErrorLogger : rx.m.b<Throwable> {
    override fun a(err: Throwable) {
        writeLog("ShipmentDetailActivity", "mSubscriptionMessagesAlarms onError " + err.message, logError)
    }
}
