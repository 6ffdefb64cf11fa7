/*
 * Logs the battery level from EXTRA_LEVEL, using 0 when the extra is missing, followed by a
 * percent sign. It then asks AppPreferences to repair the alarm if needed, so each broadcast this
 * receiver gets also triggers that check.
 */
package com.torvibex.dsc.mytrack.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog

class BatteryReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context, intent: Intent)
    {

        val batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)


        writeLog("BATTERY", "$batteryLevel%", getLogInfo(), true)

        AppPreferences.getInstance(context).repairAlarmIfNeeded()
    }
}
