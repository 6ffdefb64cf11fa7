/*
 * Hosts the main tabbed shipment screen and ties together search, barcode scanning, the navigation
 * drawer, PIN change, lock, language and logout. Lifecycle callbacks drive the work: onCreate
 * builds the views, receivers and shared location client, and onResume runs gate checks (Play
 * services version, automatic time, lock) before subscribing to the shared event buses.
 * Subscriptions opened in onResume or when the drawer opens are closed in onPause or when the
 * drawer closes, so each bus has at most one live listener from this screen. Dialog buttons and
 * menu items enqueue background jobs or start services, and their results come back as bus events
 * or broadcasts that update snackbars and icons.
 */
package com.torvibex.dsc.mytrack.activities

import android.Manifest
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.adapters.SearchUi
import com.torvibex.dsc.mytrack.adapters.TabsPagerAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.events.StringEventBus
import com.torvibex.dsc.mytrack.font.NewMessagesCheckTask
import com.torvibex.dsc.mytrack.font.addPendingJobsAtHome
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.checkNewMessages
import com.torvibex.dsc.mytrack.font.getMinPlayServicesVersion
import com.torvibex.dsc.mytrack.font.getGeofencingClient
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.getLogNone
import com.torvibex.dsc.mytrack.font.getNotIdKey
import com.torvibex.dsc.mytrack.font.getVersionString
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.logout
import com.torvibex.dsc.mytrack.font.locationRequestCode
import com.torvibex.dsc.mytrack.font.md5Hash
import com.torvibex.dsc.mytrack.font.notifyDelayedStop
import com.torvibex.dsc.mytrack.font.scheduleDepartureAlarm
import com.torvibex.dsc.mytrack.font.sdkVersionInfo
import com.torvibex.dsc.mytrack.font.setGeofencingClient
import com.torvibex.dsc.mytrack.font.showNoConnectionSnackbar
import com.torvibex.dsc.mytrack.font.toShipmentIsActive
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.ChangePinJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.model.OperationResult
import com.torvibex.dsc.mytruck.R
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytrack.recievers.BatteryReceiver
import com.torvibex.dsc.mytrack.services.CheckGetJobService
import com.torvibex.dsc.mytrack.services.GuardService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.location.LocationServices
import com.google.android.gms.common.api.GoogleApiClient
import com.google.gson.Gson
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Also acts as the search host for SearchUi, the drawer item listener and the connection listener
 * for the shared GoogleApiClient.
 */
class MainActivity : AppCompatActivity(), SearchUi, NavigationView.OnNavigationItemSelectedListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Listens on the object bus for new-message and delayed-stop events; opened in onResume and
     * released in onPause.
     */
    private var messageSubscription: Subscription? = null
    /**
     * Keeps the drawer sync icon live while the drawer is open; set in onDrawerOpened and cleared
     * in onDrawerClosed and onPause.
     */
    private var syncSubscription: Subscription? = null
    /**
     * Result listener for ChangePinJob; subscribeChangePinJobs replaces it, so repeated calls
     * never stack listeners.
     */
    private var changePinSubscription: Subscription? = null
    /**
     * Built once and reused, so reopening the language menu only shows the existing dialog again.
     */
    private var languageDialog: AlertDialog? = null
    /**
     * Read from the "mainOnBack" extra; onBackPressed uses it to choose between relaunching this
     * screen and finishing.
     */
    private var returnToMain = false
    private var batteryReceiver: BroadcastReceiver? = null
    /**
     * Set by a new-messages event and reapplied in onCreateOptionsMenu, because the menu item may
     * not exist yet when the event arrives.
     */
    var hasUnreadMessages = false
    override var cameraItem: MenuItem? = null
    override var messagesItem: MenuItem? = null
    override var searchView: SearchView? = null
    private var driverName: String? = null
    private var carrierName: String? = null
    /**
     * True while the scanner or the camera permission prompt is in front, so onPause keeps the
     * search view expanded; reset in onStart and onActivityResult.
     */
    private var launchingExternal = false
    /**
     * Cleared on every tab or drawer change and when search closes.
     */
    private var pendingQuery: String? = null
    /**
     * Request code matched in onRequestPermissionsResult to route the camera permission answer.
     */
    private val cameraRequestCode = 6372
    private val gson = Gson()
    val eventBus: ObjectEventBus = ObjectEventBus.instance

    /**
     * Reads StringEventBus.instance so the singleton already exists when the drawer later
     * subscribes to its events.
     */
    init {
        StringEventBus.instance
    }

    /**
     * Hash of the PIN the user just entered; stored in preferences only after ChangePinJob reports
     * success.
     */
    var pinHash = ""
    /**
     * One-shot receiver for the CheckGetJobService result after a logout confirmation: it logs out
     * only if the service reports a safe state and no local jobs are left. Otherwise it shows the
     * no-connection snackbar and keeps the data. It unregisters itself, so each confirmation
     * produces exactly one decision.
     */
    private val safeCheckReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null) {
                // A missing "safe" extra counts as unsafe, so logout never happens by default.
                var isSafeState = intent.getBooleanExtra("safe", false)
                // Local jobs still pending override a safe report; they are queued again and the
                // logout is cancelled.
                if (!AppPreferences.getInstance(context).getLocalJobs().isEmpty()) {
                    addPendingJobsAtHome(this@MainActivity)
                    isSafeState = false
                }
                if (isSafeState) {
                    logout(this@MainActivity)
                } else {
                    showNoConnectionSnackbar(this@MainActivity, findViewById<CoordinatorLayout>(ViewIds.activity_main))
                }
                // Unregistering here is why onDestroy has to tolerate the receiver already being
                // gone.
                context.unregisterReceiver(this)
            }
        }
    }

    /**
     * Lazily builds the language picker. Choosing an entry stores its code and relaunches this
     * intent with clear-top and no animation. The process then exits so the new instance goes
     * through attachBaseContext again and picks up the stored language.
     */
    private fun showLanguageDialog() {
        if (languageDialog == null) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.change_language)
            // The clicked index maps to SupportedLanguages.getLanguageCodes(), so the
            // R.array.language entries must stay in the same order as that list.
            builder.setItems(R.array.language) { _, i ->
                val language = SupportedLanguages.getLanguageCodes()[i]
                AppPreferences.getInstance(this).setLanguage(language)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                System.exit(0)
            }
            languageDialog = builder.create()
        }
        val dialog = languageDialog
        // The view lookup needs a dialog that is already showing, so fonts are applied after
        // show().
        if (dialog != null && !dialog.isShowing) {
            dialog.show()
            val content = dialog.findViewById<View>(android.R.id.content) as ViewGroup
            applyFontsToView(this, content)
        }
    }

    /**
     * Runs the PIN change off the UI thread through the job manager; the outcome arrives later as
     * an OperationResult on the object bus.
     */
    private fun enqueueChangePinJob(initialPin: String, pin: String) {
        val changePinJob = ChangePinJob(applicationContext, initialPin, pin)
        JobManagerProvider.getJobManager(applicationContext).addJobInBackground(changePinJob)
    }

    /**
     * Starts CheckGetJobService, which reports whether any jobs are still pending. With
     * logoutWhenSafe the result receiver is registered first, so the broadcast cannot be missed;
     * the drawer calls this with false just to refresh the job state.
     */
    private fun startCheckGetJobService(logoutWhenSafe: Boolean) {
        if (logoutWhenSafe) {
            registerReceiver(
                safeCheckReceiver,
                IntentFilter(CheckGetJobService.action)
            )
        }
        val intentCheck = Intent(this, CheckGetJobService::class.java)
        startService(intentCheck)
    }

    /**
     * Drops any earlier subscription before opening a new one, because both onCreate and onResume
     * call this. Only OperationResult events are handled; other events on the shared bus pass
     * through untouched.
     */
    private fun subscribeChangePinJobs() {
        changePinSubscription?.unsubscribe()
        changePinSubscription =
                eventBus.bufferedEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(
                        { event ->
                            if (event is OperationResult) {
                                writeLog("ChangePinJob", event.toString())
                                // The hash is saved only on success, so a rejected change leaves
                                // the stored hash as it was.
                                if (event.success) {
                                    AppPreferences.getInstance(applicationContext).setPinHash(pinHash)
                                    Snackbar.make(
                                        findViewById(ViewIds.activity_main),
                                        getString(R.string.pin_changed),
                                        Snackbar.LENGTH_LONG
                                    )
                                        .show()
                                    findViewById<DrawerLayout>(ViewIds.mDrawerLayout).closeDrawers()
                                } else {
                                    // An error text containing "invalid_grant" is shown as a wrong
                                    // current PIN; any other error text is shown as it came.
                                    if (event.error_description.contains("invalid_grant")) {
                                        Snackbar.make(
                                            findViewById(ViewIds.activity_main),
                                            getString(R.string.wrong_initial_pin),
                                            Snackbar.LENGTH_LONG
                                        ).show()
                                    } else {
                                        Snackbar.make(
                                            findViewById(ViewIds.activity_main),
                                            event.error_description,
                                            Snackbar.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        },
                        { _ ->
                            writeLog("ChangePinJob", "onError", getLogError())
                        },
                        {
                            writeLog("ChangePinJob", "onComplete")
                        })

    }

    /**
     * Confirming does not log out directly; it asks CheckGetJobService for a safe state and lets
     * safeCheckReceiver decide.
     */
    private fun showLogoutConfirmation() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(this.getText(R.string.are_you_sure_that_you_want_to_logout))
            .setMessage(this.getText(R.string.all_application_data_will_deleted))
        builder.setPositiveButton(this.getText(R.string.ok)) { _, _ ->
            startCheckGetJobService(true)
        }
        builder.setNegativeButton(this.getText(R.string.cancel)) { _, _ -> }

        val dialog = builder.create()
        dialog.show()

        val content = dialog.findViewById<View>(android.R.id.content) as ViewGroup
        applyFontsToView(this, content)
    }

    private fun requestCameraPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        ActivityCompat.requestPermissions(this, permissions, cameraRequestCode)
    }

    /**
     * Non-cancelable dialog shown when automatic time is off: OK closes the activity, and the
     * other button opens the system date settings. onResume checks again when the user comes back.
     */
    private fun showBadTimeSettingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(this.getText(R.string.bad_time_setting_title))
        builder.setMessage(this.getText(R.string.bad_time_setting_msg))
        builder.setPositiveButton(this.getText(R.string.ok)) { _, _ ->
            this@MainActivity.finish()
        }
        builder.setNegativeButton(
            this.getText(R.string.change_settings)
        ) { _, _ ->
            val dateSettingsIntent = Intent(Settings.ACTION_DATE_SETTINGS)
            startActivity(dateSettingsIntent)
        }
        val dialog = builder.create()
        dialog.show()

        val content = dialog.findViewById<View>(android.R.id.content) as ViewGroup
        applyFontsToView(this, content)
    }

    /**
     * Opens the scanner for a result only when the installed Play services version is at least
     * getMinPlayServicesVersion(); otherwise it opens the store page for Play services.
     * getPackageInfo throws if that package is missing.
     */
    private fun openBarcodeScanner() {
        val googleServicesVersion = packageManager.getPackageInfo("com.google.android.gms", 0).versionCode

        writeLog("GooglePlayServices ver:", " " + googleServicesVersion, getLogInfo())

        if (googleServicesVersion >= getMinPlayServicesVersion()) {
            val scanIntent = Intent(this, SearchCodeActivity::class.java)
            // Set before launching so onPause keeps the search view expanded, ready for the
            // scanned code.
            launchingExternal = true
            startActivityForResult(
                scanIntent,
                SearchCodeActivity.requestCodeScan
            )
        } else {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.gms")
            )
            startActivity(intent)
        }
    }

    private fun startGuardService() {
        val startServiceIntent = Intent(this, GuardService::class.java)
        startService(startServiceIntent)
    }

    /**
     * Applies the stored language before any resources load; an empty value keeps the device
     * locale.
     */
    override fun attachBaseContext(
        newBase: Context
    ) {
        val appPreferences = AppPreferences.getInstance(newBase)
        val language = appPreferences.language

        if (language.isNotEmpty()) {
            super.attachBaseContext(LocaleHelper.wrap(newBase, language))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Runs the checks in order: battery optimization exemption, Play services version, automatic
     * time, then the lock state. A locked app goes to LockActivity and returns before any
     * subscription is made.
     */
    override fun onResume() {
        super.onResume()
        writeLog(
            "MainActivity",
            " ver:2.1.202 " + sdkVersionInfo() + " DEV:" + Build.DEVICE + "-" + Build.MODEL + "-" + Build.PRODUCT + "\n",
            getLogNone(),
            true
        )

        // Battery optimization exemption exists only from API 23. This screen opens the system
        // request every time it resumes until the app is exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val settingsIntent = Intent()
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                settingsIntent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                settingsIntent.data = Uri.parse("package:$packageName")
                startActivity(settingsIntent)
            }
        }

        val googleServicesVersion = packageManager.getPackageInfo("com.google.android.gms", 0).versionCode

        writeLog("GooglePlayServices ver:", " " + googleServicesVersion, getLogInfo())

        // A version below the minimum sends the user to LoginActivity and finishes this screen.
        if (googleServicesVersion < getMinPlayServicesVersion()) {
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivity(loginIntent)
            finish()
        }

        if (!isAutoTimeEnabled(this)) {
            showBadTimeSettingDialog()
        }

        val appPreferences = AppPreferences.getInstance(applicationContext)
        if (appPreferences.isLocked) {
            val lockActivity = Intent(this, LockActivity::class.java)
            startActivity(lockActivity)
            finish()
            return
        }

        // Routes two kinds of bus events: a new-messages key turns the envelope icon into the
        // unread icon, and the alarm receiver action shows the delayed-stop notice.
        messageSubscription =
                eventBus.bufferedEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(
                        { event ->
                            if (event == NewMessagesCheckTask.newMessagesKey) {
                                hasUnreadMessages = true
                                messagesItem?.setIcon(R.drawable.ic_envelope_notif)
                            }
                            if (event == AlarmDSReceiver.getAction()) {
                                notifyDelayedStop(this)
                            }
                        },
                        { throwable -> writeLog("MainActivity", "mSubscription onError " + throwable.message, getLogError()) })

        // A delayed-stop dialog flagged in preferences is shown again on resume, so it survives
        // leaving the screen.
        if (AppPreferences.getInstance(applicationContext).isDelayDialog()) {
            notifyDelayedStop(this)
        }

        // The unread state is reset before checkNewMessages runs; if messages are found, an event
        // on the bus sets the icon again.
        messagesItem?.setIcon(R.drawable.ic_envelope)
        hasUnreadMessages = false
        checkNewMessages(this)
        subscribeChangePinJobs()

        // Switches to the second tab when preferences ask for a shipment refresh or the intent
        // carries the notification id extra.
        if (AppPreferences.getInstance(applicationContext).isRefreshShipments() || intent.hasExtra(getNotIdKey())) {
            findViewById<TabLayout>(ViewIds.mTabs).getTabAt(1)?.select()
        }
    }

    /**
     * Pairs with the registerReceiver call in onCreate for the battery receiver.
     */
    override fun onDestroy() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver)
        }
        // safeCheckReceiver may never have been registered, or may have unregistered itself, and
        // Android throws IllegalArgumentException for an unknown receiver.
        try { unregisterReceiver(safeCheckReceiver) } catch (e: IllegalArgumentException) { }
        super.onDestroy()
    }


    /**
     * Releases everything opened in onResume and by the drawer so no bus event reaches a paused
     * screen; the search view stays expanded only while scanning or asking for the camera
     * permission.
     */
    override fun onPause() {
        if (languageDialog != null && languageDialog!!.isShowing) {
            languageDialog?.dismiss()
        }

        if (!launchingExternal) setExpanded(false)
        messageSubscription?.unsubscribe()

        if (syncSubscription != null) {
            syncSubscription?.unsubscribe()
        }
        changePinSubscription?.unsubscribe()
        super.onPause()
    }

    /**
     * Coming back to the foreground ends any scanner or permission flow.
     */
    override fun onStart() {
        launchingExternal = false
        super.onStart()
    }

    /**
     * fixFontScale runs before the configuration reaches the superclass.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Builds the screen once: the shared location client, the guard service, the battery receiver,
     * toolbar, tabs, drawer and fonts. It ends by subscribing to PIN change results.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        returnToMain = intent.getBooleanExtra("mainOnBack", false)

        // The GoogleApiClient is kept through getGeofencingClient and setGeofencingClient, so it
        // is built only when none exists yet and is reused by later instances of this screen.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (getGeofencingClient() == null) {
                val builder = GoogleApiClient.Builder(this)
                builder.addApi(LocationServices.API)
                builder.addConnectionCallbacks(this)
                builder.addOnConnectionFailedListener(this)
                setGeofencingClient(builder.build())
            }
            // Connects only when the shared client is not already connected; connection outcomes
            // come back to onConnected, onConnectionSuspended and onConnectionFailed.
            if (!getGeofencingClient()?.isConnected!!) {
                getGeofencingClient()?.connect()
            }
        } else {
            writeLog("pele", "Your Device doesn't support Google Play Services.", getLogError())
        }

        startGuardService()

        val appPreferences = AppPreferences.getInstance(this)
        // Cached once here for the drawer header, which onDrawerSlide fills in.
        driverName = appPreferences.user
        carrierName = appPreferences.carrier

        batteryReceiver = BatteryReceiver()
        registerReceiver(
            batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )

        setSupportActionBar(findViewById(ViewIds.mToolbarMain))
        findViewById<Toolbar>(ViewIds.mToolbarMain).title = "My Track test"

        val tabPagerAdapter = TabsPagerAdapter(
            applicationContext,
            supportFragmentManager,
            TabsPagerAdapter.shipmentsType
        )
        findViewById<ViewPager>(ViewIds.mViewPager).adapter = tabPagerAdapter
        val drawerToggle = ActionBarDrawerToggle(
            this,
            findViewById(ViewIds.mDrawerLayout),
            findViewById(ViewIds.mToolbarMain),
            R.string.open_drawer,
            R.string.close_drawer
        )

        // syncState makes the toolbar icon match the drawer's current state before the toggle
        // starts listening.
        drawerToggle.syncState()
        findViewById<DrawerLayout>(ViewIds.mDrawerLayout)
            .addDrawerListener(drawerToggle)

        findViewById<DrawerLayout>(ViewIds.mDrawerLayout).addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // Fills the header on every slide, so the names are set before the drawer is fully
                // open.
                val driverNameTextView = drawerView.findViewById<TextView>(R.id.nav_header_driver_name)
                driverNameTextView.text = driverName
                val carrierNameTextView = drawerView.findViewById<TextView>(R.id.nav_header_carrier_name)
                carrierNameTextView.text = carrierName
            }

            // Each opening wires the logout button, refreshes the job state through
            // CheckGetJobService, and sets the sync icon. The icon is red when jobsNum is positive
            // or local jobs exist, green otherwise; later job events update it live.
            override fun onDrawerOpened(drawerView: View) {
                val logoutImageView = drawerView.findViewById<View>(R.id.mLogout)
                val appPreferences = AppPreferences.getInstance(this@MainActivity)
                logoutImageView?.setOnClickListener(View.OnClickListener { showLogoutConfirmation() })
                startCheckGetJobService(false)

                if (appPreferences.jobsNum > 0 || appPreferences.getLocalJobs().size > 0) {
                    findViewById<ImageView>(ViewIds.mSync).setImageResource(R.drawable.ic_sync_red)
                } else {
                    findViewById<ImageView>(ViewIds.mSync).setImageResource(R.drawable.ic_sync_green)
                }

                // Only the jobs-empty and jobs-not-empty messages change the icon; other strings
                // are ignored.
                syncSubscription =
                        StringEventBus.instance.events
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(
                                { event ->
                                    if (event == AppPreferences.msgJobsEmpty) findViewById<ImageView>(
                                        ViewIds.mSync
                                    )
                                        .setImageResource(R.drawable.ic_sync_green)
                                    if (event == AppPreferences.msgJobsNoEmpty) findViewById<ImageView>(
                                        ViewIds.mSync
                                    )
                                        .setImageResource(R.drawable.ic_sync_red)
                                },
                                { throwable ->
                                    writeLog("MainActivity", "mSubscription onError " + throwable.message, getLogError())
                                }
                            )
            }

            // Closing the drawer ends the live sync icon updates started on opening.
            override fun onDrawerClosed(drawerView: View) {
                if (syncSubscription != null) {
                    syncSubscription?.unsubscribe()
                    syncSubscription = null
                }
            }

            // Any drawer movement collapses search and drops the pending query.
            override fun onDrawerStateChanged(newState: Int) {
                setExpanded(false)
                pendingQuery = null
            }
        })

        val navigationView = findViewById<NavigationView>(ViewIds.mNavigationView)
        navigationView.setNavigationItemSelectedListener(this)

        val tabs = findViewById<TabLayout>(ViewIds.mTabs)
        tabs.setupWithViewPager(findViewById(ViewIds.mViewPager))

        // All three tab callbacks reset search the same way, so results never carry over to
        // another tab.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                setExpanded(false)
                pendingQuery = null
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                setExpanded(false)
                pendingQuery = null
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                setExpanded(false)
                pendingQuery = null
            }
        })

        val versionName = findViewById<TextView>(ViewIds.mVersion)
        versionName.text = getVersionString(this)

        applyFontsToActivity(this, findViewById(ViewIds.mToolbarMain))
        // The first child of the TabLayout holds the tab views, so fonts reach every tab title.
        applyFontsToView(this, tabs.getChildAt(0) as ViewGroup)
        applyFontsToView(this, findViewById(ViewIds.mNavigationView))

        subscribeChangePinJobs()
    }

    /**
     * Stores the camera, messages and search items for the SearchUi helpers and sets up the search
     * view. An unread state that arrived before the menu existed is applied here.
     */
    public override fun onCreateOptionsMenu(
        menu: Menu
    ): Boolean {
        menuInflater.inflate(R.menu.search_and_message, menu)

        cameraItem = menu.findItem(R.id.mCameraImg)
        messagesItem = menu.findItem(R.id.mMessagesIcon)

        if (hasUnreadMessages) {
            messagesItem?.setIcon(R.drawable.ic_envelope_notif)
        }

        val searchMenuItem = menu.findItem(R.id.action_search)
        searchView = searchMenuItem.actionView as SearchView
        applyFontsToView(this, searchView as ViewGroup)
        val searchPlate = searchView?.findViewById<View>(R.id.search_plate)
        searchPlate?.setBackgroundResource(R.drawable.search_line)

        // The keyboard shows a search action, and submitting runs the same update as typing.
        searchView?.imeOptions = EditorInfo.IME_ACTION_SEARCH

        searchView?.queryHint = this.getText(R.string.search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Treats a submit as one more text change; returning false leaves the default submit
            // handling in place.
            override fun onQueryTextSubmit(query: String): Boolean {
                onQueryTextChange(query)
                return false
            }

            // Each keystroke refreshes the results list through SearchUi.SearchHelper, using this
            // activity both as context and as search host.
            override fun onQueryTextChange(newText: String): Boolean {
                SearchUi.SearchHelper.updateSearchResults(
                    this@MainActivity,
                    newText,
                    this@MainActivity,
                    findViewById(ViewIds.mSearchRecycler),
                    searchView
                )
                return false
            }
        })

        // Opening the search box expands the search UI; closing it collapses it and clears the
        // pending query.
        searchView?.setOnSearchClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setExpanded(true)
            }
        })

        searchView?.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                setExpanded(false)
                pendingQuery = null
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Routes permission answers by request code. An empty grantResults array, which Android
     * returns when the request is interrupted, counts as denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // A granted camera permission goes straight on to the scanner; a denial shows a
            // snackbar whose action asks again.
            cameraRequestCode ->

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openBarcodeScanner()
                } else {
                    val snack = Snackbar.make(
                        findViewById(ViewIds.activity_main),
                        this.getText(R.string.we_need_camera_barcode),
                        Snackbar.LENGTH_LONG
                    )
                    snack.setAction(this.getText(R.string.grant_camera)) { requestCameraPermission() }
                    snack.show()
                    val content = snack.view as ViewGroup
                    applyFontsToView(this, content)
                }
            // A granted location permission schedules departure alarms for the stored shipments,
            // if there are any; a denial shows a snackbar that asks for fine location again.
            locationRequestCode -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val shipments = AppPreferences.getInstance(this).shipments
                    if (shipments != null) scheduleDepartureAlarm(this, shipments)
                } else {
                    val snack = Snackbar.make(
                        findViewById(ViewIds.activity_main),
                        getString(R.string.we_need_location_time),
                        Snackbar.LENGTH_LONG
                    )
                    snack.setAction(this.getText(R.string.grant_location)) {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            locationRequestCode
                        )
                    }
                    snack.show()
                    val content = snack.view as ViewGroup
                    applyFontsToView(this, content)
                }
            }
        }
    }

    /**
     * The camera item scans right away when permission is already granted, otherwise it asks first
     * and marks an external flow so onPause keeps search open.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mCameraImg -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openBarcodeScanner()
                } else {
                    launchingExternal = true
                    requestCameraPermission()
                }
            }
            R.id.mMessagesIcon -> {
                val messagesIntent = Intent(this, MessagesActivity::class.java)
                var idLastShipment = ""
                // The loop keeps the id of the last active shipment in stored order: for shipments
                // A active, B inactive, C active it passes C. With none active, MessagesActivity
                // gets an empty id.
                for (shipment in AppPreferences.getInstance(this).shipments.orEmpty()) {
                    shipment.shipmentStatusMasterData.status.toShipmentIsActive().let { if (it) idLastShipment = shipment.id }
                }
                messagesIntent.putExtra("id", idLastShipment)
                startActivity(messagesIntent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Ends the external flow and, for any request code that returns data, puts the scanned code
     * into the search view and submits it, which triggers the query listener.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        launchingExternal = false
        if (data != null) {
            val result = data.getStringExtra(SearchCodeActivity.scannedCodeKey)
            searchView?.setQuery(result, true)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * When opened with "mainOnBack", Back starts a fresh MainActivity; otherwise it finishes this
     * one.
     */
    override fun onBackPressed() {
        if (returnToMain) {
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
        } else {
            finish()
        }
    }

    /**
     * Handles drawer items: PIN change, lock, language and help. Returning false means the item is
     * not marked as selected.
     */
    override fun onNavigationItemSelected(
        item: MenuItem
    ): Boolean {
        when (item.itemId) {
            R.id.mChangePin -> {
                val viewInflated = layoutInflater.inflate(R.layout.change_pin, null)
                val builder = AlertDialog.Builder(this)
                builder.setMessage(this.getText(R.string.please_change_your_pin)).setView(viewInflated)

                // The placeholder listener makes the button exist; after show() it is replaced
                // with one that does not close the dialog, so invalid input keeps the dialog open.
                builder.setPositiveButton(this.getText(R.string.ok)) { _, _ -> }

                val dialog = builder.create()
                dialog.show()

                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                    val initialPinField = viewInflated.findViewById<EditText>(R.id.mInitialPin)
                    val pinField = viewInflated.findViewById<EditText>(R.id.mPin)
                    val pinAgainField = viewInflated.findViewById<EditText>(R.id.mPinAgain)
                    val initialPin = initialPinField.text.toString()
                    val pin = pinField.text.toString()
                    val pinAgain = pinAgainField.text.toString()
                    // Only a non-empty matching pair is sent: "1234" twice enqueues the job, an
                    // empty repeat shows the retype toast, and "1234" against "1243" shows the
                    // mismatch snackbar. The current PIN is sent as typed and checked by the job.
                    if (pin == pinAgain && pinAgain.isNotEmpty()) {
                        // The hash is kept in memory until the job succeeds, when
                        // subscribeChangePinJobs saves it.
                        pinHash = md5Hash(pin)
                        enqueueChangePinJob(initialPin, pin)
                        dialog.dismiss()
                    } else {
                        if (pinAgain.isEmpty()) {
                            Toast.makeText(
                                this@MainActivity,
                                getString(R.string.pin_retype),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Snackbar.make(
                                findViewById(ViewIds.activity_main),
                                getString(R.string.pins_do_not_match),
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                val content = dialog.findViewById<View>(android.R.id.content) as ViewGroup
                applyFontsToView(this, content)
            }
            R.id.mLock -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(this.getText(R.string.are_you_sure_that_you_want_to_lock))
                    .setMessage(this.getText(R.string.PIN_will_be_requested))
                // The locked flag is saved before LockActivity starts, so onResume also redirects
                // there if this screen comes back.
                builder.setPositiveButton(this.getText(R.string.ok)) { _, _ ->
                    AppPreferences.getInstance(this@MainActivity).setLocked(true)
                    val lockActivity = Intent(this@MainActivity, LockActivity::class.java)
                    startActivity(lockActivity)
                    finish()
                }
                builder.setNegativeButton(this.getText(R.string.cancel)) { _, _ -> }

                val dialog = builder.create()
                dialog.show()

                val content = dialog.findViewById<View>(android.R.id.content) as ViewGroup
                applyFontsToView(this, content)
            }
            R.id.mLanguage -> {
                showLanguageDialog()
            }
            R.id.mHelp -> {
                val helpIntent = Intent(this, HelpActivity::class.java)
                startActivity(helpIntent)
            }
        }
        return false
    }

    /**
     * Nothing is done on connect; the connected client is reached through getGeofencingClient.
     */
    override fun onConnected(bundle: Bundle?) {
    }

    /**
     * A suspended connection is reconnected on the same shared client.
     */
    override fun onConnectionSuspended(cause: Int) {
        writeLog("pele", "onConnectionSuspended")
        if (getGeofencingClient() != null) {
            getGeofencingClient()?.connect()
        }
    }

    /**
     * Failures are only logged; the client is not rebuilt or retried here.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        writeLog("pele", "ConnectionFailed:" + result, getLogNone(), true)
    }

}
