/*
 * Shows package definitions in an expandable list; they arrive as a JSON array string in the
 * "packages" intent extra, and the screen finishes when that extra is missing. Before creation,
 * the base context is wrapped with the stored language, and font scale is fixed on every
 * configuration change. Each onResume re-checks the device. It shows a non-cancelable dialog when
 * automatic time is off and hands over to LockActivity when the app is locked. It also subscribes
 * to the shared event bus, which shows the delayed-stop notice on alarm actions. onPause drops
 * that subscription, so it exists only while the screen is resumed.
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
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import com.torvibex.dsc.mytrack.adapters.MasterPackageAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.notifyDelayedStop
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.model.PackageDefinition
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytruck.R
import com.google.gson.Gson
import com.google.gson.JsonArray
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class MasterPackagesActivityJava : AppCompatActivity() {
    private val eventBus = ObjectEventBus.instance
    /**
     * Replaced on every onResume and unsubscribed in onPause.
     */
    private var subscription: Subscription? = null
    /**
     * The last bad-time dialog shown, kept so onDestroy can dismiss it; it stays null until the
     * first one is shown.
     */
    private var badTimeDialog: AlertDialog? = null
    private var gson = Gson()

    private var packagesListView: ExpandableListView? = null
    private var packagesAdapter: MasterPackageAdapter? = null

    private fun showBadTimeDialog() {
        val dialog = AlertDialog.Builder(this)
        // Back and outside taps do not close it, so the user must choose OK, which finishes this
        // screen, or the date settings.
        dialog.setCancelable(false)
        dialog.setTitle(getText(R.string.bad_time_setting_title))
        dialog.setMessage(getText(R.string.bad_time_setting_msg))
        dialog.setPositiveButton(getText(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                finish()
            }
        })
        dialog.setNegativeButton(getText(R.string.change_settings), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                startActivity(intent)
            }
        })
        val dlg = dialog.create()
        // Stored before show() so onDestroy can still reach it.
        badTimeDialog = dlg
        dlg.show()
        // Looked up after show(), once the dialog's content exists, so its text can take the app
        // fonts.
        val view = dlg.findViewById<View>(android.R.id.content) as ViewGroup
        applyFontsToView(this, view)
    }

    override fun attachBaseContext(base: Context) {
        val currLanguage = AppPreferences.getInstance(base).language
        // An empty stored language keeps the base context as it is; any other value, say "de", is
        // applied by wrapping the context through LocaleHelper.
        if(currLanguage.length > 0) {
            super.attachBaseContext(LocaleHelper.wrap(base, currLanguage) )
        }else{
            super.attachBaseContext(base)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_packages)

        if((intent != null) && (intent.hasExtra("packages"))){
            // A string holding three JSON objects yields a three-element array, and each element
            // is mapped to one PackageDefinition in the same order.
            val array = gson.fromJson(intent.getStringExtra("packages"), JsonArray::class.java)
            val packages = ArrayList<PackageDefinition>(array.size())
            for (i in array){
                packages.add(gson.fromJson(i, PackageDefinition::class.java))
            }
            packagesListView = findViewById<ExpandableListView>(R.id.mMasterPackagesLW)
            packagesAdapter = MasterPackageAdapter(this, packages)
            packagesListView?.setAdapter(packagesAdapter)
        }else{
            // finish() does not end onCreate, so the toolbar below is still set up.
            finish()
        }

        // Toolbar Settings
        val toolbar = findViewById<Toolbar>(R.id.mToolbarMasterPackages)
        toolbar.setTitle(R.string.master_packages_title)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        // Taps anywhere on the toolbar, not just on the navigation icon, also go back.
        toolbar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        setSupportActionBar(toolbar)
        applyFontsToActivity(this, toolbar)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                // Returning true consumes the item; all other items fall through to the default
                // handling.
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        if(subscription != null) {
            // Releasing here pairs with the new subscription made in each onResume, so events are
            // not handled while the screen is paused.
            subscription!!.unsubscribe()
        }
        super.onPause()
    }

    /**
     * A bad-time dialog still shown, e.g. when the lock closes this screen, is dismissed with it.
     */
    override fun onDestroy() {
        badTimeDialog?.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so coming back from the date settings with automatic time still
        // off shows the dialog again.
        if(!isAutoTimeEnabled(this)){
            showBadTimeDialog()
        }
        if(AppPreferences.getInstance(this@MasterPackagesActivityJava).isLocked){
            val intent = Intent(this@MasterPackagesActivityJava, LockActivity::class.java)
            // The lock screen receives this screen's own intent under "callIntent", and this
            // screen then finishes.
            intent.putExtra("callIntent", getIntent())
            startActivity(intent)
            finish()
        }
        if(AppPreferences.getInstance(applicationContext).isDelayDialog())
            notifyDelayedStop(this)
        // Events are delivered on the main thread, so notifyDelayedStop can touch the UI; the
        // subscription work itself starts on a new thread.
        subscription = eventBus.bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(Action1<Any> {
                    // Only an event equal to AlarmDSReceiver's action shows the notice; every
                    // other event is ignored.
                    if (it == AlarmDSReceiver.getAction()) {
                        notifyDelayedStop(this)
                    }
                }, MasterPackageErrorHandler)
    }
}
