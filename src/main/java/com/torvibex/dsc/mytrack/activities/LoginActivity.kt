/*
 * Runs the driver sign-in screen: it takes a login name and PIN, exchanges them for access and
 * refresh tokens, and prepares the device before opening MainActivity. After a successful login it
 * stores the credentials, walks through the location permission requests, starts the location
 * service and a messages job, and downloads master data, shipments and the profile in a fixed
 * order. Only when every download finishes without an error status does it show the logged-in
 * state and, after a short delay, move on. Server login errors become localized messages,
 * including a PIN attempt counter and a forced PIN change dialog. While visible, the screen reacts
 * to connectivity broadcasts and to a "token_saved" event on the shared bus to choose between the
 * login button and a store button for Play services.
 */
package com.torvibex.dsc.mytrack.activities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.api2.AuthConfig
import com.torvibex.dsc.mytrack.api2.MasterDataApi
import com.torvibex.dsc.mytrack.api2.ProfileApi
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.ShipmentApi
import com.torvibex.dsc.mytrack.api2.UpdateApi
import com.torvibex.dsc.mytrack.auth.model.ErrorResponse
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.MasterDataLoader
import com.torvibex.dsc.mytrack.font.addGetJobInBackground
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.cancelHeartbeatAlarm
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.createAuthApi
import com.torvibex.dsc.mytrack.font.getMinPlayServicesVersion
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.getLogNone
import com.torvibex.dsc.mytrack.font.getVersionString
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.toShipmentIsActive
import com.torvibex.dsc.mytrack.font.logout
import com.torvibex.dsc.mytrack.font.md5Hash
import com.torvibex.dsc.mytrack.font.updateShipmentHeartbeat
import com.torvibex.dsc.mytrack.font.setConnectionOk
import com.torvibex.dsc.mytrack.font.setDebugLogEnabled
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetMessagesJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.model.Driver
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.notifications.MyInstanceFCM
import com.torvibex.dsc.mytrack.services.DeleteFCMTokenService
import com.torvibex.dsc.mytrack.services.LocServiceForeground
import com.torvibex.dsc.mytruck.R
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask

class LoginActivity : AppCompatActivity() {
    /**
     * Log tag used by attemptLogin and by the error handler of the event bus subscription.
     */
    val className: String = LoginActivity::class.java.canonicalName
    /**
     * Shared bus; onResume subscribes to its buffered events and reacts only to the "token_saved"
     * string.
     */
    private val eventBus = ObjectEventBus.instance
    /**
     * Holds the chained download started by startDataSync.
     */
    private var masterDataSubscription: Subscription? = null
    /**
     * Replaced on every onResume and released through unsubscribeNetworkState, so at most one bus
     * subscription stays live.
     */
    private var connectivitySubscription: Subscription? = null
    val gson = Gson()
    /**
     * Stays 200 unless a master data response fails; the completion handler of startDataSync logs
     * out with this value when it is not 200. For example, a 403 whose detail is
     * principal_not_active ends up as 4031.
     */
    var statusCode = 200
    /**
     * Substituted for 403 when the server detail is principal_not_active; onCreate compares the
     * "toastMessage" extra with it to pick the toast text.
     */
    private val principalNotActiveCode = 4031
    /**
     * These keys are matched as substrings of the server's errorDescription in showLoginError;
     * changePinRequired is compared with the error code itself in attemptLogin.
     */
    private val errServerNotResponding = "err_server_not_responding"
    private val errNoInternet = "err_pls_get_internet"
    private val errCantLoginNow = "err_cant_login_now"
    private val errPinExpired = "err_pin_expired"
    private val changePinRequired = "change_pin_required"

    /**
     * Registered in onResume for connectivity broadcasts and unregistered in onPause, so the FCM
     * token check runs again whenever the network changes while the screen is shown.
     */
    private val networkStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateLoginVisibility()
        }
    }

    /**
     * A null subscription skips the call because null == false is false; only a live one is
     * unsubscribed.
     */
    private fun unsubscribeNetworkState() {
        if (connectivitySubscription?.isUnsubscribed == false) {
            connectivitySubscription?.unsubscribe()
        }
    }

    /**
     * Sends the old and new PIN; on a successful response the new PIN is written into the PIN
     * field and attemptLogin runs again, so the driver is logged in without retyping. A network
     * failure and a non-2xx response both end in the same generic error snackbar.
     */
    private fun changePin(username: String, oldPin: String, newPin: String) {
        setProgressVisible(true)
        createAuthApi().changePin(
            username,
            oldPin,
            newPin
        )
            .enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {
                    setProgressVisible(false)
                    Snackbar.make(activity_login, R.string.Error, Snackbar.LENGTH_LONG).show()
                }

                override fun onResponse(call: Call<JsonObject>?, response: Response<JsonObject>?) {
                    setProgressVisible(false)
                    if (response != null && response.isSuccessful) {
                        // editText is the PIN field that attemptLogin reads, so this line decides
                        // which PIN the retry uses.
                        editText.setText(newPin)
                        attemptLogin()
                    } else {
                        Snackbar.make(activity_login, R.string.Error, Snackbar.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * This only ever hides the login button; it becomes visible again through
     * checkGooglePlayServices, which the bus subscription calls on a "token_saved" event.
     */
    private fun updateLoginVisibility() {
        // Without an FCM token the login button stays hidden until a new token is saved
        val appPreferences = AppPreferences.getInstance(this)
        val token = appPreferences.fcmToken

        if (token.isNullOrEmpty()) {
            // Runs on every call that finds no token, so each connectivity broadcast without a
            // token starts the service again.
            startService(Intent(this, DeleteFCMTokenService::class.java))
            mLogin.visibility = View.INVISIBLE
            loginTXT.visibility = View.VISIBLE
        }
    }

    private fun checkGooglePlayServices() {
        // When the Play services package is not installed the lookup throws and a blank
        // PackageInfo is used, whose versionCode of 0 is below any positive minimum and leads to
        // the store button.
        val packageInfo = try {
            packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: Exception) {
            writeLog("No GooglePlay services:", " ${e}", getLogError())
            PackageInfo()
        }
        val googlePlayServicesVersion = packageInfo.versionCode

        writeLog("GooglePlayServices ver:", " ${googlePlayServicesVersion}", getLogInfo())

        // Exactly one of the login and store buttons is visible after this check.
        if (googlePlayServicesVersion < getMinPlayServicesVersion()) {
            mLogin.visibility = View.GONE
            mMarketButton.visibility = View.VISIBLE
        } else {
            mLogin.visibility = View.VISIBLE
            mMarketButton.visibility = View.GONE
        }

        // Hidden in both branches, which undoes the text shown by updateLoginVisibility once a
        // token exists.
        loginTXT.visibility = View.GONE
    }

    /**
     * Used for the one download response whose body has no "_embedded" object, which is the
     * profile request in startDataSync.
     */
    private fun saveUserInfo(response: Response<JsonObject>) {
        //Save user and carrier name
        AppPreferences.getInstance(this).setLoginUser(editTextName.text.toString())
        // The body is passed through Gson again and then mapped onto Driver; first name and
        // surname are joined with a space.
        val rootJSON = gson.fromJson(response.body(), JsonObject::class.java)
        val userInfo = gson.fromJson(rootJSON, Driver::class.java)

        logged_user.text = "${userInfo?.firstName} ${userInfo?.surname}"
        logged_carrier.text = userInfo?.carrier?.name
        // User and carrier are stored from the label text, so the saved values match exactly what
        // the screen shows.
        AppPreferences.getInstance(this).setUser(logged_user.text.toString())
        AppPreferences.getInstance(this).setCarrier(logged_carrier.text.toString())
    }

    /**
     * Expects a body of the form _embedded.shipments[...]; each array element is mapped to
     * Shipment and the whole list is saved in one call.
     */
    private fun loadShipments(response: Response<JsonObject>) {
        val root = gson.fromJson(response.body(), JsonObject::class.java)
        val shipmentsJSON = root.get("_embedded").asJsonObject.get("shipments").asJsonArray
        val shipments = ArrayList<Shipment>()
        shipmentsJSON.forEach { obj ->
            val shipment = gson.fromJson(obj, Shipment::class.java)
            shipments.add(shipment)
        }
        AppPreferences.getInstance(this).saveShipments(shipments, this)
    }

    /**
     * Both fine and background location must be granted for onLoginSuccess to start syncing
     * without asking first.
     */
    private fun hasLocationPermissions(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Both fields must be non-empty before any request is made. The login call runs on the io
     * scheduler and its result is handled on the main thread: success goes to onLoginSuccess, an
     * error body is parsed into ErrorResponse and shown, and a thrown error is shown with
     * errNoInternet as the description, which showLoginError turns into the internet message.
     */
    private fun attemptLogin() {
        val username = editTextName.text.toString()
        val pin = editText.text.toString()

        if (username.isNotEmpty() && pin.isNotEmpty()) {
            writeLog(className, "login", getLogInfo(), true)
            setProgressVisible(true)
            val authApi = createAuthApi()

            //run all jobs that are waiting
            Thread {
                // The job manager is started on a plain background thread so queued jobs begin
                // without blocking the main thread.
                JobManagerProvider.getJobManager(applicationContext).start()
            }.start()

            authApi.login(
                AuthConfig.getClientAuthorization(),
                username,
                pin
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.isSuccessful) {
                        val tokenResponse = response.body()
                        // Both tokens from the body are handed on together with the typed name and
                        // PIN.
                        onLoginSuccess(username, pin, tokenResponse.accessToken, tokenResponse.refreshToken)
                    } else {
                        // The error body is read as a string and mapped to ErrorResponse, whose
                        // error code drives both the message and the PIN change dialog.
                        val errorResponse = gson.fromJson(response.errorBody()!!.string(), ErrorResponse::class.java)
                        showLoginError(errorResponse.error, errorResponse.errorDescription)

                        // The error snackbar is shown first; the change PIN dialog then opens on
                        // top of it with the PIN that was just rejected as the old PIN.
                        if (changePinRequired == errorResponse.error) {
                            showChangePinDialog(username, pin)
                        }
                    }
                }) { _ ->
                    showLoginError("", errNoInternet)
                }
        } else {
            // Shown when the name or the PIN is empty; fonts are applied to the snackbar view
            // after show so its text matches the rest of the app.
            val snackbar = Snackbar.make(activity_login, getString(R.string.enter_valid_name_andpin), Snackbar.LENGTH_LONG)
            snackbar.show()
            val snackBarView = snackbar.view as ViewGroup
            applyFontsToView(this, snackBarView)
        }
    }

    /**
     * Stores credentials and resets the login flags, then either syncs right away or starts the
     * permission flow, which ends in startDataSync through onRequestPermissionsResult. Finally the
     * current FCM token is sent, or MyInstanceFCM is started when there is none.
     */
    private fun onLoginSuccess(username: String, pin: String, accessToken: String, refreshToken: String) {
        val appPreferences = AppPreferences.getInstance(this)

        appPreferences.setLoginName(username)
        // Only the hash of the PIN is kept; the PIN itself is not written to preferences here.
        appPreferences.setPinHash(md5Hash(pin))
        appPreferences.edit().putBoolean("logged_out", false).apply()
        // A successful login clears the wrong PIN counter that showLoginError increments.
        appPreferences.setPinTry(0)
        appPreferences.setAccessToken(accessToken)
        appPreferences.setRefreshToken(refreshToken)

        setConnectionOk(false)
        setDebugLogEnabled(false)

        // Without both permissions the path is disclosure dialog, permission request, result
        // callback, then startDataSync.
        if (hasLocationPermissions()) {
            startDataSync()
        } else {
            checkLocationDisclosure()
        }

        // A null token from Firebase starts MyInstanceFCM instead of sending anything.
        val token = FirebaseInstanceId.getInstance().getToken()
        token?.let {
            sendFcmToken(it)
        } ?: run {
            startService(Intent(applicationContext, MyInstanceFCM::class.java))
        }
    }

    /**
     * Fine location is asked for first and background location only once fine is granted; the
     * request codes 7701 and 7702 are the ones onRequestPermissionsResult checks.
     */
    private fun requestLocationPermission() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 7701)
        } else {
            requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 7702)
        }
    }

    private fun requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(permission),
            requestCode
        )
    }

    /**
     * Asks for the new PIN twice. The positive button listener is replaced after show(), so a tap
     * runs the check below instead of closing the dialog by default.
     */
    private fun showChangePinDialog(username: String, pin: String) {
        val content = layoutInflater.inflate(R.layout.change_pin_dialog, null)

        val builder = AlertDialog.Builder(this)
        builder.setMessage(getText(R.string.please_change_your_pin))
        builder.setView(content)

        // A listener given only through the builder would dismiss the dialog on every tap,
        // including a mismatch.
        builder.setPositiveButton(getText(R.string.ok)) { _, _ ->
            //nothing will be called
        }

        val dialog = builder.create()
        dialog.show()

        // getButton returns the button only after show(), which is why the lookup comes after
        // dialog.show().
        val positiveButton = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
        positiveButton?.setOnClickListener {
            val firstPin = content.findViewById<EditText>(R.id.mPin)
            val firstPinText = firstPin.text.toString()
            val secondPin = content.findViewById<EditText>(R.id.mPin2)
            val secondPinText = secondPin.text.toString()

            // The dialog closes and the change is sent only when both entries match and are
            // non-empty.
            if (firstPinText == secondPinText && secondPinText.isNotEmpty()) {
                dialog.dismiss()
                changePin(username, pin, firstPinText)
            } else {
                // With the second entry empty the dialog stays open with its entries kept; an
                // empty first entry with a filled second one falls into the mismatch branch.
                if (secondPinText.isEmpty()) {
                    Toast.makeText(this, getString(R.string.pin_retype), Toast.LENGTH_LONG).show()
                } else {
                    firstPin.setText("")
                    secondPin.setText("")

                    val snackbar = Snackbar.make(activity_login, getString(R.string.enter_your_pin_again), Snackbar.LENGTH_LONG)
                    snackbar.show()
                    val snackBarView = snackbar.view as ViewGroup
                    applyFontsToView(this, snackBarView)

                    // On a mismatch the dialog is replaced by a fresh one with the same username
                    // and old PIN, so the driver starts over.
                    dialog.dismiss()
                    showChangePinDialog(username, pin)
                }
            }
        }

        // The content view exists only once the dialog is shown, so fonts are applied after
        // show().
        val viewGroup = dialog.findViewById<View>(android.R.id.content) as ViewGroup
        applyFontsToView(this, viewGroup)
    }

    /**
     * Posts the token as {"fcmToken": token} with the stored access token as a Bearer header; the
     * response code or error is only logged and changes nothing on screen.
     */
    private fun sendFcmToken(token: String) {
        val restAdapter = RestClientFactory.getRestAdapter(applicationContext)
        val api = restAdapter.create(UpdateApi::class.java)
        val prefs = AppPreferences.getInstance(applicationContext)
        val accessToken = prefs.accessToken

        // The authorization value is masked in the log; only the FCM token itself is written out.
        writeLog(
            "Login activity",
            "FCMToken prepare sending authorization = ***"
        )

        writeLog(
            "Login activity",
            "FCMToken prepare sending fcm_token = $token"
        )

        val fcmBody = JsonObject()
        fcmBody.addProperty("fcmToken", token)

        api.updateFcmToken(fcmBody, "Bearer ${accessToken}")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe({ response -> writeLog("Login activity", "FCMToken send $token ${response.code()}") }, { e -> writeLog("Login activity", "FCMToken send error ${e.message} ", getLogError()) })
    }

    /**
     * Kept in the "persistent_preferences" file rather than in AppPreferences;
     * isLocationProminentRemembered reads the same key with false as the default.
     */
    fun setLocationProminentRemembered(remember: Boolean) {
        getSharedPreferences("persistent_preferences", Context.MODE_PRIVATE).edit().putBoolean("remembered_location_prominent_decision", remember).apply()
    }

    /**
     * While a request runs the spinner replaces the truck image and the login button is disabled,
     * so repeated taps cannot start a second login.
     */
    private fun setProgressVisible(visible: Boolean) {
        if (visible) {
            mProgress.visibility = View.VISIBLE
            truck.visibility = View.INVISIBLE
            textView.text = ""
            mLogin.isEnabled = false
        } else {
            mProgress.visibility = View.INVISIBLE
            truck.visibility = View.VISIBLE
            textView.text = getText(R.string.mytruck)
            mLogin.isEnabled = true
        }
    }

    /**
     * The dialog cannot be cancelled, so the driver must either leave the app or open the date
     * settings; onResume checks again on return and shows the dialog once more if automatic time
     * is still off.
     */
    private fun showBadTimeDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(getText(R.string.bad_time_setting_title))
        builder.setMessage(getText(R.string.bad_time_setting_msg))

        builder.setPositiveButton(getText(R.string.ok)) { _, _ ->
            finish()
        }

        builder.setNegativeButton(getText(R.string.change_settings)) { _, _ ->
            val intent = Intent(Settings.ACTION_DATE_SETTINGS)
            startActivity(intent)
        }

        val dialog = builder.create()
        dialog.show()

        val viewGroup = dialog.findViewById<View>(android.R.id.content) as ViewGroup
        applyFontsToView(this, viewGroup)
    }

    /**
     * The disclosure appears only when no decision was remembered and fine location is missing;
     * both branches end in requestLocationPermission.
     */
    private fun checkLocationDisclosure() {
        val remembered = isLocationProminentRemembered()
        val locationPermission = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!remembered && !locationPermission) {
            val content = layoutInflater.inflate(R.layout.location_disclosure_dialog, null)

            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setView(content)

            val dialog = builder.create()

            val checkbox: CheckBox = content.findViewById(R.id.remember_decision)
            val button: Button = content.findViewById(R.id.ok)

            // The checkbox state is saved when OK is pressed, so a checked box hides the
            // disclosure on later logins.
            button.setOnClickListener {
                dialog.dismiss()
                setLocationProminentRemembered(checkbox.isChecked)
                requestLocationPermission()
            }

            dialog.show()
        } else {
            requestLocationPermission()
        }
    }

    /**
     * Replaces the name and PIN inputs with a logged-in view that opens MainActivity when tapped,
     * and sends the stored FCM token or starts MyInstanceFCM when none is stored.
     */
    fun showLoggedInState() {
        m_logged_in.visibility = View.VISIBLE
        m_logged_in.setOnClickListener {
            navigateToMain()
        }

        input_layout_username.visibility = View.INVISIBLE
        input_layout_pin.visibility = View.INVISIBLE
        mLogin.visibility = View.INVISIBLE

        val token = AppPreferences.getInstance(applicationContext).fcmToken
        if (token == null) {
            startService(Intent(applicationContext, MyInstanceFCM::class.java))
        } else {
            sendFcmToken(token)
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK removes this activity and everything below it, so Back from
     * MainActivity does not return to the login screen.
     */
    fun navigateToMain() {
        writeLog("LoginActivity", "USER LOGGED IN", getLogNone(), true)
        setConnectionOk(false)
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * The saved language wraps the base context before any resources load; an empty value keeps
     * the system locale.
     */
    override fun attachBaseContext(base: Context) {
        val language = AppPreferences.getInstance(base).language
        if (language.isNotEmpty()) {
            val context = LocaleHelper.wrap(base, language)
            super.attachBaseContext(context)
        } else {
            super.attachBaseContext(base)
        }
    }

    /**
     * Back is ignored only when both relogin extras are present and doRelogin is true; every other
     * case uses the default behaviour.
     */
    override fun onBackPressed() {
        if (intent.hasExtra("doRelogin") && intent.hasExtra("loginName")) {
            if (intent.getBooleanExtra("doRelogin", false) == false) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The font scale is adjusted before the superclass handles the new configuration.
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        writeLog(LoginActivity::class.java.name, "login onCreate", getLogError())
        // Every new login screen starts the wrong PIN counter at 0.
        AppPreferences.getInstance(this).setPinTry(0)

        //showing toast if the server reported an error
        if (intent.hasExtra("toastMessage")) {
            // A missing value reads as 0, so any code other than 4031 shows the server not
            // responding toast.
            val status = intent.getIntExtra("toastMessage", 0)
            if (status == principalNotActiveCode) {
                Toast.makeText(this, getString(R.string.principal_not_active), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, getString(R.string.server_not_responding), Toast.LENGTH_LONG).show()
            }
        }

        //prefilling the login name when coming from Relogin
        var isRelogin = false
        // Both extras must be present; the name is prefilled only when doRelogin is true.
        if (intent.hasExtra("doRelogin") && intent.hasExtra("loginName")) {
            isRelogin = intent.getBooleanExtra("doRelogin", false)
            val loginName = intent.getStringExtra("loginName")
            if (isRelogin) {
                editTextName.setText(loginName)
            }
        }

        //isRelogin have priority over token
        val token = AppPreferences.getInstance(this).accessToken
        // A stored non-empty token goes straight to MainActivity, which finishes this activity;
        // the rest of onCreate still runs on the finishing instance.
        if ((token != "") && (!isRelogin)) {
            writeLog("token", "*** ")
            writeLog(LoginActivity::class.java.name, "login onCreate shomainactivity", getLogError())
            navigateToMain()
        }

        mVersion.text = getVersionString(this)
        mLogin.setOnClickListener { attemptLogin() }

        // Decides whether the login button or the store button is shown before the driver can act.
        checkGooglePlayServices()

        //Google Market button

        mMarketButton.setOnClickListener {
            try {
                // Opens the Play services page in a store app; without one, startActivity throws
                // ActivityNotFoundException and a snackbar explains it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"))
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val snackbar = Snackbar.make(activity_login, getString(R.string.not_market_app), Snackbar.LENGTH_LONG)
                snackbar.show()
                val snackBarView = snackbar.view as ViewGroup
                applyFontsToView(this, snackBarView)
            }
        }

        // Hint animation is turned off for both input layouts.
        input_layout_username.isHintAnimationEnabled = false
        input_layout_pin.isHintAnimationEnabled = false

        applyFontsToActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the event bus subscription that onResume created.
        unsubscribeNetworkState()
    }

    override fun onPause() {
        // Paired with the registerReceiver call in onResume; the receiver is only active while the
        // screen is resumed.
        unregisterReceiver(networkStateReceiver)

        super.onPause()
    }

    /**
     * A granted fine location request (7701) leads to the background request and returns. Every
     * other outcome starts the sync: a denied fine request, any result for 7702, or other codes.
     * For example, denying fine location still reaches startDataSync, just without the background
     * request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 7701) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 7702)
                return
            }
        }

        startDataSync()
    }

    override fun onResume() {
        super.onResume()

        writeLog(LoginActivity::class.java.name, "login onResume", getLogError())

        // On API 23 and above the exemption screen opens on every resume while the app is still
        // under battery optimization.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent()
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
        }

        // Automatic time is checked on every resume, which re-shows the dialog after a return from
        // the settings.
        if (!isAutoTimeEnabled(this)) {
            showBadTimeDialog()
        }

        // The old subscription is dropped before a new one is made, so repeated resumes do not
        // stack subscribers.
        unsubscribeNetworkState()
        registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // A "token_saved" event calls checkGooglePlayServices, which shows the login button again
        // after updateLoginVisibility hid it.
        connectivitySubscription = eventBus.bufferedEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe({ any ->
                when (any) {
                    "token_saved" -> checkGooglePlayServices()
                }
            }, { t: Throwable ->
                writeLog(this.className, "onError ${t.message}", getLogError())
            }
            )
    }

    /**
     * Starts the foreground location service and queues the messages job, then runs seven requests
     * one after another through concatMap, in the listed order. Each response is routed by the key
     * found in its "_embedded" object. On a thrown error the whole sequence is subscribed again
     * from the first request, up to three retries; a fourth error reaches the error handler.
     */
    fun startDataSync() {
        startService(Intent(this, LocServiceForeground::class.java))

        //run get messages
        val getMessagesJob = GetMessagesJob()
        val manager = JobManagerProvider.getJobManager(this)
        manager.addGetJobInBackground(getMessagesJob, this)

        //get all master data with RX
        val masterDataApi = RestClientFactory.getRestAdapter(this).create(MasterDataApi::class.java)
        val shipmentApi = RestClientFactory.getRestAdapter(this).create(ShipmentApi::class.java)
        val profileApi = RestClientFactory.getRestAdapter(this).create(ProfileApi::class.java)
        // The token is read once, and all seven requests use the same Bearer value.
        val token = AppPreferences.getInstance(this).accessToken
        writeLog("MasterDataDownload", "token ***")

        //start rx code
        masterDataSubscription = Observable.from(
            listOf(
                masterDataApi.getStopStatusMasterData("Bearer $token"),
                masterDataApi.getReturnablePackageTypes("Bearer $token"),
                masterDataApi.getOrderReasonCodes("Bearer $token"),
                masterDataApi.getShipmentStatusMasterData("Bearer $token"),
                masterDataApi.getDefaultMasterData("Bearer $token"),
                shipmentApi.getShipments("Bearer $token"),
                profileApi.getProfile("Bearer $token")
            )
        )
            .concatMap { response -> response }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen { attempts ->
                // retry at most three times
                attempts.zipWith(Observable.range(1, 4)) { t: Throwable, attempt: Int -> if (attempt > 3) throw t else attempt }
            }
            .subscribe({ response: Response<JsonObject> ->

                writeLog("MasterDataDownload", "downloaded ${response.code()} ${response.body()} ")

                // Non-2xx responses arrive as values, not as errors, so they do not trigger the
                // retry and the chain goes on to the next request.
                if (response.isSuccessful) {
                    val rootElementJSON = gson.fromJson(response.body(), JsonObject::class.java)
                    if (rootElementJSON.has("_embedded")) {
                        val fields = rootElementJSON.get("_embedded").asJsonObject.entrySet()

                        // Only the known collection names are kept, and the first match picks the
                        // storage routine; for example, a body with _embedded.shipments goes to
                        // loadShipments.
                        val data = fields.map { it.key }
                            .filter {
                                (it == "defaultMasterDataRecords") or
                                        (it == "shipmentStatusMasterDataRecords") or
                                        (it == "stopStatusMasterDataRecords") or
                                        (it == "orderReasonCodeMasterDataRecords") or
                                        (it == "returnablePackageTypeMasterDataRecords") or
                                        (it == "shipments")
                            }

                        when (data.first()) {
                            "defaultMasterDataRecords" -> MasterDataLoader(this).load(response)
                            "shipmentStatusMasterDataRecords" -> MasterDataLoader(this).storeShipmentStatuses(response)
                            "stopStatusMasterDataRecords" -> MasterDataLoader(this).storeStopStatuses(response)
                            "orderReasonCodeMasterDataRecords" -> MasterDataLoader(this).storeOrderReasonCodes(response)
                            "returnablePackageTypeMasterDataRecords" -> MasterDataLoader(this).storeReturnablePackageTypes(response)
                            "shipments" -> loadShipments(response)
                        }
                    } else {
                        // A successful body without "_embedded" is treated as the driver profile.
                        saveUserInfo(response)
                    }
                } else {
                    // A later successful response does not reset this, so any failed request ends
                    // the sequence in logout.
                    statusCode = response.code()

                    // Only a 403 is inspected further, to tell an inactive principal from other
                    // refusals.
                    if (response.code() == 403) {
                        // Sample error body: { "status": 403, "detail": "principal_not_active" }

                        val errorBody = response.errorBody()!!.string()
                        // A body that is not JSON or has no "detail" string leaves statusCode at
                        // 403.
                        try {
                            val parser = JsonParser()

                            val rootObj = parser.parse(errorBody)
                            val detailObj = rootObj.asJsonObject.get("detail")

                            val detail = detailObj.asString

                            if (detail == "principal_not_active") {
                                statusCode = principalNotActiveCode
                            }

                        } catch (e: Exception) {
                            //do nothing
                        }
                    }
                    writeLog("Error in Server", "${response.errorBody()}")
                }
            }, { t: Throwable ->
                writeLog("MasterDataDownload", "downloaded ${t.message} ", getLogError())
                // Reached only after the retries are used up; the completion block then does not
                // run, so the screen stays on the login form.
                setProgressVisible(false)
                Snackbar.make(activity_login, getString(R.string.login_failed), Snackbar.LENGTH_LONG).show()
            },
                {
                    writeLog("MasterDataDownload", "starting mainActivity ")
                    // Any non-200 code recorded during the downloads logs out with that code;
                    // otherwise the logged-in state is shown.
                    if (statusCode != 200) {
                        logout(this, true, statusCode)
                    } else {

                        setProgressVisible(false)
                        showLoggedInState()

                        //Try to find open shipment
                        val shipment = AppPreferences.getInstance(this).shipments?.find {
                            // Picks the first saved shipment whose status counts as active; null
                            // when there are none.
                            it.shipmentStatusMasterData.status.toShipmentIsActive()
                        }

                        //Auto login timer
                        val handler = Handler()
                        // After 2000 ms the work is posted through a Handler made on the main
                        // thread, because the TimerTask itself runs on the timer's own thread.
                        Timer().schedule(object : TimerTask() {
                            override fun run() {
                                handler.post {
                                    // The heartbeat alarm is cancelled, refreshed for the active
                                    // shipment if there is one, and then MainActivity opens.
                                    cancelHeartbeatAlarm(this@LoginActivity)

                                    shipment?.let {
                                        updateShipmentHeartbeat(it, this@LoginActivity)
                                    }

                                    navigateToMain()
                                }
                            }
                        }, 2000)
                    }
                }
            )
    }

    /**
     * False until the driver has pressed OK in the disclosure dialog.
     */
    fun isLocationProminentRemembered(): Boolean {
        return getSharedPreferences("persistent_preferences", Context.MODE_PRIVATE).getBoolean("remembered_location_prominent_decision", false)
    }

    /**
     * Maps the server error code first and then substrings of the description; the first match
     * wins, and an unknown pair keeps the default text. For invalid_login_or_pin with a stored
     * count of 1, the count becomes 2 and the message is formatted with 4 - 2 = 2.
     */
    fun showLoginError(error: String, errorDescription: String?) {
        setProgressVisible(false)
        // Default text, for example "change_pin_required" is shown as "change pin required".
        var text = "${getString(R.string.login_failed)}: ${error.replace("_", " ")}"

        if (error == "invalid_login_or_pin") {
            var pinAttempts = AppPreferences.getInstance(this).pinTry
            // The counter stops at 4, so further wrong PINs keep showing 0 remaining.
            if (pinAttempts < 4) {
                AppPreferences.getInstance(this).setPinTry(++pinAttempts)
            }
            val message = getString(R.string.pin_attempts)
            text = String.format(message, (4 - pinAttempts))
        } else {
            if (error == "max_attempts_reached") {
                // Reaching the server limit clears the local counter.
                AppPreferences.getInstance(this).setPinTry(0)
                val message = getString(R.string.pin_more_than_x_times)
                text = String.format(message)
            } else {
                if (error == "invalid_request") {
                    val message = getString(R.string.invalid_request)
                    text = "${getString(R.string.login_failed)}: ${String.format(message)}"
                } else {
                    // The description checks run in this order, so a description with two keys
                    // shows only the first one's message.
                    if (errorDescription?.contains(errNoInternet) == true) {
                        val message = getString(R.string.pls_get_internet)
                        text = "${getString(R.string.login_failed)}: ${String.format(message)}"
                    } else {
                        if (errorDescription?.contains(errServerNotResponding) == true) {
                            val message = getString(R.string.server_not_responding)
                            text = "${getString(R.string.login_failed)}: ${String.format(message)}"
                        } else {
                            if (errorDescription?.contains(errPinExpired) == true) {
                                val message = getString(R.string.pin_expired)
                                text = "${getString(R.string.login_failed)}: ${String.format(message)}"
                            } else {
                                if (errorDescription?.contains(errCantLoginNow) == true) {
                                    val message = getString(R.string.cant_login_now)
                                    text = "${getString(R.string.login_failed)}: ${String.format(message)}"
                                }
                            }
                        }
                    }
                }
            }
        }

        // Fonts are applied to the snackbar view after show(), as for the other snackbars on this
        // screen.
        val snackbar = Snackbar.make(activity_login, text, Snackbar.LENGTH_LONG)
        snackbar.show()
        val snackBarView = snackbar.view as ViewGroup
        applyFontsToView(this, snackBarView)
    }
}
