/*
 * Shows messages in tabs, using a TabLayout bound to a ViewPager that is filled by a
 * TabsPagerAdapter of the messages type. onCreate reads the "id", "mainOnBack" and "sysLog"
 * extras; these set the exposed message id, the back behaviour and whether the third tab opens
 * first. On every resume the screen re-checks automatic time, the app lock and the delayed-stop
 * flag, then subscribes to the shared event bus. onPause unsubscribes, so alarm events reach this
 * screen only while it is resumed. The base context carries the stored language, and font scale is
 * fixed on configuration changes.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.adapters.TabsPagerAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.notifyDelayedStop
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytruck.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class MessagesActivity : AppCompatActivity() {
    private val eventBus = ObjectEventBus.instance
    private var subscription: Subscription? = null
    /**
     * Set from the "mainOnBack" extra; when true, back opens MainActivity instead of using the
     * default back handling.
     */
    private var mainOnBack = false
    /**
     * Read from the "id" extra in onCreate and null when the extra is absent; other classes can
     * read it, but only this class sets it.
     */
    var messageId:String? = null
        private set
    /**
     * Set from the "sysLog" extra; when true, the pager starts on index 2.
     */
    private var sysLog:Boolean = false

    private fun showBadTimeDialog() {
        val builder = AlertDialog.Builder(this)
        // The dialog cannot be cancelled; OK finishes this screen, and the other button opens the
        // system date settings.
        builder.setCancelable(false)
        builder.setTitle(getText(R.string.bad_time_setting_title))
        builder.setMessage(getText(R.string.bad_time_setting_msg))
        builder.setPositiveButton(getText(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                finish()
            }
        })
        builder.setNegativeButton(getText(R.string.change_settings), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                startActivity(intent)
            }
        })
        val dialog = builder.create()
        dialog.show()
        // Found after show() so the dialog's text views can take the app fonts.
        val content = dialog.findViewById<View>(android.R.id.content) as ViewGroup
        applyFontsToView(this, content)
    }

    override fun attachBaseContext(base: Context) {
        val language = AppPreferences.getInstance(base).language
        // An empty stored language leaves the base context unwrapped; otherwise LocaleHelper wraps
        // it with that language.
        if(language.length > 0) {
            super.attachBaseContext(LocaleHelper.wrap(base, language) )
        }else{
            super.attachBaseContext(base)
        }
    }

    override fun onBackPressed(){
        if(mainOnBack){
            // super.onBackPressed() is not called on this path, and this screen is not finished
            // here.
            startActivity(Intent(this, MainActivity::class.java))
        }else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        setTitle(R.string.messages_activity_label)
        writeLog("jdoe", "messagesActivity")
        messageId = intent.getStringExtra("id")
        // Both boolean extras default to false when absent.
        mainOnBack = intent.getBooleanExtra("mainOnBack", false)
        sysLog = intent.getBooleanExtra("sysLog", false)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.mToolbarMsgs))
        findViewById<Toolbar>(ViewIds.mToolbarMsgs).setNavigationIcon(R.drawable.ic_back)
        findViewById<Toolbar>(ViewIds.mToolbarMsgs).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        findViewById<Toolbar>(ViewIds.mToolbarMsgs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        // The adapter is built with the application context rather than with the activity.
        val tabPagerAdapter = TabsPagerAdapter(applicationContext, supportFragmentManager, TabsPagerAdapter.messagesType)
        findViewById<ViewPager>(ViewIds.mMsgPager).adapter = tabPagerAdapter
        // Links the tabs and the pager, so tab titles come from the adapter and the selected tab
        // stays in step with the page.
        findViewById<TabLayout>(ViewIds.mMsgTabs).setupWithViewPager(findViewById<ViewPager>(ViewIds.mMsgPager))
        if (sysLog)
            // Index 2 is the third tab; without sysLog the pager starts on the first tab.
            findViewById<ViewPager>(ViewIds.mMsgPager).setCurrentItem(2)


        // The TabLayout's first child holds the tab views, so fonts applied to it reach the tab
        // labels.
        val tabStrip = findViewById<TabLayout>(ViewIds.mMsgTabs).getChildAt(0) as ViewGroup
        applyFontsToView(this, tabStrip)
        applyFontsToActivity(this, findViewById<Toolbar>(ViewIds.mToolbarMsgs))
    }

    override fun onPause() {
        if(subscription != null) {
            // Unsubscribing pairs with the fresh subscription made in each onResume.
            subscription?.unsubscribe()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on each resume, so the dialog comes back for as long as automatic time stays
        // off.
        if(!isAutoTimeEnabled(this)){
            showBadTimeDialog()
        }
        if(AppPreferences.getInstance(this).isLocked){
            val intent = Intent(this, LockActivity::class.java)
            // The lock screen gets this screen's intent as "callIntent", and then this screen
            // finishes.
            intent.putExtra("callIntent", getIntent())
            startActivity(intent)
            finish()
        }
        // Shows the delayed-stop notice at once when the stored flag is set, not only on a later
        // alarm event.
        if(AppPreferences.getInstance(applicationContext).isDelayDialog())
            notifyDelayedStop(this)
        // Events are delivered on the main thread; only an event equal to AlarmDSReceiver's action
        // shows the notice, and other events are ignored.
        subscription = eventBus.bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(Action1<Any> {
                    if (it == AlarmDSReceiver.getAction()) {
                        notifyDelayedStop(this)
                    }
                }, MessageErrorHandler)

    }


}
