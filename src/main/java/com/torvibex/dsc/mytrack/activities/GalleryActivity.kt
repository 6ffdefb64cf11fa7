/*
 * Pages through the images of one stop. onCreate gathers file paths from app storage and from the
 * stop's folder and hands them to a pager, or closes the activity when there are none. Each resume
 * checks automatic time, the lock flag and a pending delay notice. It then subscribes to the event
 * bus, so a delayed-stop alarm shows its notice while the activity is visible. onPause drops that
 * subscription, so only one is active at a time.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.adapters.PicturesPagerAdapter
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.notifyDelayedStop
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytruck.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File

class GalleryActivity : AppCompatActivity() {

    private var subscription: Subscription? = null
    private val eventBus = ObjectEventBus.instance

    /**
     * The dialog can't be cancelled, so the user must pick a button. OK closes the activity; the
     * other button opens the system date settings and leaves the activity open.
     */
    private fun showTimeSettingsDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setCancelable(false)
        dialog.setTitle(getText(R.string.bad_time_setting_title))
        dialog.setMessage(getText(R.string.bad_time_setting_msg))
        dialog.setPositiveButton(getText(R.string.ok)
        ) { _, _ -> finish() }

        dialog.setNegativeButton(getText(R.string.change_settings)
        ) { _, _ ->
            val dateSettings = Intent(Settings.ACTION_DATE_SETTINGS)
            startActivity(dateSettings)
        }
        val alertDialog = dialog.create()
        alertDialog.show()
        applyFontsToView(this,alertDialog.findViewById<View>(android.R.id.content) as ViewGroup)

    }

    override fun attachBaseContext(base: Context) {
        val pref = AppPreferences.getInstance(base)
        val language =  pref.language
        if (language.isNotEmpty()){
            super.attachBaseContext(LocaleHelper.wrap(base, language))
        } else
            super.attachBaseContext(base)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {

        fixFontScale(this,newConfig)
        super.onConfigurationChanged(newConfig)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        loadImages()
        applyFontsToActivity(this)
    }

    override fun onPause() {
        subscription?.unsubscribe()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!isAutoTimeEnabled(this)) {
            showTimeSettingsDialog()

        }
        val pref = AppPreferences.getInstance(this)

        if (pref.isLocked) {
            val intent = Intent(this, LockActivity::class.java)
            // The current intent goes along as "callIntent", and this activity finishes.
            intent.putExtra("callIntent", getIntent())
            startActivity(intent)
            finish()
        }


        val appContext = applicationContext
        if  (AppPreferences.getInstance(appContext).isDelayDialog()){
            notifyDelayedStop(this)
        }


        // Events arrive on the main thread, so notifyDelayedStop can touch the UI. Only events
        // equal to the receiver's action trigger it, and errors go to ErrorLogger.
        subscription = eventBus.bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({ next ->
                    if (next == AlarmDSReceiver.getAction()) {
                        notifyDelayedStop(this)
                    }
                }, ErrorLogger)



    }

    override fun onStart() {
        super.onStart()

    }

    fun loadImages() {
        val path = intent?.getStringExtra("path")
        // A null path throws here, and a path with fewer than three segments throws below. The
        // last three segments feed the parts below: "a/Y/D/S" gives yearPart Y, dayPart D and
        // stopPart S.
        val pathParts = path!!.split("/")
        val size = pathParts.size
        val stopPart = pathParts[size -1]
        val dayPart = pathParts[size -2]
        val yearPart = pathParts[size -3]
        // Defaults to 0 and indexes the combined list built below.
        val pos = intent?.getIntExtra("pos",0)
        //Get all png images matching the last path fragments
        val list = ArrayList<String>()
        filesDir.listFiles()?.forEach {
            val extension = it.extension
            // Case is ignored, so "PNG" passes too; any extension ending in png matches.
            if (!extension.endsWith("png",true))
                return@forEach
            // The signature is "<p0>-<p1>-<p2>-<p3>.png" or "..._saved.png"; p1..p3 end the path.
            if (!it.nameWithoutExtension.removeSuffix("_saved").endsWith("-$yearPart-$dayPart-$stopPart"))
                return@forEach

            list.add(it.path)

        }

        //Get images taken for this stop
        File(path).listFiles()?.forEach {

            // Files from the stop folder follow the storage matches. The .nomedia marker is
            // skipped, and every other file is added whatever its type.
            if (it.name == ".nomedia")
                return@forEach

            list.add(it.path)
        }

        if (list.size>0) {
            val mGalleryPager = findViewById<ViewPager>(ViewIds.mGalleryPager)
            val adapter = PicturesPagerAdapter(supportFragmentManager, list)
            mGalleryPager.adapter = adapter
            // The pager holds the storage images first and then the stop-folder files, each group
            // in the order listFiles returned them.
            pos?.let{mGalleryPager.currentItem = it}
        } else
            finish()
    }

}
