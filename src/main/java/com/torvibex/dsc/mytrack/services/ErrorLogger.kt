/*
 * Logs each Rx error it receives as an error-level entry tagged GeofenceService, using only the
 * throwable's message.
 */
package com.torvibex.dsc.mytrack.services

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

object ErrorLogger : Action1<Throwable> {
    override fun call(t: Throwable) {
        writeLog("GeofenceService", "onError " + t.message, getLogError())
    }

}
