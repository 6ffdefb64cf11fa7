/*
 * Reports by broadcast whether the stored job counter is zero. It reads queue counts from the
 * JobManager given by JobManagerProvider and the jobsNum counter from AppPreferences. It sends one
 * intent with the companion's action and a boolean "safe" extra, true only when jobsNum is 0. When
 * the queue holds no jobs, the counter is reset before it is read. An IOException still produces a
 * broadcast, with "safe" false.
 */
package com.torvibex.dsc.mytrack.services

import android.app.IntentService
import android.content.Intent
import com.birbit.android.jobqueue.JobManager
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import java.io.IOException

class CheckGetJobService : IntentService("deleteFCM")
{


    override fun onHandleIntent(intent: Intent?)
    {
        // The reply intent is built before the try so that the catch branch can send it as well.
        val resultIntent = Intent(action)
        try
        {
            val manager: JobManager = JobManagerProvider.getJobManager(applicationContext)

            // When no job is ready or queued at all, the stored counter is reset before it is read below.
            if (manager.countReadyJobs() + manager.count() == 0)
            {
                AppPreferences.getInstance(applicationContext).resetJobsNum()
            }

            val jobsInQueue = AppPreferences.getInstance(applicationContext).jobsNum

            writeLog("CheckGetJobService", "Jobs count: $jobsInQueue", getLogInfo())

            // The queue counts are read again after the possible reset, only for the log line.
            // They can differ from the earlier check if jobs are added or finish in between.
            val countReadyJobs = manager.countReadyJobs()
            val count = manager.count()

            writeLog(
                "CheckGetJobService",
                "jobsInQueue = $jobsInQueue, manager.countReadyJobs = $countReadyJobs, manager.count = $count manager.activeConsumerCount = ${manager.activeConsumerCount}",
                getLogInfo()
            )

            // Only the stored jobsNum decides "safe"; the queue counts are only logged here.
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
            writeLog("CheckGetJobService", "error", getLogError())
            e.printStackTrace()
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
