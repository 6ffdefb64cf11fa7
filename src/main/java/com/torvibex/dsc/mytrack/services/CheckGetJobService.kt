package com.torvibex.dsc.mytrack.services

import android.app.IntentService
import android.content.Intent
import b.a.a.a.k
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.logMessage
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import java.io.IOException

class CheckGetJobService : IntentService("deleteFCM")
{


    override fun onHandleIntent(intent: Intent?)
    {
        // Exactly one broadcast of this action is sent on every path, including the error path.
        val resultIntent = Intent(action)
        try
        {
            val manager: k = JobManagerProvider.getManager(applicationContext)

            // When j() plus i() is zero, the stored counter is reset before it is read below.
            if (manager.j() + manager.i() == 0)
            {
                AppPreferences.getInstance(applicationContext).resetJobsNum()
            }

            val jobsInQueue = AppPreferences.getInstance(applicationContext).jobsNum

            logMessage("CheckGetJobService", "Jobs count: $jobsInQueue", getLogInfo())

            val countReadyJobs = manager.j()
            val count = manager.i()

            logMessage(
                "CheckGetJobService",
                "jobsInQueue = $jobsInQueue, manager.countReadyJobs = $countReadyJobs, manager.count = $count manager.activeConsumerCount = ${manager.o()}",
                getLogInfo()
            )

            // Only the stored jobsNum decides "safe"; j() and i() are only logged here.
            if (jobsInQueue == 0)
            {
                resultIntent.putExtra("safe", true)
                sendBroadcast(resultIntent)
            }
            else
            {
                resultIntent.putExtra("safe", false)
                sendBroadcast(resultIntent)
            }
        }
        catch (e: IOException)
        {
            logMessage("CheckGetJobService", "error", getLogError())
            e.printStackTrace()
            // On an IOException the result is always reported as not safe.
            resultIntent.putExtra("safe", false)
            sendBroadcast(resultIntent)
        }
    }

    companion object
    {
        private const val LOGOUT_ACTION = "com.torvibex.demp.mytruck.ACTION_LOGOUT"

        val action: String
            get() = LOGOUT_ACTION
    }


}
