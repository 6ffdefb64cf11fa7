/*
 * Handles the heartbeat alarm for the route stop named in the "stopID" extra. handleShipmentStart
 * runs for each on-road shipment, and if there is none the heartbeat alarm is cancelled. For the
 * matching stop, a departure status cancels the alarm and re-arms the heartbeat only when the stop
 * is not the shipment's last. Any other status schedules the next alarm and starts
 * HeartbeatService under a wake lock, together with the location service.
 */
package com.torvibex.dsc.mytrack.recievers

import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.content.WakefulBroadcastReceiver
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.cancelHeartbeatAlarm
import com.torvibex.dsc.mytrack.font.getLogNone
import com.torvibex.dsc.mytrack.font.handleShipmentStart
import com.torvibex.dsc.mytrack.font.setHeartbeatAlarm
import com.torvibex.dsc.mytrack.font.toShipmentIsOnRoad
import com.torvibex.dsc.mytrack.font.updateShipmentHeartbeat
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.services.HeartbeatService
import com.torvibex.dsc.mytrack.services.LocServiceForeground

class AlarmHeartbeatReceiver : WakefulBroadcastReceiver()
{


    /**
     * startWakefulService holds a wake lock until the started service releases it. The stop id
     * travels in the "stopID" extra, and the foreground location service is started alongside.
     */
    private fun startHeartbeatService(stopID: String, context: Context)
    {
        val intent = Intent(context, HeartbeatService::class.java)
        intent.putExtra("stopID", stopID)
        startWakefulService(context, intent)
        context.startService(Intent(context, LocServiceForeground::class.java))
    }

    /**
     * For each on-road shipment, the sequences of all its stops are collected and sorted
     * ascending. If the departed stop's sequence is not the largest, updateShipmentHeartbeat
     * re-arms the heartbeat. Example: [3, 1, 2] sorts to [1, 2, 3], so a stop with sequence 2
     * re-arms and one with sequence 3 only logs.
     */
    private fun setNextStopAlarm(currentStop: RouteStop, context: Context)
    {
        val shipments = AppPreferences.getInstance(context).shipments ?: listOf()
        for (shipment in shipments)
        {
            if (shipment.shipmentStatusMasterData.status.toShipmentIsOnRoad())
            {
                val sequences: MutableList<Int> = mutableListOf()

                for (stop in shipment.stops ?: listOf())
                {
                    sequences.add(stop.sequence)
                }
                sequences.sort()

                writeLog("AlarmHeartbeatReceiver", "sequences $sequences")

                for (stop in shipment.stops ?: listOf())
                {
                    if (stop.id == currentStop.id)
                    {
                        // last() would throw on an empty list, but this branch runs only after a
                        // stop matched, so the list holds at least that stop's sequence.
                        if (currentStop.sequence != sequences.last())
                        {
                            writeLog("AlarmHeartbeatReceiver", "setHeartbeatInterval ")
                            updateShipmentHeartbeat(shipment, context)
                        }
                        else
                        {
                            writeLog("AlarmHeartbeatReceiver", "this was last stop.")
                        }
                    }
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent)
    {


        writeLog("AlarmHeartbeatReceiver", "alarm received")
        // A missing extra yields null, so unless a stop has a null id, no stop-specific branch
        // below runs for this alarm.
        val stopID = intent.getStringExtra("stopID")
        writeLog("AlarmHeartbeatReceiver", "alarm received, stop: $stopID")
        val shipments = AppPreferences.getInstance(context).shipments ?: listOf()

        var foundActiveShipment = false

        for (shipment in shipments)
        {
            if (shipment.shipmentStatusMasterData.status.toShipmentIsOnRoad())
            {
                handleShipmentStart(shipment, context)
                foundActiveShipment = true
            }
        }

        // The shipments are scanned a second time, and only when at least one is on the road, to
        // locate the stop that fired the alarm.
        if (foundActiveShipment)
        {
            for (shipment in shipments)
            {
                if (shipment.shipmentStatusMasterData.status.toShipmentIsOnRoad())
                {
                    for (stop in shipment.stops ?: listOf())
                    {
                        if (stop.id == stopID)
                        {
                            // Statuses are compared by enum name strings. Either departure status
                            // ends heartbeats for this stop and hands over to the next one.
                            if (stop.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name
                                    || stop.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE.name)
                            {
                                writeLog("AlarmHeartbeatReceiver", "cancell alarm going to set it for te next stop", getLogNone(), true)
                                cancelHeartbeatAlarm(context)
                                writeLog("AlarmHeartbeatReceiver", "set next stop alarm", getLogNone(), true)
                                setNextStopAlarm(stop, context)
                            }
                            else
                            {
                                writeLog("AlarmHeartbeatReceiver", "sending heartbeat", getLogNone(), true)

                                // The next heartbeat alarm is scheduled here only on API 19 and
                                // up. On older versions only the service is started.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                {
                                    setHeartbeatAlarm(stop, context, false, false)
                                }

                                startHeartbeatService(stop.id, context)
                            }
                        }
                    }
                }
            }
        }
        else
        {
            writeLog("AlarmHeartbeatReceiver", "no active shipment")
            cancelHeartbeatAlarm(context)
        }
    }


}
