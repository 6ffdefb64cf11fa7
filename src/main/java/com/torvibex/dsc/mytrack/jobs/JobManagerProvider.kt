/*
 * Builds one job queue for the whole process on first use and hands the same one back after that.
 */
package com.torvibex.dsc.mytrack.jobs

import android.content.Context
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration

/**
 * The one job queue of the app. Persistent jobs are kept under the "mytruck_jobs" id, so a restart
 * picks them up again.
 */
object JobManagerProvider {

    /**
     * Set on the first call and never cleared.
     */
    private var jobManager: JobManager? = null

    /**
     * The context is needed only for the first call, which builds the queue on the application
     * context.
     */
    @Synchronized
    fun getJobManager(context: Context?): JobManager {
        if (jobManager == null) {
            // Throws if the first call passes null. Up to 3 consumers run, about one for every 3
            // queued jobs, and idle ones stop after 120 seconds.
            val configuration = Configuration.Builder(context!!.applicationContext)
                    .id("mytruck_jobs")
                    .minConsumerCount(1)
                    .maxConsumerCount(3)
                    .loadFactor(3)
                    .consumerKeepAlive(120)
                    .build()
            jobManager = JobManager(configuration)
        }
        return jobManager!!
    }
}
