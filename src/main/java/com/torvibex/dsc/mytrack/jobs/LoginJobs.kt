/*
 * Opens LoginActivity so the stored user can log in again. The companion can be called from any
 * Context, for example a job's application context. A launch happens only once per debug-log flag
 * cycle, because the flag is switched on just before the activity starts.
 */
package com.torvibex.dsc.mytrack.jobs

import android.content.Context
import android.content.Intent
import com.torvibex.dsc.mytrack.activities.LoginActivity
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.isDebugLogEnabled
import com.torvibex.dsc.mytrack.font.setDebugLogEnabled
import com.torvibex.dsc.mytrack.font.writeLog

class LoginJobs {

    companion object LoginLauncher {

        /**
         * 20000 ms, that is 20 seconds.
         */
        val timeoutMillis = 20000L

        fun startLogin(context: Context, loginReset: Boolean) {
            writeLog(context.packageName + " loginStart", "loginPageOpen " + isDebugLogEnabled() + " loginReset " + loginReset, getLogError())
            // Both conditions must hold. A call with loginReset false, or one made while debug
            // logging is already on, only writes the log line.
            if (!isDebugLogEnabled() && loginReset) {
                // Set before starting the activity, so later calls skip the launch while
                // isDebugLogEnabled reports true.
                setDebugLogEnabled(true)
                writeLog(context.packageName + " loginStart", "starting login page", getLogError())
                val intent = Intent(context, LoginActivity::class.java)
                // Needed to start an activity from a non-Activity context such as the application
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If LoginActivity is already in the task, the activities above it are cleared and
                // it is reused.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The extras tell LoginActivity this is a relogin and pass the saved login name
                // from preferences.
                intent.putExtra("doRelogin", true)
                intent.putExtra("loginName", AppPreferences.getInstance(context).getLogin())
                context.startActivity(intent)
            }
        }
    }
}
