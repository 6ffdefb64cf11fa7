/*
 * Sends a Heartbeat tagged with a uuid in a persisted job that needs a network and has no group,
 * so it is not held behind other groups. Unlike the master data jobs, onRun never rethrows. A
 * successful response updates the job counter in AppPreferences. A 401, a 5xx or a transport error
 * queues a fresh copy of the job through resendJob, so shouldReRunOnThrowable is reached only when
 * onRun throws outside those callbacks. shouldResend keeps a discard counter in AppPreferences and
 * is not called from this class.
 */
package com.torvibex.dsc.mytrack.jobs

import android.content.Context
import android.os.Looper
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.api.HeartbeatSender
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.addDelayedJobInBackground
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.Heartbeat
import rx.functions.Action1

/**
 * Both values are constructor properties, so resendJob can rebuild an identical job from them.
 */
class HeartbeatJob(private val heartbeat: Heartbeat, val uuid: String) : Job(Params(1000).requireNetwork().persist()){

    override fun onAdded() {
        writeLog("HeartbeatJob", "onAdded ", getLogInfo())
    }

    /**
     * The new job carries the same heartbeat and uuid. loginReset appears only in the log line.
     */
    private fun resendJob(loginReset: Boolean) {
        val job = HeartbeatJob(heartbeat, uuid)
        writeLog(HeartbeatJob::class.java.name + " resendJob", "loginReset $loginReset ${job.uuid} ${job.runGroupId}")
        JobManagerProvider.getJobManager(applicationContext).addDelayedJobInBackground(job)
    }

    override fun onRun() {
        // Looper.prepare throws if the thread already has a Looper, so it is called only when the
        // worker thread lacks one.
        if(Looper.myLooper() == null){
            Looper.prepare()
        }

        val sender = HeartbeatSender(heartbeat, uuid)
        sender.sendHeartbeat(applicationContext).subscribe(object: Action1<retrofit2.Response<Void>> {
                    override fun call(serverResult: retrofit2.Response<Void>) {

                        writeLog("HeartbeatJob","serverResult ${serverResult.code()} uuid=$uuid" , getLogInfo(),true)
                        // Only a 2xx status counts as delivered and updates the counter in
                        // AppPreferences, passing false.
                        if (serverResult.isSuccessful) {
                            AppPreferences.getInstance(applicationContext).updateJobsNum(false, applicationContext)
                        } else if (serverResult.code() == 401 || serverResult.code() >= 500) {
                            // A 401 marks the resend as a login reset. Any other non-2xx response
                            // but a server error is dropped: a resend would be refused again.
                            resendJob(serverResult.code() == 401)
                        }
                    }

                }, object: Action1<Throwable>{
                    override fun call(throwable: Throwable) {
                        writeLog("HeartbeatJob", "onError " + throwable.message + " ", getLogError(), true)
                        // Network or parsing failures resend without the login-reset flag.
                        resendJob(false)
                    }

                })
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("HeartbeatJob", "shouldReRun " + throwable.message)
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    /**
     * Bumps discardedHeartbeats, then decides. Above 500 jobs it returns true three times (discarded
     * 0, 1, 2), then false once and resets to 0. At 500 or fewer it always returns true and
     * resets.
     */
    fun shouldResend(context: Context): Boolean {
        val jobsNum = AppPreferences.getInstance(context).jobsNum
        val discarded = AppPreferences.getInstance(context).discardedHeartbeats
        // The count is raised before the branch. For example, with jobsNum 600, calls that see 0,
        // 1 and 2 store 1, 2 and 3 and return true. The next call sees 3, returns false and resets
        // the count to 0.
        AppPreferences.getInstance(context).setDiscardedHeartbeats(discarded + 1)
        if(jobsNum > 500 && discarded < 3){
            return true
        } else if(jobsNum > 500 && discarded >= 3){
            AppPreferences.getInstance(context).setDiscardedHeartbeats(0)
            return false
        }
        AppPreferences.getInstance(context).setDiscardedHeartbeats(0)
        return true
    }

}
