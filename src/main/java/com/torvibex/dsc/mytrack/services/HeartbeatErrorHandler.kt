/*
 * Error handler for heartbeat subscriptions that logs the throwable's message at error level and
 * then completes the wakeful intent it was built with, releasing that intent's wake lock.
 */
package com.torvibex.dsc.mytrack.services

import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

class HeartbeatErrorHandler(val intent: Intent?) : Action1<Throwable> {
    override fun call(t: Throwable) {
        writeLog("HeartbeatService", "onError " + t.message, getLogError(), true)
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }
}
