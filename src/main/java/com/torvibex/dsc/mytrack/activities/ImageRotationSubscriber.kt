/*
 * Logs each stage of an image rotation stream: errors, completion, and every emitted code, where 0
 * is logged as success and any other value as failure.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.writeLog
import rx.Subscriber

class ImageRotationSubscriber: Subscriber<Int>() {
    override fun onError(e: Throwable?) {
        writeLog("Image rotation", "Image rotation error")
    }

    override fun onCompleted() {
        writeLog("Image rotation", "Image rotation complete")
    }

    override fun onNext(result: Int) {
        if (result == 0) {
            writeLog("Image rotation", "Image rotation success")
        } else {
            writeLog("Image rotation", "Image rotation failed")
        }
    }

}
