/*
 * Shows the help page in a WebView and keeps the usual screen checks running while it is visible.
 * The saved app language is applied in attachBaseContext, before onCreate, and the same language
 * picks which bundled HTML file is loaded. Each onResume does four things. It warns when automatic
 * time is off. It hands control to LockActivity when the app is locked, passing this screen's
 * intent along. It shows the delayed-stop notice if one is pending. It subscribes to the buffered
 * event bus, and that subscription is released again in onPause.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.getLanguageCode
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.notifyDelayedStop
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytruck.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class HelpActivity : AppCompatActivity() {

    /**
     * Held only between onResume and onPause, so events are handled only while the screen is in
     * front.
     */
    private var subscription: Subscription? = null
    private val eventBus: ObjectEventBus = ObjectEventBus.instance

    /**
     * The dialog cannot be cancelled, so the user has to choose. OK closes the help screen.
     * "Change settings" opens the system date settings and leaves this activity open, so onResume
     * runs the time check again when the user comes back.
     */
    private fun showBadTimeDialog() {

        val builder = AlertDialog.Builder(this)
        with(builder) {
            setCancelable(false)
            setTitle(this@HelpActivity.getText(R.string.bad_time_setting_title))
            setMessage(this@HelpActivity.getText(R.string.bad_time_setting_msg))
            setPositiveButton(this@HelpActivity.getText(R.string.ok), DialogInterface.OnClickListener { _, _ -> finish() })
            setNegativeButton(this@HelpActivity.getText(R.string.change_settings), DialogInterface.OnClickListener { _, _ -> startActivity(Intent(Settings.ACTION_DATE_SETTINGS)) })
        }
        val dialog = builder.create()
        dialog.show()
        // The dialog's content view exists only after show(), so fonts can be applied only at this
        // point.
        applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)

    }

    override fun attachBaseContext(base: Context) {
        val language = AppPreferences.getInstance(base).language
        // An empty language keeps the device locale. Any other value wraps the base context, so
        // every getText call in this activity resolves in that language.
        if (language.length > 0) {
            val context = LocaleHelper.wrap(base, language)
            super.attachBaseContext(context)
        } else
            super.attachBaseContext(base)

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The font scale is adjusted before the framework handles the new configuration.
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        findViewById<WebView>(ViewIds.mHelpWebView).settings.javaScriptEnabled = true

        // Example: "DE" loads help_de.htm. Any code other than "CZ" or "DE" falls back to the
        // default help.htm.
        val helpUrl: String = when (getLanguageCode(this)) {
            "CZ" -> "file:///android_asset/help_cs.htm"
            "DE" -> "file:///android_asset/help_de.htm"
            else -> "file:///android_asset/help.htm"
        }

        findViewById<WebView>(ViewIds.mHelpWebView).loadUrl(helpUrl)

        findViewById<Toolbar>(ViewIds.mToolbarHelp).let {
            setSupportActionBar(it)

            with(it) {
                setNavigationIcon(R.drawable.ic_back)
                setNavigationOnClickListener { onBackPressed() }
                setOnClickListener { onBackPressed() }
            }
        }

        applyFontsToActivity(this, findViewById<Toolbar>(ViewIds.mToolbarHelp))
    }

    override fun onPause() {
        subscription?.apply {
            unsubscribe()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The warning dialog does not stop the checks below, so a locked app still redirects even
        // while the dialog is up.
        if (!isAutoTimeEnabled(this)) {
            showBadTimeDialog()
        }
        if (AppPreferences.getInstance(this).isLocked) {
            val intent = Intent(this, LockActivity::class.java)
            // The current intent travels as "callIntent", so LockActivity can reopen this screen
            // once the PIN is correct.
            intent.putExtra("callIntent", this.intent)
            startActivity(intent)
            finish()
        }

        if (AppPreferences.getInstance(applicationContext).isDelayDialog()) {
            notifyDelayedStop(this)
        }

        // Events are produced on a new thread and delivered on the main thread. Only an event
        // equal to the alarm receiver's action triggers the delayed-stop notice; every other event
        // is ignored.
        subscription = eventBus.bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                        Action1<Any> { o ->
                            if (o == AlarmDSReceiver.getAction()) {
                                notifyDelayedStop(this)
                            }
                        },
                        LogErrorHandler
                )

    }

    /**
     * An error ends the subscription. From then on it is only logged, and nothing is handled until
     * the next onResume subscribes again.
     */
    private object LogErrorHandler : Action1<Throwable> {
        override fun call(error: Throwable) {
            writeLog("HelpActivity", "onError " + error.message, getLogError())
        }
    }
}
