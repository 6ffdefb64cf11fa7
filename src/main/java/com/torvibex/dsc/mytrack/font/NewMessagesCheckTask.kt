/*
 * Looks through stored messages for one that is unread and was not sent from the mobile side. At
 * the first one found, it posts a key on the event bus and returns true.
 */
package com.torvibex.dsc.mytrack.font

import android.content.Context
import android.os.AsyncTask

import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus

/**
 * Check if there are any unread messages.
 */
class NewMessagesCheckTask: AsyncTask<Context,Void, Boolean>() {

    /**
     * Only the first context is used.
     */
    public override fun doInBackground(vararg ctx: Context): Boolean {

        // If no messages are stored, the loop is skipped and the result is false.
        AppPreferences.getInstance(ctx[0]).messages?.let {
            for (message in it) {
                if (!message.read  && message.direction != "MOBILE_TO_BACKEND") {
                    ObjectEventBus.instance.post(NewMessagesCheckTask.newMessagesKey)
                    return true
                }
            }
        }

        return false
    }

    companion object {
        val newMessagesKey = "has_new_messages"
    }
}
