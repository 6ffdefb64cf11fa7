/*
 * Lets the user write a message about a shipment, a stop or an order, named by the "id" extra,
 * with at most one image attached, and queues it for sending through background jobs. onCreate
 * splits the id, finds the matching route, stop and order in stored preferences and shows their
 * names. The picker or camera result is kept as a Base64 PNG in attachmentBase64, which
 * removeAttachment clears. sendMessage asks for confirmation, queues the attachment and message
 * jobs, saves a local Message when a route matched and posts sentMessage. The bus subscription
 * made in onResume and dropped in onPause turns posted events into a snackbar and view changes.
 */
package com.torvibex.dsc.mytrack.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addMyJobInBackground
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.decodeSampledBitmap
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.formatIsoDateTime
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.locationRequestCode
import com.torvibex.dsc.mytrack.font.scheduleDepartureAlarm
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.SendMessAttachmentJob
import com.torvibex.dsc.mytrack.jobs.SendMessageJob
import com.torvibex.dsc.mytrack.model.AttachmentWrapper
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.Hyperlink
import com.torvibex.dsc.mytrack.model.Message
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytruck.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.UUID

import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NewMessageActivity : AppCompatActivity() {

    /**
     * Created in onResume and unsubscribed in onPause, so bus events reach this screen only while
     * it is resumed.
     */
    private var subscription: Subscription? = null
    /**
     * Holds the "id" extra in the form shipmentNo-version[-stopNo[-orderNo]]. It is also passed to
     * SendMessageJob as the subject.
     */
    lateinit var messageId: String
    /**
     * Each selection stays null when no stored item matches the id, and the header then shows an
     * empty name.
     */
    private var selectedRoute: Shipment? = null
    private var selectedStop: RouteStop? = null
    private var selectedOrder: DeliveryOrder? = null
    /**
     * These codes tell onActivityResult which launch a result belongs to. They must differ from
     * each other and from permissionRequestCode.
     */
    private val FILE_PICK_REQUEST_CODE = 26721
    private val CAMERA_CAPTURE_REQUEST_CODE = 19199
    /**
     * An empty string means no attachment. sendMessage and removeAttachment rely on this.
     */
    private var attachmentBase64 = ""


    /**
     * Wraps the base context with the stored language before any resources load. An empty language
     * keeps the device locale.
     */
    override fun attachBaseContext(base: Context) {
        val prefs = AppPreferences.getInstance(base)
        val language = prefs.language
        if (language.isNotEmpty()) super.attachBaseContext(LocaleHelper.wrap(base, language))
        else super.attachBaseContext(base)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.new_message)

        setSupportActionBar(findViewById(R.id.mToolbarMsg))
        findViewById<Toolbar>(R.id.mToolbarMsg).setNavigationIcon(R.drawable.ic_back)

        findViewById<Toolbar>(R.id.mToolbarMsg).setNavigationOnClickListener { onBackPressed() }
        findViewById<Toolbar>(R.id.mToolbarMsg).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.mDelete).setOnClickListener { removeAttachment(false) }
        // Without an id the activity finishes before the lateinit messageId is read.
        val id = intent.getStringExtra("id")
        if (id != null)
            messageId = id
        else { // opened message without id
            finish()
            return
        }

        // For example, "S12-3-4-7" gives shipment "S12", version "3", stop "4" and order "7".
        // idParts[1] is read without a check, so the id needs at least one hyphen.
        val idParts = messageId.split("-")
        val shipmentNo = idParts[0]
        val version = idParts[1]
        val stopNo = if (idParts.size > 2) idParts[2] else null
        val orderNo = if (idParts.size > 3) idParts[3] else null

        // Each level is matched by rebuilding the prefix id, so a stop is searched only inside the
        // matched route and an order only inside the matched stop. The loops never break, so if
        // ids repeat, the last match wins.
        val shipments = AppPreferences.getInstance(this).shipments.orEmpty()

        shipments.forEach {
            if (it.id == shipmentNo + "-" + version) {
                selectedRoute = it
                if (stopNo != null) {
                    val stops = it.stops.orEmpty()
                    stops.forEach { stop ->

                        if (stop.id == shipmentNo + "-" + version + "-" + stopNo) {

                            selectedStop = stop
                            if (orderNo != null) {

                                val orders = stop.orders.orEmpty()
                                orders.forEach { order ->
                                    if (order.id == shipmentNo + "-" + version + "-" + stopNo + "-" + orderNo) {
                                        selectedOrder = order

                                    }
                                }
                            }
                        }
                    }
                }

            }
        }


        // Shows one header row for each id part after the first. "S12-3" shows only the shipment
        // row. "S12-3-4" also shows the stop row and label2. Index 0 adds no row.
        for (i in 0..idParts.size - 1) {
            when (i) {
                1 -> {
                    findViewById<ImageView>(R.id.mShipmentPICT).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.mShipmentID).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.mShipmentID).text = " - " + selectedRoute?.name.orEmpty()
                }
                2 -> {
                    findViewById<ImageView>(R.id.mStopPICT).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.mStopID).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.mStopID).text = " - " + selectedStop?.name.orEmpty()
                    findViewById<LinearLayout>(R.id.label2).visibility = View.VISIBLE
                }
                3 -> {
                    findViewById<ImageView>(R.id.mOrderPICT).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.mOrderID).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.mOrderID).text = " - " + selectedOrder?.name.orEmpty()
                }

            }
        }




        // The full messageId is sent as the subject, whatever the id depth.
        findViewById<AppCompatButton>(R.id.mButtonSend).setOnClickListener {
            val editTextMessageBody: EditText = findViewById(R.id.mMessageBody)
            sendMessage(editTextMessageBody.text.toString(), messageId, false)
        }



        findViewById<ImageView>(R.id.mButtonAddAttachment).setOnClickListener {
            launchFilePicker()
        }

        findViewById<ImageView>(R.id.mButtonAddAttachmentCamera).setOnClickListener {

            // Passing permissionRequestCode makes onRequestPermissionsResult start the camera once
            // the permission is granted.
            checkCameraPermissionThenCapture(permissionRequestCode)
        }

        applyFontsToActivity(this, findViewById(R.id.mToolbarMsg))
    }

    /**
     * Works in two steps: with false it only shows a confirmation dialog, and that dialog's OK
     * button calls it again with true to do the removal.
     */
    private fun removeAttachment(removeConfirmed: Boolean) {
        if (!removeConfirmed) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getText(R.string.are_you_sure))
            builder.setPositiveButton(getText(R.string.ok)) { _, _ -> removeAttachment(true) }
            builder.setNegativeButton(getText(R.string.cancel)) { dialog, _ ->
                // User cancelled the dialog
            }

            // Create the AlertDialog
            val dialog = builder.create()
            dialog.show()
            applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
        } else {

            // Clearing attachmentBase64 makes a later sendMessage queue no attachment job and
            // write no attachment file.
            findViewById<ImageView>(R.id.mAttachment).setImageBitmap(null)
            attachmentBase64 = ""
            findViewById<RelativeLayout>(R.id.mButtonPart).visibility = View.GONE
        }

    }

    /**
     * Only openable image content is offered. The result comes back to onActivityResult under
     * FILE_PICK_REQUEST_CODE. If no app can handle the chooser, a toast is shown instead.
     */
    private fun launchFilePicker() {

        // Launch intent to choose file
        val chooseFile =  Intent(Intent.ACTION_GET_CONTENT)
        chooseFile.type = "image/*"
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(
                    Intent.createChooser(chooseFile, "Select a File to Upload"),
                    FILE_PICK_REQUEST_CODE)
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show()

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A cancelled capture changes nothing. When no thumbnail comes back, the bitmap stays null and
        // nothing is written to baos, so attachmentBase64 becomes empty and sendMessage treats the
        // message as having no attachment.
        if (requestCode == CAMERA_CAPTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            var imageBitmap: Bitmap? = null
            if (data != null) {
                val extras = data.extras
                if (extras != null)
                    // Without an output Uri in the capture intent, the camera app returns only a
                    // small thumbnail bitmap under the "data" extra.
                    imageBitmap = extras.getParcelable("data")
            }
            val baos = ByteArrayOutputStream()
            imageBitmap?.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val bytes = baos.toByteArray()
            // NO_WRAP gives one line with no newlines, which suits both the job payload and the
            // stored text file.
            attachmentBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            findViewById<ImageView>(R.id.mAttachment).setImageBitmap(imageBitmap)
            findViewById<RelativeLayout>(R.id.mButtonPart).visibility = View.VISIBLE

        } else if (requestCode == FILE_PICK_REQUEST_CODE) {
            // This branch does not check resultCode. A cancelled picker normally returns no data,
            // so nothing changes.
            if (data != null) {
               val uri: Uri? = data.data
               if (uri != null) {
                   val bitmap: Bitmap = decodeSampledBitmap(this, uri)
                   val baos: ByteArrayOutputStream = ByteArrayOutputStream()
                   // PNG is lossless, so the quality argument of 100 has no effect. The picked
                   // image is re-encoded whatever its source format.
                   bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                   findViewById<RelativeLayout>(R.id.mButtonPart).visibility = View.VISIBLE
                   findViewById<ImageView>(R.id.mAttachment).setImageBitmap(bitmap)
                   val bytes = baos.toByteArray()
                   attachmentBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
               }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The font scale is adjusted before super receives the new configuration.
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Three outcomes. An empty body shows a snackbar. An unconfirmed send shows a dialog whose OK
     * calls back with sendConfirmed true. A confirmed send queues the jobs and records the
     * message.
     */
    fun sendMessage(body: String, subject: String, sendConfirmed: Boolean) {


        // Only a string of length zero is rejected; a body of spaces passes.
        if (body.isEmpty()) {

            val snackbar = Snackbar.make(findViewById(R.id.new_message), getString(R.string.message_empty_body), Snackbar.LENGTH_LONG)
            snackbar.show() // Don’t forget to show!
            applyFontsToView(this, snackbar.view as ViewGroup)

        } else {
            if (!sendConfirmed) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getText(R.string.are_you_sure))
                builder.setPositiveButton(getText(R.string.ok)) { dialog, _ ->
                    sendMessage(body, subject, true)
                }
                builder.setNegativeButton(getText(R.string.cancel)) { dialog, _ ->
                    // User cancelled the dialog
                }

                // Create the AlertDialog
                val dialog = builder.create()
                dialog.show()
                applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)

            } else {
                // The inputs stay hidden and the progress bar stays visible until a bus event
                // handled in onResume restores them.
                findViewById<ProgressBar>(R.id.mProgress).visibility = View.VISIBLE
                findViewById<EditText>(R.id.mMessageBody).visibility = View.GONE
                findViewById<ImageView>(R.id.mButtonAddAttachment).visibility = View.GONE
                findViewById<ImageView>(R.id.mButtonAddAttachmentCamera).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.mButtonSend).visibility = View.GONE
                findViewById<ImageView>(R.id.mAttachment).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.mButtonPart).visibility = View.GONE


                val manager = JobManagerProvider.getJobManager(this)
                var fileId: String = ""
                // The attachment job is queued before the message job, and the same fileId reaches
                // SendMessageJob as attachUUID. With no attachment, attachUUID is null.
                if (attachmentBase64 != "") {
                    fileId = UUID.randomUUID().toString()
                    val job = SendMessAttachmentJob(attachmentBase64, fileId)
                    manager.addMyJobInBackground(job,this)
                }
                // The same msgId goes to the queued job and to the local Message record.
                val msgId = UUID.randomUUID().toString()
                val attachUUID = if (fileId == "") null else fileId

                val job = SendMessageJob(body, subject, attachUUID, msgId)
                manager.addMyJobInBackground(job,this)


                val prefs = AppPreferences.getInstance(this)

                val messages = prefs.messages

                val eventBus = ObjectEventBus.instance

                // A null stored list becomes a new list, so the first message starts the history.
                val messageList = messages ?: ArrayList<Message>()


                val calendar = Calendar.getInstance()
                val millis = calendar.timeInMillis
                // The local send time comes from the device clock, and the server time comes from
                // prefs.serverTime. Both are formatted the same way.
                val sentLocalTime: String = formatIsoDateTime(millis)
                val sentServerTime: String = formatIsoDateTime(prefs.serverTime)

                val route = selectedRoute
                // The jobs above are already queued whatever happens here, so the message counts as
                // sent. Only the local message history depends on whether a route was matched.
                if (route != null) {
                    //Message by default sent from MOBILE
                    val order = selectedOrder
                    val stop = selectedStop
                    // Every message created here has this fixed direction.
                    val direction = "MOBILE_TO_BACKEND"
                    val hyperlink = Hyperlink()

                    val link = AttachmentWrapper(hyperlink)
                    val newMessage =
                        Message(
                            msgId, sentLocalTime, sentServerTime, body, null,
                            order, stop, route, direction, link, true, null)

                    // The Base64 text goes to its own file in filesDir under a fresh random name,
                    // not under fileId. The Message keeps only that name in attachFilename.
                    if (!attachmentBase64.isNullOrBlank()) {

                        //write attachment

                        val attachPath = this.filesDir
                        val attachId = UUID.randomUUID().toString()
                        newMessage.attachFilename = attachId
                        val attachFile = attachPath.absolutePath + "/" + attachId

                        File(attachFile).writeText(attachmentBase64)

                    }

                    // saveMessages is handed the whole list, now including the new message.
                    messageList.add(newMessage)
                    val newPrefs = AppPreferences.getInstance(this.applicationContext)
                    newPrefs.saveMessages(messageList)

                    // The activity's own subscription receives this event and leaves the screen
                    // without waiting for the jobs to finish. Both branches post it.
                    eventBus.post(SendMessageJob.sentMessage)

                } else {

                    eventBus.post(SendMessageJob.sentMessage)
                }

            }
        }
    }

    /**
     * Handles two request codes: the camera request from this screen and the imported
     * locationRequestCode.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            permissionRequestCode -> {
                // Every requested permission must be granted. An empty array counts as a refusal.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    writeLog("perms: ", "result size " + grantResults.size.toString() + " first " + grantResults[0].toString() + " second "+ grantResults.getOrNull(1).toString() , getLogInfo())
                    launchCameraCapture()
                } else {
                    // The snackbar action asks again with the same code, so a later grant still
                    // leads to the camera.
                    val snackbar = Snackbar.make(this.findViewById(R.id.new_message), R.string.we_need_both, Snackbar.LENGTH_LONG)
                    snackbar.setAction(getString(R.string.grant_permission)){ requestCameraPermission(permissionRequestCode) }
                    snackbar.show()
                    applyFontsToView(this, snackbar.view as ViewGroup)
                }
            }
            locationRequestCode -> {
                // Only the first result is checked, because the snackbar action below asks for
                // fine location alone.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val prefs = AppPreferences.getInstance(this)
                    val shipments = prefs.shipments
                    // Departure alarms are scheduled only when stored shipments exist.
                    if (shipments != null) scheduleDepartureAlarm(this,shipments)

                } else {
                    val snackbar = Snackbar.make(this.findViewById(R.id.new_message), getString(R.string.we_need_location_time), Snackbar.LENGTH_LONG)
                    snackbar.setAction(getText(R.string.grant_location)){ ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode) }
                    snackbar.show()
                    applyFontsToView(this, snackbar.view as ViewGroup)
                }
            }
        }
    }

    /**
     * The request code for camera permission. It is declared after its first use, but as a
     * property it is set when the activity is constructed.
     */
    val permissionRequestCode = 8821

    /**
     * Runs on every return to the screen: checks the time setting, sends the user to the lock
     * screen if locked, then subscribes to the bus.
     */
    override fun onResume() {
        super.onResume()
        // The dialog comes back on each resume for as long as automatic time stays off.
        if (!isAutoTimeEnabled(this)) showBadTimeSettingDialog()

        val prefs = AppPreferences.getInstance(this)
        if (prefs.isLocked) {
            // The original intent goes along as callIntent, and this activity finishes behind the
            // lock screen.
            val lockActivity = Intent(this, LockActivity::class.java)
            lockActivity.putExtra("callIntent", intent)
            startActivity(lockActivity)
            finish()
        }

        // observeOn moves delivery to the main thread, which the view updates in onNext require.
        subscription = ObjectEventBus.instance.bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Observer<Any> {
                    override fun onCompleted() {}
                    override fun onError(e: Throwable?) {
                        writeLog("RxBus", " error in subsribe MSG_SENT/MSG_SENT_ERROR maybe not screen active")
                    }

                    override fun onNext(value: Any?) {

                        // A sent event shows the confirmation, restores some views and leaves the
                        // screen with onBackPressed.
                        if (value == SendMessageJob.sentMessage) {

                            val snackbar = Snackbar.make(findViewById(R.id.new_message), getString(R.string.message_has_been_sent), Snackbar.LENGTH_LONG)
                            snackbar.show() // Don’t forget to show!
                            applyFontsToView(this@NewMessageActivity, snackbar.view as ViewGroup)

                            findViewById<EditText>(R.id.mMessageBody).visibility = View.VISIBLE
                            findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
                            findViewById<ImageView>(R.id.mAttachment).visibility = View.VISIBLE
                            onBackPressed()
                        }

                        // An unsent event restores every input and the attachment area so the user
                        // can try again. The body text and attachmentBase64 are unchanged, so the
                        // same content can be sent.
                        if (value == SendMessageJob.unsentMessage) {

                            val snackbar = Snackbar.make(findViewById(R.id.new_message), getString(R.string.message_has_not_been_sent), Snackbar.LENGTH_LONG)
                            snackbar.show() // Don’t forget to show!
                            applyFontsToView(this@NewMessageActivity, snackbar.view as ViewGroup)
                            findViewById<ProgressBar>(R.id.mProgress).visibility = View.GONE
                            findViewById<EditText>(R.id.mMessageBody).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.mAttachment).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.mButtonAddAttachment).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.mButtonAddAttachmentCamera).visibility = View.VISIBLE
                            findViewById<AppCompatButton>(R.id.mButtonSend).visibility = View.VISIBLE
                            findViewById<RelativeLayout>(R.id.mButtonPart).visibility = View.VISIBLE

                            // when we can`t send message

                        }
                    }
                })
    }

    private fun requestCameraPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), requestCode)
    }

    /**
     * Asks for camera permission only when it is missing. When already granted, capture starts at
     * once.
     */
    private fun checkCameraPermissionThenCapture(requestCode: Int) {
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission(requestCode)
        } else {
         launchCameraCapture()
        }
    }

    override fun onPause() {
        // Unsubscribing here stops events from reaching views while the activity is not in front.
        // onResume subscribes again.
        subscription?.unsubscribe()
        super.onPause()
   }

    /**
     * The dialog cannot be dismissed. OK closes the activity, and the other button opens the
     * system date settings, leaving the activity open.
     */
    private fun showBadTimeSettingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(getText(R.string.bad_time_setting_title))
        builder.setMessage(getText(R.string.bad_time_setting_msg))
        builder.setPositiveButton(getText(R.string.ok)) { _, _ ->
            finish()
        }
        builder.setNegativeButton(getText(R.string.change_settings)) { _, _ ->
            val badTimeIntent = Intent(Settings.ACTION_DATE_SETTINGS)
            startActivity(badTimeIntent)

        }
        // Create the AlertDialog
        val dialog = builder.create()
        dialog.show()
        applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
    }

    /**
     * The result comes back to onActivityResult under CAMERA_CAPTURE_REQUEST_CODE. No output Uri
     * is given, so only a thumbnail comes back.
     */
    private fun launchCameraCapture() {

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, CAMERA_CAPTURE_REQUEST_CODE)

    }






}
