/*
 * Writes one log line when a shipment switches to ON_THE_WAY. The caller does all the rest of the
 * work.
 */
package com.torvibex.dsc.mytrack.jobs

import android.content.Context
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog

object ShipmentJobs {

    /**
     * Called just before a started or resumed shipment is switched to ON_THE_WAY. The caller
     * itself queues the status record, starts the location service, saves the shipment (which
     * re-arms the geofence and departure alarm) and posts the refresh, so all that is left here is
     * to record the automatic start in the log file.
     */
    fun onShipmentStarted(context: Context) {
        // The tag starts with the package name, so the line reads "<package> ShipmentJobs".
        writeLog(context.packageName + " ShipmentJobs", "shipment started, going ON_THE_WAY", getLogInfo(), true)
    }
}
