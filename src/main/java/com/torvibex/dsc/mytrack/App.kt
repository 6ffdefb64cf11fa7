package com.torvibex.dsc.mytrack

import android.app.Application
import android.content.Context
import android.os.Build
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.font.getLogNone
import com.torvibex.dsc.mytrack.events.AppPreferences

/**
 * On Huawei devices every launch sets the shared locked flag, which GalleryActivity checks in
 * onResume to send the user to LockActivity.
 */
class App : Application() {

    var initialized: Boolean = false

    override fun onCreate() {
        super.onCreate()
        // getAppContext() throws until this line runs, because the lateinit field is unset before
        // onCreate. It runs first, so the log below can reach the app's files.
        context = applicationContext

        val config = resources.configuration
        fixFontScale(this,config)

        val manufacturer = Build.MANUFACTURER
        writeLog("App", "APP STARTED", getLogNone(), true)

        if (manufacturer.equals("HUAWEI",true)) {
            val pref = AppPreferences.getInstance(this)
            pref.setLocked(true)
        }

    }

    companion object {
        private lateinit var context: Context
        fun getAppContext() : Context = context
    }

    /**
     * Runs before onCreate. An empty stored language keeps the system locale.
     */
    override fun attachBaseContext(base: Context) {


        val pref = AppPreferences.getInstance(base)
        val language =  pref.language
        if (language.isNotEmpty()){
            super.attachBaseContext(LocaleHelper.wrap(base, language))
        } else
            super.attachBaseContext(base)
    }
}
