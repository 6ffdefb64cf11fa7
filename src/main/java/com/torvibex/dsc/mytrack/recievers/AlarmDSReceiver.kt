/*
 * Receives the departure alarm, logs it and posts the companion's action string on the shared
 * ObjectEventBus. Any subscriber listening for that string is notified; the companion also exposes
 * a fixed request code.
 */
package com.torvibex.dsc.mytrack.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.writeLog

class AlarmDSReceiver : BroadcastReceiver()
{

    override fun onReceive(context: Context, intent: Intent)
    {
        writeLog("departure_alarm", "alarm received")
        ObjectEventBus.instance.post(getAction())

    }

    companion object
    {
        fun getRequestCode(): Int
        {
            return 1313
        }

        fun getAction(): String
        {
            return "alarmDS_received"
        }
    }

}
