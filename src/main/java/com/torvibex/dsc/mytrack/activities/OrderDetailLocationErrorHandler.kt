/*
 * Rx error callback that logs the throwable's message as an mLocSub error under
 * OrderDetailActivity, passing getLogError().
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

object OrderDetailLocationErrorHandler : Action1<Throwable> {
    override fun call(t: Throwable) {
        writeLog("OrderDetailActivity", "mLocSub onError ${t.message}", getLogError())
    }
}
