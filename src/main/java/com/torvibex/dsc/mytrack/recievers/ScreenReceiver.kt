package com.torvibex.dsc.mytrack.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Only screen-off is matched; any other action has no effect.
 */
class ScreenReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context, intent: Intent)
    {
        when (intent.action)
        {
            Intent.ACTION_SCREEN_OFF ->
            {
                // no action is taken when the screen turns off
            }
        }
    }
}
