package com.torvibex.dsc.mytrack.services

import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver
import com.torvibex.dsc.mytrack.font.LOG_TYPE_ERROR
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

/**
 * Logs the failure and completes the wakeful intent, so an error still releases its wake lock.
 */
class HeartbeatErrorHandler(val intent: Intent?) : Action1<Throwable> {
    override fun call(t: Throwable) {
        writeLog("HeartbeatService", "onError " + t.message, LOG_TYPE_ERROR, true)
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }
}
