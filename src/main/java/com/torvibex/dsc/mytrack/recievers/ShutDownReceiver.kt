/*
 * Sets the locked flag in AppPreferences whenever its broadcast arrives; the boot receiver sets
 * the same flag after a restart.
 */
package com.torvibex.dsc.mytrack.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvibex.dsc.mytrack.events.AppPreferences

class ShutDownReceiver : BroadcastReceiver()
{


    override fun onReceive(context: Context, intent: Intent)
    {
        AppPreferences.getInstance(context).setLocked(true)
    }


}
