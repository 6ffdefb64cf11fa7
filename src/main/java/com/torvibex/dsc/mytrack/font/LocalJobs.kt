package com.torvibex.dsc.mytrack.font

import android.content.Context

import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.OrderStatusJob
import com.torvibex.dsc.mytrack.jobs.ShipmentStatusJob
import com.torvibex.dsc.mytrack.jobs.StopStatusJob
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.StopStatus
import com.google.gson.Gson

/**
 * Adds pending jobs to a queue at given coordinates.
 *
 * @param context app context
 * @param latitude latitude coordinate
 * @param longitude longitude coordinate
 */
fun addPendingJobs(context: Context, latitude: Double, longitude: Double) {
    writeLog("LocalJobs", "doJobs")
    val jobManager = JobManagerProvider.getJobManager(context)
    val localJobs = AppPreferences.getInstance(context).getLocalJobs()
    // One stored entry can produce up to three jobs if more than one of code, name and sender is
    // set.
    synchronized(AppPreferences.getInstance(context).getLocalJobs()) {
        localJobs.forEach {
            if (it.code != null) {
                val job = ShipmentStatusJob(it.subject, it.code, it.uuid, latitude, longitude, it.recipient, it.body)
                jobManager.addMyJobInBackground(job, context)
                writeLog("LocalJobs", "added job:$job")
            }
            if (it.name != null) {
                val job = StopStatusJob(it.subject, it.type, it.name, it.uuid, latitude, longitude, it.address, it.recipient, it.body)
                // Returnable package jobs are scheduled only for enabled stops whose status is
                // DEPARTURE_FROM_DESTINATION, and before the stop job is added.
                if (job.stopJson != null && it.isEnabled) {
                    val stop: RouteStop = Gson().fromJson(it.name, RouteStop::class.java)
                    if (it.subject == StopStatus.DEPARTURE_FROM_DESTINATION.name) {
                        scheduleReturnablePackageJobs(jobManager, context, stop, latitude, longitude)
                    }
                }
                jobManager.addMyJobInBackground(job, context)
                writeLog("LocalJobs", "added job:$job")
            }
            if (it.sender != null) {
                val job = OrderStatusJob(it.subject, it.sender, it.note, it.reference, it.status, it.comment, it.uuid, latitude, longitude, it.recipient, it.body)
                jobManager.addMyJobInBackground(job, context)
                writeLog("LocalJobs", "added job:$job")
            }
        }
        // Cleared inside the lock so no entry is queued twice; the empty list is then stored back.
        localJobs.clear()
    }
    // Remove old jobs
    AppPreferences.getInstance(context).setLocalJobs(localJobs)
}

/**
 * Adds pending jobs at the stored GPS coordinates
 *
 * @param context app context
 */
fun addPendingJobsAtHome(context: Context) {
    // Uses the last stored coordinates rather than a fresh location fix.
    AppPreferences.getInstance(context).getGpsCoordinates().run {
        addPendingJobs(context, lat, lon)
    }
}
