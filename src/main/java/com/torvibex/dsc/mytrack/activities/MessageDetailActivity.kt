/*
 * Shows one message or status update passed in as JSON under the intent extra "message", and keeps
 * its read state in step with stored preferences and background jobs. onCreate parses the message,
 * fills the subject, sender, date and body, links the matching order, stop or shipment screen,
 * loads any saved attachment image, and queues jobs that report the read flag and fetch the
 * attachment. onResume re-checks the device clock, the app lock and pending delayed-stop notices,
 * then subscribes to the event bus. onPause drops that subscription, so bus events only reach the
 * screen while it is in the foreground.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addMyJobInBackground
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.decodeBase64Bitmap
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.notifyDelayedStop
import com.torvibex.dsc.mytrack.font.toDate
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetMessageAttachmentJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.UpdateMessageJob
import com.torvibex.dsc.mytrack.jobs.UpdateMessageUTJob
import com.torvibex.dsc.mytrack.model.Content
import com.torvibex.dsc.mytrack.model.Message
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytruck.R
import com.github.salomonbrys.kotson.contains
import com.github.salomonbrys.kotson.get
import com.google.gson.Gson
import java.io.File
import org.json.JSONObject
import rx.Subscription
import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers

class MessageDetailActivity : AppCompatActivity() {

    /**
     * Bus subscription made in onResume and released in onPause; it is null until the first
     * resume.
     */
    private var subscription: Subscription? = null
    private val eventBus = ObjectEventBus.instance

    /**
     * Runs before onCreate, so wrapping the context here makes every later resource lookup use the
     * saved language. An empty language keeps the device locale.
     */
    override fun attachBaseContext(base: Context) {
        val language = AppPreferences.getInstance(base).language
        if (language.length > 0) {
            super.attachBaseContext(LocaleHelper.wrap(base,language))
        }else{
            super.attachBaseContext(base)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

        // The font scale is adjusted before super so the new configuration is handled with the
        // corrected scale.
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Non-cancelable dialog shown when automatic time is off. OK closes this screen. The other
     * button opens the system date settings without finishing, so onResume runs again on return
     * and shows the dialog again if automatic time is still off.
     */
    private fun showBadTimeDialog(){
        val builder= AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(getText(R.string.bad_time_setting_title))
        builder.setMessage(getText(R.string.bad_time_setting_msg))
        builder.setPositiveButton(getText(R.string.ok), object: DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                finish()
            }
        })

        builder.setNegativeButton(getText(R.string.change_settings), object: DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                val intent = Intent(android.provider.Settings.ACTION_DATE_SETTINGS)
                startActivity(intent)
            }
        })
        // Show alert
        val dialog=builder.create()
        dialog.show()
        // The content view is looked up after show(), when the dialog's views exist, so the app
        // fonts can be applied to them.
        val content = dialog.findViewById<View>(android.R.id.content) as ViewGroup
        applyFontsToView(this, content)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_detail)
        setTitle(R.string.msg_detail_activity_label)

        writeLog("msgdetail", "onCreate", getLogInfo())

        setSupportActionBar(findViewById<Toolbar>(ViewIds.mToolbarMsg))

        findViewById<Toolbar>(ViewIds.mToolbarMsg).setNavigationIcon(R.drawable.ic_back)
        // The navigation icon and the whole toolbar both act as the back button.
        findViewById<Toolbar>(ViewIds.mToolbarMsg).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        findViewById<Toolbar>(ViewIds.mToolbarMsg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        // Gson returns null when the extra is absent, and that case ends in finish() below.
        val message = Gson().fromJson(intent.getStringExtra("message"), Message::class.java)

        // Marks an update as read on demand. It hides itself, flags every stored message with this
        // id and its update part as read, saves the list, and queues an UpdateMessageUTJob with
        // the update's id. For a plain message it also resets the status label to the message
        // label.
        findViewById<Button>(ViewIds.mMarkRead).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val button = findViewById<Button>(ViewIds.mMarkRead)
                button?.visibility = View.GONE
                val list = AppPreferences.getInstance(this@MessageDetailActivity).messages
                if(list != null) {
                    for (m in list) {
                        if (m.id == message?.id) {
                            m.read = true
                            m.msgUpdateJson?.read = true
                        }
                    }
                    AppPreferences.getInstance(this@MessageDetailActivity).saveMessages(list)
                }

                val job = UpdateMessageUTJob( true, message?.msgUpdateJson?.id )
                val jobManager = JobManagerProvider.getJobManager(this@MessageDetailActivity)
                jobManager.addMyJobInBackground(job, this@MessageDetailActivity)
                if (message?.msgUpdateJson == null){
                    val status = findViewById<TextView>(ViewIds.mStatus)
                    status?.text = getString(R.string.message_label)
                }
            }
        })


        //check if this is update message
        if (message != null) {
            // A plain message links to its order if one is set, otherwise to its stop, otherwise
            // to its shipment. Only the chosen icon is made visible and clickable.
            if (message.msgUpdateJson == null){
                if (message.order != null) {
                    findViewById<ImageView>(ViewIds.mOrderPICT).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.mOrderPICT).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val intent = Intent(this@MessageDetailActivity, OrderDetailActivity::class.java)
                            intent.putExtra("id", message?.order?.id)
                            startActivity(intent)
                        }
                    })
                } else if (message.stop != null) {
                    findViewById<ImageView>(ViewIds.mStopPICT).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.mStopPICT).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val intent = Intent(this@MessageDetailActivity, StopDetailActivity::class.java)
                            intent.putExtra("id", message?.stop?.id)
                            startActivity(intent)
                        }
                    })
                } else {
                    findViewById<ImageView>(ViewIds.mShipmentPICT).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.mShipmentPICT).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val intent = Intent(this@MessageDetailActivity, ShipmentDetailActivity::class.java)
                            intent.putExtra("id", message?.shipment?.id)
                            startActivity(intent)
                        }
                    })
                }

                // Subject falls back in order: shipment name, then stop name, then order basic id.
                // It is null when none are set.
                val subject: String? = message.shipment?.name ?: message.stop?.name ?:  message.order?.basicId

                findViewById<TextView>(ViewIds.mSubject).text = subject
            }else {
                // For an update, a non-blank order id wins over the stop id; with neither, the
                // shipment is linked. The subject shows the name belonging to the chosen target.
                val orderId = message.msgUpdateJson!!.orderId

                if (orderId != null && orderId.isNotBlank()){
                    findViewById<ImageView>(ViewIds.mOrderPICT).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.mSubject).text = message.msgUpdateJson!!.orderBasicId
                    findViewById<ImageView>(ViewIds.mOrderPICT).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val intent = Intent(this@MessageDetailActivity, OrderDetailActivity::class.java)
                            intent.putExtra("id", message.msgUpdateJson!!.orderId)
                            startActivity(intent)
                        }
                    })
                }else {
                    val stopId = message.msgUpdateJson!!.stopId
                    if (stopId != null && stopId.isNotBlank()){
                        findViewById<ImageView>(ViewIds.mStopPICT).visibility = View.VISIBLE
                        findViewById<TextView>(ViewIds.mSubject).text = message.msgUpdateJson!!.stopName
                        findViewById<ImageView>(ViewIds.mStopPICT).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                val intent = Intent(this@MessageDetailActivity, StopDetailActivity::class.java)
                                intent.putExtra("id", message.msgUpdateJson!!.stopId)
                                startActivity(intent)
                            }
                        })
                    }else{
                        findViewById<ImageView>(ViewIds.mShipmentPICT).visibility = View.VISIBLE
                        findViewById<TextView>(ViewIds.mSubject).text = message.msgUpdateJson!!.shipment?.name
                        findViewById<ImageView>(ViewIds.mShipmentPICT).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                val intent = Intent(this@MessageDetailActivity, ShipmentDetailActivity::class.java)
                                intent.putExtra("id", message.msgUpdateJson!!.shipment?.id)
                                startActivity(intent)
                            }
                        })
                    }
                }
                if (message.read == false && message.msgUpdateJson == null){
                    val messages = AppPreferences.getInstance(this).messages

                    if (messages != null) {
                        for (m in messages) {
                            if (m.id == message?.id) {
                                m.read = true
                                m.msgUpdateJson?.read = true
                            }
                        }

                        AppPreferences.getInstance(this).saveMessages(messages)
                    }
                    val job = UpdateMessageUTJob(true, message?.msgUpdateJson?.id)
                    val jobManager = JobManagerProvider.getJobManager(this)
                    jobManager.addMyJobInBackground(job, this)
                }

            }

            // Without a user object, the sender is the dispatcher label for messages from the
            // backend; otherwise it is the user name stored on this device.
            if (message.user == null){
                if (message.direction == "BACKEND_TO_MOBILE"){
                    findViewById<TextView>(ViewIds.mFrom).text = getString(R.string.dispatcher)
                } else {
                    findViewById<TextView>(ViewIds.mFrom).text = AppPreferences.getInstance(this).user
                }
            }else {
                // The user element is turned into text and read with JSONObject, whose optString
                // gives "" for missing keys. With firstname "A" and no surname the label reads
                // "A", a space, the dispatcher text, then a newline and an empty phone line.
                var surname = getText(R.string.dispatcher).toString()
                var str = ""
                var firstName = ""
                if (message.user != null){
                    str = message.user.toString()
                    val user = JSONObject(str)
                    firstName = user.optString("firstname")
                    if (user.optString("surname") != ""){
                        surname = user.optString("surname")
                    }
                    str = user.optString("phoneNumber")
                }

                findViewById<TextView>(ViewIds.mFrom).text = firstName + " " + surname + "\n" + str

                // Tapping the sender opens the dialer with the phone number filled in; ACTION_DIAL
                // does not place the call itself.
                if (message.user!!.asJsonObject.contains("phoneNumber")){
                    findViewById<TextView>(ViewIds.mFrom).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(view: View?) {
                            val number = message.user?.get("phoneNumber")?.asString
                            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
                            startActivity(intent)
                        }
                    })
                }
            }

            findViewById<TextView>(ViewIds.mDate).text = message.timestampDevice.toDate()
            // The plain TextView gets the raw body but is hidden; the WebView below is what
            // displays the message.
            findViewById<TextView>(ViewIds.mMsgContent).text = message.body
            findViewById<TextView>(ViewIds.mMsgContent).visibility = View.GONE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // WebView debugging is turned on only when the app is built debuggable, and only
                // on KitKat or later, where this call exists.
                if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE){
                    WebView.setWebContentsDebuggingEnabled(true)
                }
            }

            // Replace "translate_<resource id>" tokens with the matching string resource
            val words = message.body.split(" ", ">")
            // Splitting on spaces and on ">" also finds tokens that directly follow an HTML tag. A
            // token whose id is not numeric, or has no matching resource, throws, and the empty
            // catch leaves that token unchanged.
            for (word in words){
                try {
                    if (word.startsWith("translate_")){
                        val parts = word.split("_")
                        // The pattern only matches the token when a space or the end of the body
                        // follows it, so a token that is only the prefix of a longer one is not
                        // replaced.
                        message.body = message.body.replace(Regex("translate_" + parts[1] + "( |\$)")) { applicationContext.getString(Integer.parseInt(parts[1])) }

                    }
                }catch (e: Exception){
                }
            }

            // Plain message bodies are HTML-encoded so they show as literal text, while update
            // bodies are inserted as markup. The relative stylesheet and icon paths resolve
            // against the asset base URL passed to loadDataWithBaseURL.
            var msgText = "<!DOCTYPE html><html lang=\"EN\"><head><title>MyTruck</title><meta charset=\"utf-8\"><link rel=\"stylesheet\" type=\"text/css\" href=\"reset.css\"><link rel=\"stylesheet\" type=\"text/css\" href=\"style_updates.css\"><link rel=\"shortcut icon\" href=\"img_en/favicon.png\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>" + (if (message.msgUpdateJson == null) TextUtils.htmlEncode(message.body) else message.body)
            msgText += "</body></html>"
            val msgWebView = findViewById<WebView>(ViewIds.mMsgContentWebView)
            val webSettings = msgWebView.settings
            // JavaScript stays off because update bodies are rendered as live HTML.
            webSettings.javaScriptEnabled = false
            msgWebView.loadDataWithBaseURL("file:///android_asset/", msgText, "text/html", "UTF-8", null)

            // The same job manager is reused below for the read report.
            val jobManager = JobManagerProvider.getJobManager(this)
            if (message._links != null) {
                if (message._links.attachment != null){
                    if (message._links.attachment.href != null) {
                        // Only a link that has an attachment with a non-null href starts a
                        // download.
                        val job = GetMessageAttachmentJob(message._links.attachment.href)
                        // queued after onResume, so the screen already listens on the bus, which keeps nothing for late listeners
                        Handler(mainLooper).post { jobManager.addJobInBackground(job) }
                    }
                }
            }

            try {
                // Shows an attachment already saved in the app's files directory as base64 text. A
                // missing file or name throws into the empty catch and leaves the image empty; a
                // later Content event from the bus can still fill it.
                val path = filesDir.absolutePath + "/" + message.attachFilename
                val content = File(path).readText()
                val bitmap = decodeBase64Bitmap(content)
                findViewById<ImageView>(ViewIds.mAttachment).setImageBitmap(bitmap)
            } catch (e: Exception) {
            }

            // For plain messages, every stored copy with this id is flagged read whatever the
            // direction. The in-memory message keeps the read value from the intent, so the check
            // below still sees unread messages.
            val messages = AppPreferences.getInstance(this).messages

            if (messages != null) {
                for (m in messages) {
                    if (m.id == message.id && message.msgUpdateJson == null) {
                        m.read = true
                    }
                }

                AppPreferences.getInstance(this).saveMessages(messages)
            }

            // mark the message as read - only if not sent by user
            if ((!message.read) && (message.msgUpdateJson == null)&& message.direction.equals("BACKEND_TO_MOBILE")) {
                message.read = true

                val messages = AppPreferences.getInstance(this).messages

                if (messages != null) {
                    for (m in messages) {
                        if (m.id == message.id) {
                            m.read = true
                        }
                    }

                    AppPreferences.getInstance(this).saveMessages(messages)
                }

                // Reports the read flag for the message id; update messages never reach this job
                // and use UpdateMessageUTJob instead.
                val job = UpdateMessageJob( true, message.id )
                jobManager.addMyJobInBackground(job, this)
            }

            // The status label tells updates apart from plain messages.
            if (message.msgUpdateJson != null){
                val status = findViewById<TextView>(ViewIds.mStatus)
                status?.text = getString(R.string.update_label)
            }else{
                val status = findViewById<TextView>(ViewIds.mStatus)
                status?.text = getString(R.string.message_label)
            }

            // The mark-read button appears only for unread updates. Read messages, including plain
            // ones flagged above, always hide it.
            if (!message.read) {
                if (message.msgUpdateJson != null) {
                    val button = findViewById<Button>(ViewIds.mMarkRead)
                    button?.visibility = View.VISIBLE
                }
            }
            else {
                val button = findViewById<Button>(ViewIds.mMarkRead)
                button?.visibility = View.GONE
            }
        }
        else {
            finish()
        }

        applyFontsToActivity(this, findViewById<Toolbar>(ViewIds.mToolbarMsg))
    }

    override fun onPause() {
        // Unsubscribing here stops bus events from touching views while the screen is paused;
        // onResume subscribes again.
        if (subscription != null) {
            subscription?.unsubscribe()
        }
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        writeLog("msgdetail", "onRestart", getLogInfo())
    }

    override fun onResume() {
        super.onResume()
        // Check if AutoTime is enabled on the device
        if (!isAutoTimeEnabled(this)) {
            showBadTimeDialog()
        }

        //check if the app is locked
        if (AppPreferences.getInstance(this).isLocked) {
            // Launch unlock screen
            val intent = Intent(this, LockActivity::class.java)
            // The current intent is passed on as "callIntent" so the unlock screen has the
            // original request, and this screen finishes.
            intent.putExtra("callIntent", this.intent)
            startActivity(intent)
            finish()
        }

        // A delayed-stop notice that was pending before the screen resumed is shown now, because
        // the subscription below only catches later alarms.
        if (AppPreferences.getInstance(applicationContext).isDelayDialog()) {
            notifyDelayedStop(this)
        }

        // Events are delivered on the main thread, since both handlers change the UI.
        subscription = eventBus
                .bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Any?> {
                    override fun call(event: Any?) {
                        // An event equal to the alarm receiver's action shows the delayed-stop
                        // notice on this screen.
                        if (event == AlarmDSReceiver.getAction()) {
                            notifyDelayedStop(this@MessageDetailActivity)
                        }

                        // A Content event carries base64 image text that replaces the attachment
                        // image.
                        if (event is Content) {
                            findViewById<ImageView>(ViewIds.mAttachment).setImageBitmap(decodeBase64Bitmap(event.content))
                        }
                    }
                }, object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        // Stream errors are only logged; after an error the subscription delivers
                        // nothing more until the next onResume creates a new one.
                        writeLog("MessageDetailActivity", "mSubscription onError " + throwable.message, getLogError())
                    }
                })
    }

}
