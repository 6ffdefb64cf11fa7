/*
 * Restores tracking work after a restart. It starts the foreground location service and re-arms
 * the heartbeat for each stored shipment whose status counts as on the road. It then sets the
 * locked flag in AppPreferences and re-schedules the stored departure alarm if that time is still
 * ahead. The departure alarm targets AlarmDSReceiver.
 */
package com.torvibex.dsc.mytrack.recievers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.getLogNone
import com.torvibex.dsc.mytrack.font.toShipmentIsOnRoad
import com.torvibex.dsc.mytrack.font.updateShipmentHeartbeat
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.services.LocServiceForeground

class AlarmAfterBootReceiver: BroadcastReceiver()
{


    override fun onReceive(context: Context, intent: Intent)
    {

        writeLog("AlarmAfterBootReceiver", "DEVICE WAS REBOOTED", getLogNone(), true)

        context.startService(Intent(context, LocServiceForeground::class.java))

        // A null shipment list is treated as empty, so no heartbeat is re-armed.
        val shipments = AppPreferences.getInstance(context).shipments ?: listOf()
        for(shipment in shipments)
        {
            if(shipment.shipmentStatusMasterData.status.toShipmentIsOnRoad())
            {
                writeLog("AlarmAfterBootReceiver", "DEVICE WAS REBOOTED set alarm again", getLogNone(), true)
                updateShipmentHeartbeat(shipment, context)
            }
        }
        AppPreferences.getInstance(context).setLocked(true)

        val awakeTime = AppPreferences.getInstance(context).alarmDs

        // alarmDs is compared as wall-clock milliseconds, so a time that is already past is
        // skipped and no alarm is set for it.
        if (awakeTime > System.currentTimeMillis())
        {
            val alarmIntent = Intent(context, AlarmDSReceiver::class.java)

            val pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // An alarm with an equal PendingIntent (same receiver, request code 0) is cancelled
            // first, so the new one replaces it instead of adding a second.
            alarmManager.cancel(pendingIntent)


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // Above API 22 the time is registered as an alarm clock. API 19 to 22 use setExact
                // with RTC_WAKEUP, and older versions use plain set.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                    alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(awakeTime, pendingIntent), pendingIntent)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, awakeTime, pendingIntent)
                }
            } else
            {
                alarmManager.set(AlarmManager.RTC_WAKEUP, awakeTime, pendingIntent)
            }

        }


    }


}
