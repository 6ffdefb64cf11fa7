/*
 * Receives each buffered event-bus item and writes a log line only when it equals the job's
 * updated or not-updated tag; any other event is ignored.
 */
package com.torvibex.dsc.mytrack.activities

import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.UpdateReturnPackageJob
import rx.functions.Action1

internal object UpdateStatusObserver : Action1<Any> {

    override fun call(event: Any?) {
        if (event == UpdateReturnPackageJob.updatedTag)
            writeLog("pele","UPDATED")
        if (event == UpdateReturnPackageJob.notUpdatedTag)
            writeLog("pele","UNUPDATED")
    }

}
