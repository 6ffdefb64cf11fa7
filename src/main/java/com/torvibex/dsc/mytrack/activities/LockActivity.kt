/*
 * Provides the PIN lock screen that sits in front of the rest of the app. The login button hashes
 * the typed PIN and compares it with the stored hash. On a match it clears the lock flag and
 * reopens the intent passed in as "callIntent", or MainActivity if there is none. The "forgot"
 * link starts a logout flow: it starts CheckGetJobService and registers safeReceiver for the
 * service's broadcast, and logout happens only if that broadcast reports safe. onResume does
 * several things. It sends the user to LoginActivity when no PIN is stored. It swaps the login
 * button for a store button when Google Play services is too old. It colours the sync icon from
 * the job counts and keeps it updated from the string event bus.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatEditText
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.StringEventBus
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.getMinPlayServicesVersion
import com.torvibex.dsc.mytrack.font.getVersionString
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.logout
import com.torvibex.dsc.mytrack.font.md5Hash
import com.torvibex.dsc.mytrack.font.setDebugLogEnabled
import com.torvibex.dsc.mytrack.font.showNoConnectionSnackbar
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.services.CheckGetJobService
import com.torvibex.dsc.mytruck.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class LockActivity : AppCompatActivity() {

    /**
     * Replaced on every onResume and released only in onDestroy.
     */
    private var subscription: Subscription? = null
    private val eventBus: StringEventBus = StringEventBus.instance

    /**
     * Registered only by the logout dialog's OK button. It unregisters itself after handling one
     * broadcast, so each confirmation gets at most one answer. A missing "safe" extra counts as
     * false, which shows the no-connection snackbar instead of logging out.
     */
    val safeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            // When this returns early, the receiver stays registered and waits for the next
            // broadcast.
            if (context == null || intent == null) return

            val safe = intent.getBooleanExtra("safe", false)
            writeLog("LockActivity", "safe = $safe", getLogInfo(), true)
            if (safe) {
                logout(this@LockActivity)
            } else {
                showNoConnectionSnackbar(this@LockActivity, this@LockActivity.findViewById<LinearLayout>(ViewIds.activity_lock))
            }
            context.unregisterReceiver(this)

        }
    }

    private object LogErrorHandler : Action1<Throwable> {
        override fun call(error: Throwable) {
            writeLog("LockActivity", "mSubscription onError " + error.message, getLogError(), true)
        }
    }

    /**
     * The Cancel button only needs the default dismiss behaviour.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Do nothing.
        }
    }

    /**
     * Used both on every onResume and when logout is confirmed. The service's broadcast is what
     * safeReceiver listens for.
     */
    private fun startCheckJobService() {
        val serviceIntent = Intent(this, CheckGetJobService::class.java)
        startService(serviceIntent)
    }

    private fun showLogoutDialog() {

        val builder = AlertDialog.Builder(this)
        with(builder) {
            setTitle(this@LockActivity.getText(R.string.are_you_sure_that_you_want_to_logout))
            setMessage(this@LockActivity.getText(R.string.all_application_data_will_deleted))
            setPositiveButton(this@LockActivity.getText(R.string.ok), DialogInterface.OnClickListener { _, _ ->
                startCheckJobService()
                // Logout is not done here. It waits until the service reports back with safe set
                // to true.
                this@LockActivity.registerReceiver(safeReceiver, IntentFilter(CheckGetJobService.action))
            })
            setNegativeButton(this@LockActivity.getText(R.string.cancel), NoOpClickListener)
        }
        val dialog = builder.create()
        dialog.show()
        applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)

    }

    fun showIncorrectPinSnackbar() {

        val editText = findViewById<TextInputEditText>(ViewIds.editText)
        // The wrong PIN is cleared so the user types the next attempt from scratch.
        editText.text?.clear()
        val snackbar = Snackbar.make(findViewById<LinearLayout>(ViewIds.activity_lock), getText(R.string.incorrect_pin), Snackbar.LENGTH_LONG)
        snackbar.show()
        applyFontsToView(this, snackbar.view as ViewGroup)
    }

    override fun attachBaseContext(base: Context) {
        val language = AppPreferences.getInstance(base).language

        if (language.length > 0) {
            val context = LocaleHelper.wrap(base, language)
            super.attachBaseContext(context)
        } else
            super.attachBaseContext(base)

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)

        // Debug logging is switched off every time the lock screen is created.
        setDebugLogEnabled(false)
        writeLog("LockActivity", "ONCREATE", getLogInfo(), true)

        with(findViewById<TextView>(ViewIds.mVersion)) { text = getVersionString(this@LockActivity) }
        // The field is pre-filled with the saved login name. Only the PIN field is checked below.
        with(findViewById<TextInputEditText>(ViewIds.editTextName)) { setText(AppPreferences.getInstance(this@LockActivity).getLogin()) }

        with(findViewById<Button>(ViewIds.mMarketButton)) {
            setOnClickListener {

                try {
                    writeLog("LockActivity", "mMarketButton", getLogInfo(), true)
                    // Opens the store page for Google Play services. The screen finishes only if
                    // an app can handle the market link. Otherwise ActivityNotFoundException is
                    // caught and a snackbar is shown instead.
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")).let { marketIntent ->
                        startActivity(marketIntent)
                        finish()
                    }
                } catch (anfe: ActivityNotFoundException) {
                    val snackbar = Snackbar.make(this@LockActivity.findViewById<LinearLayout>(ViewIds.activity_lock), getString(R.string.not_market_app), Snackbar.LENGTH_LONG)
                    snackbar.show()
                    applyFontsToView(this@LockActivity, snackbar.view as ViewGroup)
                }
            }

        }

        with(findViewById<Button>(ViewIds.mLogin)) {
            setOnClickListener {

                val password = AppPreferences.getInstance(this@LockActivity).pinHash
                val editText = this@LockActivity.findViewById<AppCompatEditText>(ViewIds.editText)

                // The typed text, including an empty string, is hashed and compared with the
                // stored pinHash. If no hash is stored, this comparison cannot succeed.
                val passwordOK = password == md5Hash(editText.text.toString())

                if (passwordOK) {

                    // The lock flag is cleared before the next screen starts, so that screen's own
                    // lock check does not send the user straight back here.
                    AppPreferences.getInstance(this@LockActivity).setLocked(false)

                    val extras = intent.extras
                    val startIntent: Intent =
                            when {
                                // The "callIntent" extra is the intent of the screen that
                                // redirected here, such as HelpActivity. Without it, the user
                                // lands on MainActivity.
                                extras != null && extras.containsKey("callIntent") -> extras.get("callIntent") as Intent
                                else -> Intent(this@LockActivity, MainActivity::class.java)
                            }

                    // When the saved intent carries "mainOnBack", the saved intent itself is not
                    // reused. MessagesActivity is started instead, with the same flag set to true.
                    if (startIntent.hasExtra("mainOnBack")) {
                        val intent = Intent(this@LockActivity, MessagesActivity::class.java)
                        intent.putExtra("mainOnBack", true)
                        startActivity(intent)
                        writeLog("LockActivity", "startActivity mainOnBack", getLogInfo(), true)
                    } else {
                        startActivity(startIntent)
                        writeLog("LockActivity", "startActivity $startIntent", getLogInfo(), true)
                    }
                    finish()
                } else {
                    this@LockActivity.showIncorrectPinSnackbar()
                }
            }
        }

        with(findViewById<TextView>(ViewIds.textViewForgot)) {
            val spannable = SpannableString(text)
            // Underlines the whole existing text of the link.
            spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
            text = spannable
            setOnClickListener {
                showLogoutDialog()
            }
        }

        applyFontsToActivity(this)
    }

    override fun onDestroy() {
        subscription?.apply {
            unsubscribe()
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException. That
        // happens when logout was never confirmed, or when the receiver already removed itself
        // after its broadcast.
        try { unregisterReceiver(safeReceiver) } catch (e: IllegalArgumentException) { }
        super.onDestroy()
    }

    override fun onResume() {

        writeLog("LockActivity", "onResume", getLogInfo(), true)

        with(AppPreferences.getInstance(this).pinHash) {
            // A null or blank PIN hash means there is no PIN to check. The access token is cleared
            // and the user is sent to LoginActivity.
            if (this == null || isBlank()) {
                AppPreferences.getInstance(this@LockActivity).setAccessToken("")
                startActivity(Intent(this@LockActivity, LoginActivity::class.java))
                finish()
                writeLog("LockActivity", "start LoginActivity", getLogInfo(), true)
            }
        }

        val gmsPackageInfo = packageManager.getPackageInfo("com.google.android.gms", 0)
        writeLog("GooglePlayServices ver:", " " + gmsPackageInfo.versionCode, getLogInfo())
        // The login button is shown only when the installed Play services versionCode is at least
        // getMinPlayServicesVersion(). Otherwise only the store button is shown.
        if (gmsPackageInfo.versionCode < getMinPlayServicesVersion()) {
            findViewById<Button>(ViewIds.mLogin).visibility = View.GONE
            findViewById<Button>(ViewIds.mMarketButton).visibility = View.VISIBLE
        } else {
            findViewById<Button>(ViewIds.mLogin).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.mMarketButton).visibility = View.GONE
        }

        // The icon is green only when both jobsNum is at most zero and the local job list is
        // empty. Any pending job on either side makes it red.
        if (AppPreferences.getInstance(this).jobsNum <= 0 && AppPreferences.getInstance(this).getLocalJobs().size <= 0)
            findViewById<ImageView>(ViewIds.mSync).setImageResource(R.drawable.ic_sync_green)
        else
            findViewById<ImageView>(ViewIds.mSync).setImageResource(R.drawable.ic_sync_red)

        // The check service runs on every resume, so the bus can push fresh job-state messages.
        startCheckJobService()

        // onPause does not release the subscription, so the previous one is cancelled here to
        // avoid stacked subscriptions after repeated resumes.
        subscription?.unsubscribe()
        subscription = eventBus.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        Action1<String> { s ->
                            if (s == AppPreferences.msgJobsEmpty) {
                                findViewById<ImageView>(ViewIds.mSync).setImageResource(R.drawable.ic_sync_green)
                            }

                            if (s == AppPreferences.msgJobsNoEmpty) {
                                findViewById<ImageView>(ViewIds.mSync).setImageResource(R.drawable.ic_sync_red)
                            }
                        }, LogErrorHandler)

        super.onResume()
    }
}
