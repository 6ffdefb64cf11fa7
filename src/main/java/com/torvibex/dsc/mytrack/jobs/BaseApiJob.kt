package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import retrofit2.Response
import rx.Observable
import java.io.IOException

abstract class BaseApiJob : Job(Params(1000)
        .groupBy("setStatusJob").requireNetwork().persist()) {
    /**
     * Stays true through rerun() until clearResending() or shouldReRunOnThrowable() resets it, so
     * finishJob() keeps rerunning while it is set.
     */
    var isResending: Boolean = false
        private set
    var retryCount: Int = 0
        private set

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        writeLog(javaClass.name, "onCancel " + logTag, getLogError())
    }

    /**
     * A framework retry starts from a clean state: no pending resend and no accumulated delay.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog(javaClass.name, "shouldReRunOnThrowable " + logTag, getLogError())
        this.isResending = false
        retryCount = 0

        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    abstract val logTag: String

    /**
     * Must run after resendJob() for a resend to happen; otherwise it counts the job as finished
     * in AppPreferences.
     */
    @Throws(IOException::class)
    protected fun finishJob() {
        if (isResending) {
            writeLog(javaClass.name, "jobFinished retry " + retryCount + " " + isResending, getLogError())
            // Incremented before rerun() so the next resendJob() waits 2 ms longer.
            retryCount++
            rerun()
        } else {
            writeLog(javaClass.name, "jobFinished finished " + retryCount, getLogError())
            AppPreferences.getInstance(applicationContext).updateJobsNum(false, applicationContext)
        }
    }

    @Throws(IOException::class)
    protected abstract fun rerun()

    /**
     * Blocks the calling thread; retryCount 3 sleeps timeoutMillis + 6 ms.
     */
    protected fun resendJob() {
        writeLog(javaClass.name, "resendJob " + logTag, getLogError())
        // Set before sleeping so the following finishJob() takes the rerun branch.
        isResending = true
        Thread.sleep(LoginJobs.timeoutMillis + retryCount * 2.toLong())
    }

    protected fun clearResending() {
        isResending = false
    }

    override fun onAdded() {
        writeLog(javaClass.simpleName, "onAdded $logTag")
    }

    override fun onRun() {
        rerun()
    }

    /**
     * Sends one status update. 201 ends the job. No answer, 401 (the token was refreshed
     * meanwhile) or a server error sends the same update again after the resend delay, keeping its
     * place in the group; any other code is a refusal that a resend cannot change, so the job ends.
     * Every answer is posted on the bus, where the geofence service and the order screen wait for
     * the 201.
     */
    protected fun send(request: Observable<out Response<*>>) {
        var resend = true
        request.subscribe({
            writeLog(javaClass.simpleName, "response ${it.code()} $logTag")
            resend = it.code() == 401 || it.code() >= 500
            ObjectEventBus.instance.post(it)
        }, {
            writeLog(javaClass.simpleName, "onError " + it.message, getLogError())
        })
        if (resend) resendJob() else clearResending()
        finishJob()
    }
}
