/*
 * Rx error callback that writes each throwable's message to the error log under the
 * "GalleryActivity" tag.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import rx.functions.Action1

object ErrorLogger : Action1<Throwable> {
    override fun call(error: Throwable) {
        writeLog("GalleryActivity", "onError ${error.message}", getLogError())
    }
}
