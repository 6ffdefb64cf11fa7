/*
 * Collects top-level helpers shared by the screens, jobs and services: font application, date
 * formatting, image decoding, reason-code lookup, returnable-package merging, file logging,
 * logout, and the alarms and geofence that drive the tracking flow. Several helpers share module
 * state. mGeofenceList, mGeofencingClient, mGeofenceStop and mGeofenceTransition tie setupGeofence
 * to its connection callback and to logout. AppPreferences stores shipments, reason codes, master
 * data, alarm times and local jobs, and most functions read it fresh on each call.
 * scheduleDepartureAlarm can call setupGeofence. setHeartbeatAlarm and cancelHeartbeatAlarm must
 * build the same PendingIntent to act on one alarm.
 */
package com.torvibex.dsc.mytrack.font

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.CursorLoader
import android.support.v4.content.WakefulBroadcastReceiver
import android.support.v7.app.AlertDialog
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.TagConstraint

import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.torvibex.dsc.mytrack.App
import com.torvibex.dsc.mytrack.activities.LoginActivity
import com.torvibex.dsc.mytrack.activities.MainActivity
import com.torvibex.dsc.mytrack.activities.StopDetailActivity
import com.torvibex.dsc.mytrack.adapters.ReturnablePackageDelegate
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.api2.AuthApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.jobs.MessageRecord
import com.torvibex.dsc.mytrack.jobs.ShipmentJobs
import com.torvibex.dsc.mytrack.jobs.UpdateReturnPackageJob
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.PackageRecord
import com.torvibex.dsc.mytrack.model.ReasonCodeItem
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.ShipmentStatus
import com.torvibex.dsc.mytrack.model.StatusReasonEntry
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.model.TrackingStatus
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytrack.recievers.AlarmHeartbeatReceiver
import com.torvibex.dsc.mytrack.services.DeleteFCMTokenService
import com.torvibex.dsc.mytrack.services.GeofenceTransitionsIntentService
import com.torvibex.dsc.mytrack.services.HeartbeatService
import com.torvibex.dsc.mytrack.services.LocServiceForeground
import com.torvibex.dsc.mytruck.R
import com.github.salomonbrys.kotson.get
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import org.apache.commons.lang3.StringUtils
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.io.File
import java.io.InputStream
import java.lang.reflect.Modifier
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * When false, applyFontsToTextView, applyFontsToView and applyFontsToActivity return without
 * touching any view.
 */
private val ShowFontConfig = true
/**
 * When false, fixFontScale leaves the configuration and display metrics unchanged, so the system
 * font size applies.
 */
private val FixFontScaleEnabled = true
private val EarthRadiusKm = 6378
private val MinPlayServicesVersion = 10084000
/**
 * Holds at most one geofence. An empty list is what lets setupGeofence register again; logout and
 * failed registration clear it.
 */
private val  mGeofenceList: ArrayList<Geofence> = ArrayList<Geofence>()
/**
 * Built by the first setupGeofence call that gets as far as registering, then reused.
 * setGeofencingClient can replace or clear it, and logout leaves it in place.
 */
private var mGeofencingClient: GoogleApiClient? = null
// stop and transition of the latest setupGeofence call, registered by the client's onConnected
private var mGeofenceStop: RouteStop? = null
/**
 * Holds the Geofence transition constant chosen with mGeofenceStop. onConnected passes both into
 * the shared PendingIntent.
 */
private var mGeofenceTransition = 0
/**
 * Private and held only in memory, so it starts false in every process and changes only through
 * setConnectionOk.
 */
private var mIsConnectionOk = false
private val maxRetries = 5
/**
 * writeLog maps these to logcat levels: LOG_NONE to debug, LOG_ERROR to error and LOG_INFO to
 * info. getLogNone, getLogError and getLogInfo expose them to other code.
 */
private val LOG_NONE = 0
private val LOG_ERROR = 1
private val LOG_INFO = 2
private val notIdKey = "notId"
/**
 * Request code of the location permission request, shared by the screens that ask for it.
 */
const val locationRequestCode = 7117
/**
 * Created by createAuthApi on first access and kept for the life of the process. The server URL
 * read at that moment stays in use even if the setting changes later.
 */
val authApi: AuthApi by lazy { createAuthApi() }
private var mIsDebugLogEnabled = false

/**
 * With attachToRoot false the inflated view comes back unattached. The parent still supplies its
 * layout params type, so sizes and margins from the layout XML apply once the view is added.
 */
fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
}
/**
 * parseBoolean is case-insensitive, and any text other than "true" gives the second name. Both
 * names include a trailing space.
 */
fun getTranslateResName(boolString: String): String {
    if(java.lang.Boolean.parseBoolean(boolString)){
        return "translate_2131689489 "
    }
    return "translate_2131689488 "
}

fun applyFontsToTextView(ctx: Context, view: TextView) {
    if (ShowFontConfig) {
        // A new FontManager is built from the context's assets on every call.
        FontManager(ctx.assets).applyFont(view)
    }
}
fun applyFontsToView(ctx: Context, view: ViewGroup) {
    if (ShowFontConfig) {
        FontManager(ctx.assets).applyFontRecursive(view)
    }
}
/**
 * The content root is styled first, then an optional view outside it.
 */
fun applyFontsToActivity(activity: Activity, view: ViewGroup? = null) {
    if (ShowFontConfig) {
        // One FontManager serves both trees, so the content root and the extra view get the same
        // fonts.
        val fontManager = FontManager(activity.assets)
        fontManager.applyFontRecursive(activity.findViewById<ViewGroup>(android.R.id.content))
        if (view != null) {
            fontManager.applyFontRecursive(view)
        }
    }
}
/**
 * Once a channel exists, creating it again does not change its importance.
 */
fun getCommonChannel(context: Context): String {
    createNotificationChannel(context, "common", NotificationManager.IMPORTANCE_LOW)
    // Here and in getImportantChannel the channel is created before its id is returned, so on API
    // 26 and up a notification built with the id always has a channel.
    return "common"
}
/**
 * Never returns null: null or unparsable input gives "". The time is shown in the device time
 * zone. Example: "…T08:30:00.000+0000" gives 08:30 on a device set to UTC.
 */
fun String?.toTimeOfDay(): kotlin.String? {
            return if (this != null) {
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between threads.
                val iso8601Format = SimpleDateFormat(ISO8601, Locale.getDefault())
                val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                try {
                    // parse takes the offset from the string, and format prints in the device
                    // zone. Example: "…T08:30:00.000+0200" gives 06:30 on a device set to UTC.
                    timeFormat.format(iso8601Format.parse(this))
                } catch (e: Exception) {
                    ""
                }
            } else ""

    }
 /**
  * Parses with Locale.ENGLISH, while toTimeOfDay uses the default locale. Null or unparsable input
  * gives "".
  */
 fun String?.toDate(showSeconds: Boolean = false): kotlin.String? {
     // Both patterns print in the device time zone. showSeconds only swaps in the second one.
     var timeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
     val timeFormatSecs = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

     return if (this != null) {
        val iso8601Format = SimpleDateFormat(ISO8601, Locale.ENGLISH)

         if(showSeconds){
             timeFormat = timeFormatSecs
         }
         try {
            // Example: "…T14:05:09.000+0000" on a UTC device ends in "14:05" after day, month and
            // year, or in "14:05:09" with showSeconds.
            timeFormat.format(iso8601Format.parse(this))
        } catch (e: Exception) {
            ""
        }
    } else ""

}
    /**
     * A string without the .SSS milliseconds or without a +hhmm style offset does not match this
     * pattern.
     */
    private const val ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    /**
     * str must occur in whole. Otherwise indexOf gives -1 and setSpan rejects the negative start.
     * Only the first occurrence becomes the link.
     */
    fun buildReasonLink(ctx: Context, order: DeliveryOrder, whole: String, str: String): SpannableStringBuilder {
    // Example: whole "See notes" with str "notes" gives start 4, so characters 4 to 8 become the
    // link and "See " stays plain.
    val hotwordPosition = whole.indexOf(str)

    val spanTxt = SpannableStringBuilder(whole)
    // A TextView passes taps to a ClickableSpan only when it uses LinkMovementMethod. A tap then
    // opens showDeliveryNotes for this order.
    spanTxt.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            showDeliveryNotes(ctx, order)
        }

        override fun updateDrawState(ds: TextPaint) {
            // The colour comes from blue_fab instead of the theme's link colour, and the underline
            // is kept.
            ds.color = ContextCompat.getColor(ctx, R.color.blue_fab)
            ds.isUnderlineText = true
        }
    }, hotwordPosition, hotwordPosition + str.length, 0)
    return spanTxt
    }

/**
 * The dialog is shown before the lookups because its views from the custom layout exist only once
 * it is created. findViewById before show() returns null.
 */
private fun showDeliveryNotes(context: Context, order: DeliveryOrder) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(context.resources.getString(R.string.deliveryNotesBig))
    builder.setView(R.layout.notes_dialog)
    // The OK button only dismisses the dialog; nothing is saved.
    builder.setPositiveButton(context.resources.getText(R.string.ok)) { dialog, _ -> dialog.dismiss() }
    val dialog = builder.create()
    dialog.show()

    // Null and empty notes are skipped. Each kept note ends with a newline, so the text ends with
    // one too.
    val orderNotes = StringBuilder()
    for (note in order.deliveryNotes) {
        if (note != null && note.length > 0) {
            orderNotes.append(note)
            orderNotes.append("\n")
        }
    }
    val masterNotes = StringBuilder()
    val masterItemNotes = StringBuilder()
    // Master package notes and the notes of their items fill two separate builders. Example: a
    // master package with note "A" and items noted "B" and "" gives "A\n" and "B\n".
    for (masterPackage in order.masterPackages) {
        if (!masterPackage.deliveryNote.isNullOrEmpty()) {
            masterNotes.append(masterPackage.deliveryNote)
            masterNotes.append("\n")
        }
        for (masterPackageItem in masterPackage.masterPackageItem) {
            if (!masterPackageItem.deliveryNote.isNullOrEmpty()) {
                masterItemNotes.append(masterPackageItem.deliveryNote)
                masterItemNotes.append("\n")
            }
        }
    }
    // Each cast throws if notes_dialog lacks that id.
    val notesView = dialog.findViewById<View>(R.id.notes) as TextView
    val masterNotesView = dialog.findViewById<View>(R.id.masterNotesDN) as TextView
    val masterItemNotesView = dialog.findViewById<View>(R.id.masterNotesItemDN) as TextView
    notesView.text = orderNotes
    masterNotesView.text = masterNotes
    masterItemNotesView.text = masterItemNotes
    // The dialog window's content view holds the custom layout, so the font pass reaches all three
    // note views.
    applyFontsToView(context, dialog?.findViewById<View>(android.R.id.content) as ViewGroup)
}

/**
 * LEGACY mode matches the pre-N parsing.
 */
fun fromHtmlCompat(html: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }
}

fun isConnectionOk(): Boolean {
    return mIsConnectionOk
}

fun setConnectionOk(c: Boolean) {
    mIsConnectionOk = c
}
/**
 * Nothing is inserted between the label and the suffix.
 */
fun getVersionString(ctx: Context): String {
    return ctx.getString(R.string.version) + "2.1.202"
}
/**
 * Forces font scale 1.0, so sp equals dp whatever the system font size. Example: scale 1.3 at
 * density 2.0 had scaledDensity 2.6 and now gets 2.0. configuration is changed in place.
 * updateConfiguration runs only when the scale differs.
 */
fun fixFontScale(context: Context, configuration: Configuration) {
        if (FixFontScaleEnabled) {
            if (configuration.fontScale != 1.0f) {
                configuration.fontScale = 1.0f
                val metrics = context.resources.displayMetrics
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // getMetrics writes into the DisplayMetrics object the resources hold. The
                // scaledDensity set next therefore changes that same object before
                // updateConfiguration applies it.
                wm.defaultDisplay.getMetrics(metrics)
                metrics.scaledDensity = configuration.fontScale * metrics.density
                context.resources.updateConfiguration(configuration, metrics)
            }
        }
    }
fun getScreenHeight(context: Context): Int {
        val metrics = context.resources.displayMetrics
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // This refills the same DisplayMetrics of the resources that fixFontScale adjusts, then
        // reads the height of the default display in pixels.
        wm.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }
/**
 * Toggling hides the keyboard when it is already shown.
 */
fun toggleSoftKeyboard(ctx: Context, forced: Boolean) {
    val manager = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_FORCED asks that the keyboard stay up until it is hidden explicitly. SHOW_IMPLICIT
    // marks the request as not coming directly from the user, so the system may hide the keyboard
    // more readily.
    if (forced) {
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    } else {
        manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }
}
/**
 * Only WORK_STARTED or WORK_RESUMED move to ON_THE_WAY. The status is changed before the job is
 * queued so the serialised shipment carries the new status.
 */
fun handleShipmentStart(shipment: Shipment, context: Context) {
        writeLog("AlarmHeartbeat", "0 shipment.shipmentStatusMasterData.status=${shipment.shipmentStatusMasterData.status}")
        if(shipment.shipmentStatusMasterData.status == ShipmentStatus.WORK_STARTED.name ||
           shipment.shipmentStatusMasterData.status == ShipmentStatus.WORK_RESUMED.name ){
            // onShipmentStarted runs before the status changes. A shipment in any status other
            // than the two above gets no call, no record and no save.
            ShipmentJobs.onShipmentStarted(context)
            shipment.shipmentStatusMasterData.status = ShipmentStatus.ON_THE_WAY.name
            // The local job records the new ON_THE_WAY status and a JSON copy of the shipment. The
            // stored list then gets the same object.
            saveShipmentStatusChange(shipment,context)
            replaceShipmentInList(shipment,context)
        }
    }
/**
 * The stored language wins over the device language. Unlisted languages send "EN", and "cs" is
 * sent as "CZ".
 */
fun getLanguageCode(ctx: Context): String {
    var lang = AppPreferences.getInstance(ctx).language
    if(lang.isEmpty()) {
        lang = Locale.getDefault().language
    }
    var langToSend = "EN"

    // Only the language part of the default locale is used, so a device set to "de_AT" sends "DE".
    // A stored value matches only if it is a lower-case code like these.
    when (lang) {
        "en" -> langToSend = "EN"
        "de" -> langToSend = "DE"
        "pl" -> langToSend = "PL"
        "ru" -> langToSend = "RU"
        "bg" -> langToSend = "BG"
        "cs" -> langToSend = "CZ"
        "hu" -> langToSend = "HU"
        "ro" -> langToSend = "RO"
    }
    return langToSend
}

/**
 * Keeps the stored order and replaces by id. A shipment not already stored is not added, and a
 * null stored list is saved as empty.
 */
private fun replaceShipmentInList(shipment: Shipment, context: Context) {
        val storedShipments = AppPreferences.getInstance(context).shipments
        var newShipments = ArrayList<Shipment>()

        // Example: stored [A, B, C] with an updated B gives [A, B′, C]. An unknown D leaves [A, B,
        // C] as it was.
        storedShipments?.forEach {
            if (it.id == shipment.id) {
                newShipments.add(shipment)
            } else {
                newShipments.add(it)
            }
        }
        AppPreferences.getInstance(context).saveShipments(newShipments,context)
        // The refresh key is posted after the save, so subscribers that reload from preferences
        // see the new list.
        ObjectEventBus.instance.post(HeartbeatService.shipmentRefreshKey)
    }

private fun saveShipmentStatusChange(shipment: Shipment, context: Context) {
        // Both stamps go through formatIsoDateTime, so they print in the device time zone with a
        // +hhmm offset.
        val deviceTime: String = formatIsoDateTime(Calendar.getInstance().timeInMillis)
        val serverTime: String = formatIsoDateTime(AppPreferences.getInstance(context).serverTime)
        val stringRepresentation = Gson().toJson(shipment)
        // Each call makes a new random uuid, so every status change is queued as its own record.
        val changeStatus =  MessageRecord(shipment.shipmentStatusMasterData.status, UUID.randomUUID().toString(), -2.0, -2.0, deviceTime, serverTime, null, null, null, null, "", stringRepresentation, null, null, null,false)


        // Here the record is only queued in preferences; this function sends nothing.
        AppPreferences.getInstance(context).addLocalJob(changeStatus)


    val serviceIntent = Intent(context, LocServiceForeground::class.java)
    context.startService(serviceIntent)

}

/**
 * Only the first active shipment that still has an undeparted stop is used; the loop breaks after
 * it. The alarm is only kept for that stop in ARRIVAL_TO_DESTINATION with a non-zero maxDeparture.
 */
fun scheduleDepartureAlarm(context: Context, shipmentsList: ArrayList<Shipment> ) {

    var maxDepartureDelta: Int? = null
        var stopId: String = ""

        for (shipment in shipmentsList) {


            // Read before the active check, but used only for shipments that pass it.
            val onTheRoad = shipment.shipmentStatusMasterData.status.toShipmentIsOnRoad()

            if (!shipment.shipmentStatusMasterData.status.toShipmentIsActive()) {
                continue
            }

            // first stop that has not been departed yet; a DEPARTURE_FROM_DESTINATION stop stays it until its exit geofence fires
            val stop = (shipment.stops ?: listOf()).find {
                it.stopStatusMasterDataRecord.stopStatus != StopStatus.DEPARTURE.name
            } ?: continue

            // the departure alarm is only needed for a stop in ARRIVAL_TO_DESTINATION
            if (stop.stopStatusMasterDataRecord.stopStatus == StopStatus.ARRIVAL_TO_DESTINATION.name) {
                maxDepartureDelta = stop.maxDeparture
                // stopId is set only in this branch and stays "" when the chosen stop has another
                // status. In that case the null delta cancels the alarm before stopId is read.
                stopId = stop.id

            } else {
                maxDepartureDelta = null
            }
            // toShipmentIsOnRoad checks the same four statuses as toShipmentIsActive, so past the
            // check above this is always true.
            if (onTheRoad) {
                setupGeofence(stop, context)
            }
            // Example: the first active shipment has stops at DEPARTURE and NO_STATUS. The
            // NO_STATUS stop is chosen, the delta is null, later shipments are not looked at, and
            // the alarm is cancelled below.
            break
        }
        val intent = Intent(context, AlarmDSReceiver::class.java)
        // Request code 0 with no extras: every call builds the same PendingIntent, so cancel here
        // removes any earlier departure alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    writeLog("departure_alarm", "go to set alarm DS maxDepartureDelta = $maxDepartureDelta")
// No qualifying stop or a zero delta clears the alarm and resets the delay-shown flag, so a later
// stop can raise the notification again.
if(maxDepartureDelta==null || maxDepartureDelta == 0){
    writeLog("departure_alarm", "cancell alarm 2")
    manager.cancel(pendingIntent)
    AppPreferences.getInstance(context).setDelayDialog(false)
                
            return
        }

        // The alarm is armed once per stop: toggleDelayedStop records the stop on the first call
        // and reports it as already used on later ones.
        if(AppPreferences.getInstance(context).toggleDelayedStop(stopId)){
            return
        }
        val time = System.currentTimeMillis()
        var alarmTime = time
            // maxDeparture is in minutes. Example: 30 gives now + 1,800,000 ms.
            val departureDeadline = (alarmTime + (maxDepartureDelta ?: 0) * 60 * 1000L)
            alarmTime = departureDeadline

        // No login time is stored; alarmTime is never before now, so now gives the same outcome.
        val currentAlarmCanceledOnLogin = time
        val currentStoredSavedAlarmValue = AppPreferences.getInstance(context).alarmDs
        val value = Math.abs(alarmTime - currentAlarmCanceledOnLogin)
        // Rescheduling is skipped when the same time is already stored and it lies after the login
        // time or within 2 s of it.
        if (alarmTime == currentStoredSavedAlarmValue) {
            if (alarmTime >= currentAlarmCanceledOnLogin || value <= 2000) {
                return
            }
        }
        var startAlarmOrDismissIfOld = false
        // Cancelling first leaves at most one departure alarm. The old alarm goes even when the
        // new time is then moved to 2 s after now.
        manager.cancel(pendingIntent)
        writeLog("departure_alarm", "cancell alarm 1")
        if (alarmTime != 0L) {

            // An alarm time before the login time is moved to 2 s after login.
            if (alarmTime < currentAlarmCanceledOnLogin) {
                alarmTime = currentAlarmCanceledOnLogin + 2000 //in 2 second
            }
            writeLog("departure_alarm", "set Alarm to = ${formatIsoDateTime(alarmTime)}")
            // The next call compares its alarm time against this saved value.
            AppPreferences.getInstance(context).setAlarmDs(alarmTime)
            startAlarmOrDismissIfOld = true
        }

        if (startAlarmOrDismissIfOld) {
            // setExact is used from KitKat because plain set is no longer exact there. Below
            // KitKat plain set is exact. RTC_WAKEUP is wall-clock time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From M on, setAlarmClock fires even in Doze. The same PendingIntent is also the
                // show intent, so tapping the upcoming alarm in the system UI sends the broadcast
                // as well.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {//version >= ANDROID M
                    manager.setAlarmClock(AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);
                } else {
                    manager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent)
                }
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent)
            }
        }
    }

/**
 * Null gives a fixed fallback timestamp, not the current time.
 */
fun formatIsoDateTime(time: Long?) : String  {
    if (time != null) {
        // Z prints the offset as +hhmm, for example +0100 on a device one hour ahead of UTC. That
        // is the form ISO8601 parses back in toTimeOfDay and toDate.
        val isoFormat = SimpleDateFormat(ISO8601, Locale.getDefault())
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        var formatted : String = isoFormat.format(calendar.time)
        return try {
            formatted
        } catch (e: Exception) {
            writeLog("formatTime", e.message, LOG_ERROR)
            "2016-01-01T01:01:01.001+0000"
        }
    }
    return "2016-01-01T01:01:01.001+0000"
}
/**
 * writeLog names its files by this date, so each local calendar day gets one log file.
 */
fun formatIsoDateOnly(time: Long?) : String  {
    if (time != null) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        var formatted : String = dateFormat.format(calendar.time)
        return try {
            formatted
        } catch (e: Exception) {
            "2017-01-01"
        }
    }
    return "2017-01-01"
}
fun isDebugLogEnabled(): Boolean {
    return mIsDebugLogEnabled
}
fun setDebugLogEnabled(enabled: Boolean) {
    mIsDebugLogEnabled = enabled
}
/**
 * Exhaustive over TrackingStatus: adding a constant fails compilation until it is handled here.
 */
fun getStatusLabel(status: TrackingStatus, ctx: Context): String {
    return when (status) {
        TrackingStatus.NO_STATUS -> ctx.getString(R.string.no_status)
        TrackingStatus.OK -> ctx.getString(R.string.ok)
        TrackingStatus.OK_EXCEPTION -> ctx.getString(R.string.ok_with_exception)
        TrackingStatus.NOK_EXCEPTION -> ctx.getString(R.string.not_ok_with_exception)
    }
}
/**
 * Unknown status text is returned unchanged.
 */
fun getStatusLabel(status: String, ctx: Context): String {
    // Each check compares with the enum name, so the text must match exactly, including case.
    if (status == TrackingStatus.NO_STATUS.name) {
        return ctx.getString(R.string.no_status)
    }
    if (status == TrackingStatus.OK.name) {
        return ctx.getString(R.string.ok)
    }
    if (status == TrackingStatus.OK_EXCEPTION.name) {
        return ctx.getString(R.string.ok_with_exception)
    }
    if (status == TrackingStatus.NOK_EXCEPTION.name) {
        return ctx.getString(R.string.not_ok_with_exception)
    }
    return status
}
/**
 * Example: 4000×3000 to 320×320 gives height ratio round(9.375)=9 and width ratio round(12.5)=13,
 * so 9 is taken. 12,000,000 / 81 ≈ 148,148 is not above the cap of 204,800, so it stays 9. The
 * decoder rounds inSampleSize down to a power of two, so 9 acts as 8.
 */
private fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    // Raw height and width of image
    val height = options.outHeight
    val width = options.outWidth
    var inSampleSize = 1
    // Images within both limits keep 1, which decodes at full size.
    if (height > reqHeight || width > reqWidth) {
        // Calculate ratios of height and width to requested height and width
        val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
        val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())
        // Choose the smallest ratio as inSampleSize value
        inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        val totalPixels = (width * height).toFloat()
        // Anything more than 2x the requested pixels we'll sample down further
        val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()
        // Example: 1000×100 to 320×320 passes the width test. The height ratio rounds to 0 and the
        // width ratio to 3, so 0 is picked. Dividing by 0×0 gives infinity, so the loop raises the
        // factor to 1, and 100,000 ≤ 204,800 stops it.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }
    }
    return inSampleSize
}
/**
 * Any failure yields 0. An undefined EXIF orientation falls back to the MediaStore ORIENTATION
 * column, which already holds degrees.
 */
fun getImageRotation(context: Context, imageUri: Uri): Int {
    try {
        // The file path lets ExifInterface open the image directly. A null path returns 0 without
        // asking MediaStore.
        val imagePath = getRealPathFromUri(context, imageUri)
        if (imagePath != null) {
            val exif = ExifInterface(imagePath)
            val rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            if (rotation == ExifInterface.ORIENTATION_UNDEFINED) {
                return getImageOrientationFromQuery(context, imageUri)
            } else {
                return exifRotationDegrees(rotation)
            }
        } else {
            return 0
        }
    } catch (e: Exception) {
        return 0
    }
}
/**
 * An empty cursor makes getInt throw. Called through getImageRotation, that becomes 0.
 */
fun getImageOrientationFromQuery(context: Context, imageUri: Uri): Int {
    // DATA is requested along with ORIENTATION, but only ORIENTATION is read.
    val columns = arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION)
    val imageCursor = context.contentResolver.query(imageUri, columns, null, null, null)
    if (imageCursor != null) {
        imageCursor.moveToFirst()
        return imageCursor.getInt(imageCursor.getColumnIndex(columns[1]))
    }
    return 0
}
/**
 * Only the three pure rotations map to degrees. Flips, transposes and normal orientation give 0.
 */
private fun exifRotationDegrees(rotation: Int): Int {
    if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
        return 90
    } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
        return 180
    } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
        return 270
    }
    return 0
}
/**
 * API 19 and up reads document URIs, 11–18 uses CursorLoader, and below 11 the content resolver is
 * queried directly.
 */
fun getRealPathFromUri(context: Context, uri: Uri): String? {
    return when {
        //--newer than kitkat
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> getRealPathFromDocumentUri(context, uri)
        //--between 11 , kitkat
        Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB -> getImagePathPreKitKat(context, uri)
        //--older than 11
        else -> getRealPathFromContentUri(context, uri)
    }
}
@SuppressLint("NewApi")
fun getImagePathPreKitKat(context: Context, contentUri: Uri): String? {
    val proj = arrayOf(MediaStore.Images.Media.DATA)
    val cursorLoader = CursorLoader(context, contentUri, proj, null, null, null)
    // loadInBackground runs the query on the calling thread despite its name. With no rows,
    // moveToFirst fails and getString throws.
    val cursor = cursorLoader.loadInBackground()

    if (cursor != null) {
        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(columnIndex)
    }
    return null
}
@SuppressLint("NewApi")
fun getRealPathFromDocumentUri(context: Context, uri: Uri): String {
    var filePath = ""
    // Example: the document id "image:42" splits into ["image", "42"], and "42" is used as the
    // MediaStore _ID. An id without ':' leaves one element, so [1] throws.
    val wholeId = DocumentsContract.getDocumentId(uri)
    val id = wholeId.split((":").toRegex())
    .dropLastWhile { it.isEmpty() }
    .toTypedArray()[1]
    val column = arrayOf(MediaStore.Images.Media.DATA)

    val sel = MediaStore.Images.Media._ID + "=?"

    // Only the external images table is searched, by _ID.
    val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            column, sel, arrayOf(id), null)
    val columnIndex = cursor!!.getColumnIndex(column[0])

    // When no row matches, filePath stays "", so callers get an empty string rather than null.
    if (cursor.moveToFirst()) {
        filePath = cursor.getString(columnIndex)
    }
    cursor.close()
    return filePath
}
fun getRealPathFromContentUri(context: Context, contentUri: Uri): String? {
    val proj = arrayOf(MediaStore.Images.Media.DATA)
    val cursor = context.contentResolver.query(contentUri, proj, null, null, null)
    val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
    cursor.moveToFirst()
    return cursor.getString(columnIndex)
}
/**
 * Two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight. The stream is
 * reopened because that pass consumed it.
 */
fun decodeSampledBitmap(context: Context, selectedImage: Uri): Bitmap {
    // First decode with inJustDecodeBounds=true to check dimensions
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    var imageStream: InputStream? = null
    imageStream = context.contentResolver.openInputStream(selectedImage)
    BitmapFactory.decodeStream(imageStream, null, options)
    imageStream?.close()
    // Calculate inSampleSize
    options.inSampleSize = calculateSampleSize(options, 320, 320)
    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false
    imageStream = context.contentResolver.openInputStream(selectedImage)
    // rotate image if necessary
    val bitmap = BitmapFactory.decodeStream(imageStream, null, options)
    // Rotation comes from EXIF or MediaStore and is applied after decoding.
    return TransformationUtils.rotateImage(bitmap, getImageRotation(context, selectedImage))

}
fun sdkVersionInfo(): String {
    val release = Build.VERSION.RELEASE
    val sdkVersion = Build.VERSION.SDK_INT
    return "SDK: $sdkVersion ($release)"
}
fun decodeBase64Bitmap(input: String?): Bitmap {
    // Base64.DEFAULT accepts standard Base64 with or without line breaks. decodeByteArray reads
    // the whole array as one image.
    val bytes = Base64.decode(input, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
/**
 * A network that is still connecting counts as available.
 */
fun isNetworkAvailable(ctx: Context): Boolean {
    val activeNetworkInfo = (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
}


/**
 * With a network the server did not answer; without one the jobs stay pending.
 */
fun showNoConnectionSnackbar(ctx: Context, v: View) {
    if (isNetworkAvailable(ctx)) {
        Snackbar.make(v, ctx.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()
    } else {
        Snackbar.make(v, ctx.getString(R.string.pending_jobs), Snackbar.LENGTH_LONG).show()
    }
}
fun checkNewMessages(ctx: Context) {
    NewMessagesCheckTask().execute(ctx)
}
/**
 * The parent must be a PercentRelativeLayout, or the cast fails. The margin is 20 px.
 */
fun alignToBottomPreLollipop(v: View) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val params: RelativeLayout.LayoutParams = v.layoutParams as PercentRelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.bottomMargin = 20
        // Assigning the params again makes the view request a new layout with the bottom rule and
        // margin.
        v.layoutParams = params
    }
}
/**
 * Both branches read the same keys. A missing setting is null and counts as off.
 */
fun isAutoTimeEnabled(context: Context): Boolean {
    val autoTime: String?
    val autoTimeZone: String?
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
        autoTime = Settings.System.getString(context.contentResolver, "auto_time")
        autoTimeZone = Settings.System.getString(context.contentResolver, "auto_time_zone")
    } else {
        autoTime = Settings.System.getString(context.contentResolver, "auto_time")
        autoTimeZone = Settings.System.getString(context.contentResolver, "auto_time_zone")
    }
    writeLog("timesettings", "$autoTime $autoTimeZone")
    return autoTime == "1" && autoTimeZone == "1"
}
fun createAuthApi(): AuthApi {
    // The default client keeps OkHttp's default timeouts, not the 30 s that RestClientFactory sets
    // for the data API.
    val client = OkHttpClient.Builder().build()
    val builder = Retrofit.Builder()
    builder.client(client)
    builder.baseUrl(AuthApi.getBaseUrl())
    builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
    val gsonBuilder = GsonBuilder()
    // This replaces Gson's default exclusions, so final fields are skipped as well.
    gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
    // With this, only fields marked @Expose are read or written, so token model fields without the
    // annotation stay unset.
    gsonBuilder.excludeFieldsWithoutExposeAnnotation()
    builder.addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
    val retrofit = builder.build()
    return retrofit.create(AuthApi::class.java)
}
/**
 * ids needs at least four entries, in the order stop, shipment, delivery date, order.
 */
fun Context.defineDirFromIds(ids: List<String>): File {
    val stopId = ids[0]
    val shipmentId = ids[1]
    val deliveryDate = ids[2]
    val orderId = ids[3]

    // Example: ids ["S1", "SH1", "D", "O1"] give <external files>/<app_name>/S1/SH1/D/O1. File
    // joins the child's leading "/" onto the parent.
    return File(getExternalFilesDir(null), "/" + getString(R.string.app_name) + "/" + stopId + "/" + shipmentId + "/" + deliveryDate+ "/" + orderId)
}
/**
 * Input is trimmed first. The hex is zero-padded to twice the digest length ("%032x" for MD5)
 * because BigInteger drops leading zeros. "" is returned only when MD5 is unavailable.
 */
fun md5Hash(s: String): String {
    try {
        val md = MessageDigest.getInstance("MD5")
        // Characters outside US-ASCII are encoded as '?' before hashing, and any leading or
        // trailing spaces are already gone.
        val bytes = s.trim().toByteArray(charset("US-ASCII"))
        md.update(bytes, 0, bytes.size)
        val magnitude = md.digest()
        val bi = BigInteger(1, magnitude)
        return String.format("%0" + (magnitude.size shl 1) + "x", bi)
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        return ""
    }

}
/**
 * Preferences are cleared first. Then only top-level .png files in internal storage are deleted.
 * The FCM token is blanked before the delete service starts. The external app folder is removed
 * and the heartbeat alarm is cancelled before the login screen opens.
 */
fun logout(act: Activity, showLoginError: Boolean = false, toastMessage: Int = 0) {
    writeLog("Extensions", "LOGOUT", LOG_INFO, true)
    AppPreferences.getInstance(act).clearAll()
    // Only the list is cleared. mGeofencingClient is kept, so the next setupGeofence call reuses
    // it.
    mGeofenceList.clear()
    //--- delete all png files
    val filesDir = act.filesDir
    // listFiles covers only the top level, so .png files in subfolders stay.
    val files = filesDir.listFiles()
    if (files != null) {
        for (file in files) {
            val ext = file.extension
            if (ext == "png") {
                file.delete()
            }
        }
    }
    AppPreferences.getInstance(act).setFcmToken("")
    act.startService(Intent(act,DeleteFCMTokenService::class.java))

    //--- delete all files and folders inside app main folder
    var dir = act.getExternalFilesDir(null)
    // The same root that defineDirFromIds builds paths under.
    deleteRecursively(File(dir,"/"+act.getString(R.string.app_name)))


    writeLog("Extensions", "going to cancel alaram because of logout LOGOUT", LOG_INFO, true)
    cancelHeartbeatAlarm(act)
    val intent = Intent(act, LoginActivity::class.java)
    if(showLoginError) {
        intent.putExtra("toastMessage", toastMessage)
    }
    act.startActivity(intent)
    // The intent has no clear-task flags, so only the calling activity is finished here.
    act.finish()
}
 /**
  * Input already in NFD is returned as is.
  */
 fun String?.normalizeUnicode(): String {
    var result = this
    // Example: "é" stored as one precomposed character is not NFD, so stripAccents returns "e".
    if (!Normalizer.isNormalized(this, Normalizer.Form.NFD)) {
        result = StringUtils.stripAccents(this)
    }
    return result!!
}
 /**
  * Children are deleted before their parent because File.delete only removes empty directories.
  * The result reflects only the top entry.
  */
 fun deleteRecursively(file: File): Boolean {
    if (file.isDirectory) {
        file.listFiles()?.forEach { deleteRecursively(it) }
    }
    return file.delete()
   }
/**
 * Returns before logcat and the file unless enabled is true, so calls relying on the default write
 * nothing. A level outside the three constants skips logcat but still goes to the file.
 */
fun writeLog(TAG: String, message: String?, level: Int = LOG_NONE, enabled: Boolean = false) {
    if (!enabled) {
        return
    }
    when (level) {
        LOG_NONE -> Log.d(TAG, message ?: "")
        LOG_ERROR -> Log.e(TAG, message ?: "")
        LOG_INFO -> Log.i(TAG, message ?: "")
    }
    try {
        val externalFilesDir = App.getAppContext().getExternalFilesDir(null)
        val logDir = File(externalFilesDir?.path + "/myTruck")
        if (logDir.exists()) {
            // remove log files older than 14 days
            val files = logDir.listFiles()
            // 14 days × 86,400,000 ms = 1,209,600,000 ms. Pruning runs on every logged line.
            val oldestAllowed = System.currentTimeMillis() - 1209600000L
            // Every file in the folder is checked, not only log files, so anything unmodified for
            // 14 days is deleted.
            for (file in files) {
                if (file.lastModified() < oldestAllowed) {
                    file.delete()
                }
            }
        }
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        // The day part comes from formatIsoDateOnly, so a line written just after local midnight
        // starts a new file.
        var logFile = File(logDir, "myTruckLogs_" + formatIsoDateOnly(System.currentTimeMillis()) + ".txt")
        // Lines from this tag go to a separate communication file for the same day.
        if (TAG == "HttpLoggingInterceptorDHL") {
            logFile = File(logDir, "myTruckLogsCommunication_" + formatIsoDateOnly(System.currentTimeMillis()) + ".txt")
        }
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        // Each line reads "<ISO time> - <TAG> - <message>". A null message is written as "null".
        logFile.appendText(formatIsoDateTime(System.currentTimeMillis()) + " - " + TAG + " - " + message + "\n")
    } catch (e: Exception) {
        // File errors end here with one logcat line, so the exception does not reach the caller.
        Log.e(TAG, "ERROR WRITE TO FILE: " + message)
    }
}
 /**
  * The pending count is raised in preferences before the job is added.
  */
 fun JobManager.addMyJobInBackground(job: Job, ctx: Context) {
    AppPreferences.getInstance(ctx).updateJobsNum(true,ctx)
    addJobInBackground(job)
 }

/**
 * On the main thread the 20 s wait runs on a Timer thread so the caller is not blocked. On any
 * other thread the caller itself sleeps 20 s. On the main path the last log line runs before the
 * job is added.
 */
fun JobManager.addDelayedJobInBackground(job: Job) {
    writeLog("addDelayedJobInBackground", "job=$job", LOG_INFO)
    if (Looper.getMainLooper() == Looper.myLooper()) {
        // Each call creates its own Timer, and with it its own thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                writeLog("addDelayedJobInBackground 10 ", "job=$job", LOG_INFO)
                this@addDelayedJobInBackground.addJobInBackground(job)
                writeLog("addDelayedJobInBackground 11 ", "job=$job", LOG_INFO)
            }
        }, 20000L)
    } else {
        writeLog("addDelayedJobInBackground 20 ", "job=$job", LOG_INFO)
        // Blocks the calling thread for the full 20 s before the job is added.
        Thread.sleep(20000L)
        addJobInBackground(job)
    }
    writeLog("addDelayedJobInBackground 21 ", "getJobStatus=" + getJobStatus(job.id), LOG_INFO)
}

fun JobManager.addGetJobInBackground(job: Job, context: Context) {
    // Grouped get jobs carry no tag; their group name is no tag either, so nothing pending is
    // cancelled for them and the new job queues behind its group.
    val tag = job.tags?.firstOrNull() ?: job.runGroupId
    writeLog("addGetJobInBackground", "$tag ")
    // Pending jobs with this tag are cancelled before the new one is added, so only the newest job
    // of that kind waits. The empty callback ignores the cancel result.
    cancelJobsInBackground({ }, TagConstraint.ANY, tag)
    addJobInBackground(job)
}

 /**
  * Ids not found in stored master data are skipped. An item is added only when its orderType
  * equals orderType, and null equals null.
  */
 fun addReasonCodes(reasonCodeList: ArrayList<String>?, reasonCodeItems: ArrayList<ReasonCodeItem>, orderType: String?, ctx: Context) {
    reasonCodeList?.forEach {
        var reasonCodeItem = ReasonCodeItem()

        // From here the inner it is the StatusReasonEntry, which shadows the id string.
        findReasonCode(it, ctx)?.let {
            reasonCodeItem.mReasonCodeMainId = it.id

            reasonCodeItem.reasonCodeId = it.reasonCodeId

            val lang = getLanguageCode(ctx)

            try {
                // A missing label in the current language falls back to "EN". If "EN" is also
                // missing, the exception is not caught.
                reasonCodeItem.reasonCodeLabel = it.reasonCodeTextByLanguage[lang].asString
            } catch (e: Exception) {
                reasonCodeItem.reasonCodeLabel = it.reasonCodeTextByLanguage["EN"].asString
            }

            // The item is filled before this check, so a code of another orderType is still looked
            // up and labelled, then dropped.
            if (it.orderType == orderType) {
                reasonCodeItems.add(reasonCodeItem)
            }
        }
    }
}

 fun findReasonCode(rcId: String, ctx: Context): StatusReasonEntry? {
    // The first stored code with this reasonCodeId wins. The result is null when none match or
    // nothing is stored.
    return AppPreferences.getInstance(ctx).getOrderReasonCodes()?.find { it.reasonCodeId == rcId }
}


 fun getReasonCodesForOrder(ctx: Context, status: String, orderClientId: String, orderType: String?,
                                             category: String?): ArrayList<ReasonCodeItem> {
    var orderIds = ArrayList<String>()
    // A one-element list lets the single-order case share the intersection path.
    orderIds.add(orderClientId)
    return getReasonCodesForOrders(ctx, status, orderIds, orderType, category)
}
 /**
  * Only reason codes common to every order are kept. Example: order A [R1,R2] and order B [R2,R3]
  * give [R2]. No orders gives an empty list. If nothing survives, codes with no client that match
  * category and status are used, so category must be non-null then.
  */
 fun getReasonCodesForOrders(ctx: Context, status: String, orderClientIds: ArrayList<String>, orderType: String?, category: String?): ArrayList<ReasonCodeItem> {
    var reasonCodeItems = ArrayList<ReasonCodeItem>()

    val all = ArrayList<ArrayList<String>>()
    orderClientIds.forEach {
        // getReasonClientIds falls back to every code with this status. A per-order list is
        // therefore empty only when no stored code has the status.
        var singleOrderReasons = getReasonClientIds(it, category, status, orderType, ctx)
        all.add(singleOrderReasons)
    }
    var sharedReasons: ArrayList<String>? = null
    all.forEach {
        // The first list seeds the intersection and each later list narrows it, keeping the first
        // list's order.
        if (sharedReasons == null) sharedReasons = it
        else sharedReasons = sharedReasons.intersectLists(it)
    }

    // Removes duplicates and keeps first-seen order.
    var sharesUnique = ArrayList<String>()
    (sharedReasons ?: listOf<String>()).forEach {
        if (!sharesUnique.contains(it)) {
            sharesUnique.add(it)
        }
    }
    // addReasonCodes also drops codes of another orderType. A non-empty intersection can therefore
    // still yield no items and reach the fallback below.
    addReasonCodes(sharesUnique, reasonCodeItems, orderType, ctx)
    val allReason = AppPreferences.getInstance(ctx).getOrderReasonCodes()

    if (reasonCodeItems.size == 0) {
        (allReason ?: listOf()).forEach {
            // Each match goes through addReasonCodes, so the label lookup and the orderType filter
            // apply here too.
            if (it.domain.orEmpty().contains(category!!) && it.orderStatus == status && it.client == null) {
                var reasonCodesForDomain = ArrayList<String>()
                reasonCodesForDomain.add(it.reasonCodeId)
                addReasonCodes(reasonCodesForDomain, reasonCodeItems, orderType, ctx)
            }
        }
    }
    return reasonCodeItems
}
/**
 * Keeps the receiver's order and its duplicates. Both lists must be non-null.
 */
fun ArrayList<String>?.intersectLists(secondList: ArrayList<String>?): ArrayList<String> {
    // Example: [R1, R2, R2] with [R2, R3] gives [R2, R2]. getReasonCodesForOrders removes the
    // duplicate afterwards.
    val retainedValues = ArrayList(this)
    retainedValues.retainAll(secondList!!)
    return retainedValues
}
/**
 * A code matches on category, status, type and the clientId inside its client object. When none
 * match, every code with the same status is taken, whatever its domain, client or type. category
 * must be non-null whenever codes are stored.
 */
fun getReasonClientIds(clientId: String, category: String?, status: String, type: String?, ctx: Context): ArrayList<String> {
    var reasonCodesForDomain = ArrayList<String>()
    val allReason = AppPreferences.getInstance(ctx).getOrderReasonCodes()

    (allReason ?: listOf()).forEach {

        // Codes with no client have relClient null. clientId cannot be null, so such codes never
        // match in this first pass.
        val relClient = if (it.client != null) it.client!!["clientId"].asString else null

        if (it.domain.orEmpty().contains(category!!) &&
                it.orderStatus == status &&
                it.orderType == type && relClient == clientId) {

            reasonCodesForDomain.add(it.reasonCodeId)
        }
    }
    if (reasonCodesForDomain.isEmpty()) {
        (allReason ?: listOf()).forEach {
            // Example: no code fits client C, so every code whose orderStatus equals status is
            // returned, including codes of other clients and categories.
            if (it.orderStatus == status) {
                reasonCodesForDomain.add(it.reasonCodeId)
            }
        }
    }

    return reasonCodesForDomain
}

/**
 * Merge order matters. First the stop's packages, then locally added ones (appended when new),
 * then server updates, whose matches are remembered. Local updates come next and overwrite counts
 * after the server updates, so local edits win. Last, unmatched server updates that have a
 * packageName are appended. stop must be non-null.
 */
fun loadReturnablePackages(ctx: Context, stop: RouteStop?, adapter: TrackItemAdapter? = null): ArrayList<PackageRecord> {
    val list = ArrayList<PackageRecord>()
    if (stop?.returnablePackages != null) {
        (stop?.returnablePackages ?: listOf()).forEach {
            list.add(it)
        }
    }
    val prefs = AppPreferences.getInstance(ctx)
    val newPackages = prefs.getNewReturnablePackages(stop!!.id)
    (newPackages ?: listOf()).forEach {
        // With addNew true, a package unlike every entry is appended. One that matches only
        // updates that entry's counts.
        mergeReturnablePackage(list, it, true)
    }
    val mergedUpdates = ArrayList<PackageRecord>()
    if (stop.returnablePackageUpdates != null) {
        (stop.returnablePackageUpdates ?: listOf()).forEach {
            // Only matched server updates are remembered, so the last pass does not append them
            // again.
            if (mergeReturnablePackage(list, it, false)) {
                mergedUpdates.add(it)
            }
        }
    }
    val updatedPackages = AppPreferences.getInstance(ctx).getUpdatedReturnablePackages(stop.id)
    (updatedPackages ?: listOf()).forEach {
        // Local updates with no matching entry are dropped, since addNew is false.
        mergeReturnablePackage(list, it, false)
    }
    if (stop.returnablePackageUpdates != null) {
        (stop.returnablePackageUpdates ?: listOf()).forEach {
            // Unmatched server updates without a packageName are left out.
            if (!mergedUpdates.contains(it) && it.packageName != null) {
                list.add(it)
            }
        }
    }
    if (adapter != null) {
        // The cast expects the delegate registered for returnablePackagesType to be a
        // ReturnablePackageDelegate. The delegate gets the stop before the items are replaced.
        val delegate = adapter.findDelegateByType(TrackItemAdapter.returnablePackagesType)
        (delegate as ReturnablePackageDelegate).updateStopRecord(stop)
        adapter.clearItems()
        // The adapter's whole item list is swapped and redrawn, not diffed.
        adapter.setItems(list)
        adapter.notifyDataSetChanged()
    }
    return list
}

// updates the counts of matching packages; returns true when a match was found
private fun mergeReturnablePackage(list: ArrayList<PackageRecord>, item: PackageRecord, addNew: Boolean): Boolean {
    // Matching entries take the item's planned and actual counts. An empty list always receives
    // the item, whatever addNew says.
    var addItem = addNew
    val toAdd = ArrayList<PackageRecord>()
    var found = false
    // Example: list [A, B] and item B′ matching B, with addNew true. A does not match, so B′ goes
    // into toAdd. B matches, its counts change and found turns true. toAdd is then cleared, so
    // nothing is appended.
    for (existing in list) {
        if (isSamePackage(existing, item)) {
            existing.packageCountPlanned = item.packageCountPlanned
            existing.packageCountActual = item.packageCountActual
            found = true
            continue
        }
        if (addItem) {
            toAdd.add(item)
            addItem = false
        }
    }
    if (list.isEmpty()) {
        toAdd.add(item)
    }
    // a match anywhere in the list keeps the item from being appended
    if (found) toAdd.clear()
    toAdd.forEach {
        list.add(it)
    }
    // loadReturnablePackages uses this result to remember which server updates already merged.
    return found
}

/**
 * Identity is clientId + customerId + packageTypeId, and counts are ignored. A null pckg2 matches
 * only when all three ids of pckg1 are null.
 */
fun isSamePackage(pckg1: PackageRecord, pckg2: PackageRecord?): Boolean {
    return pckg1.clientId == pckg2?.clientId &&
            pckg1.customerId == pckg2?.customerId &&
            pckg1.packageTypeId == pckg2?.packageTypeId
}

/**
 * A null stop or a null, NO_STATUS or departed status counts as inactive.
 */
fun RouteStop?.isStopActive():Boolean {
    if (this == null) return false
    val stopStatus = this.stopStatusMasterDataRecord.stopStatus

    return stopStatus != StopStatus.NO_STATUS.name && stopStatus != StopStatus.DEPARTURE.name && stopStatus != StopStatus.DEPARTURE_FROM_DESTINATION.name && stopStatus != null

}
/**
 * Checks the same four statuses as toShipmentIsOnRoad.
 */
fun String?.toShipmentIsActive(): Boolean {
    return this != null && (this == ShipmentStatus.ON_THE_WAY.name || this == ShipmentStatus.WORK_RESUMED.name ||
            this == ShipmentStatus.WORK_STARTED.name || this == ShipmentStatus.WORK_INTERRUPTED.name)
}
fun String?.toShipmentIsOnRoad(): Boolean {
    return this != null && (this == ShipmentStatus.ON_THE_WAY.name || this == ShipmentStatus.WORK_RESUMED.name ||
            this == ShipmentStatus.WORK_INTERRUPTED.name || this == ShipmentStatus.WORK_STARTED.name)
}
/**
 * Returns the live list, so changes made by the caller affect setupGeofence.
 */
fun getGeofenceList() : ArrayList<Geofence> {
    return mGeofenceList
}


fun getMinPlayServicesVersion(): Int {
    return MinPlayServicesVersion
}
fun getGeofencingClient(): GoogleApiClient? {
    return mGeofencingClient
}
fun setGeofencingClient(geofencingClient: GoogleApiClient?) {
    // Setting null makes the next setupGeofence call that registers build a new client with fresh
    // callbacks.
    mGeofencingClient = geofencingClient
}
fun getMaxRetries(): Int {
    return maxRetries
}
fun getNotIdKey(): String {
    return notIdKey
}
fun getEarthRadiusKm(): Int {
    return EarthRadiusKm
}
fun getImportantChannel(context: Context): String {
    // On API 26 and up, the channel's importance, not the builder's priority, decides how strongly
    // the notification alerts.
    createNotificationChannel(context, "important", NotificationManager.IMPORTANCE_HIGH)
    return "important"
}
/**
 * No channel exists below API 26, where NotificationCompat ignores the id. Both channel ids get
 * the same name and description.
 */
private fun createNotificationChannel(context: Context, channelId: String, importance: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(channelId, "Important", importance)
        channel.description = "Important channel"
        // Creating a channel that already exists keeps its importance, though its name and
        // description can be updated.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
fun getLogError(): Int = LOG_ERROR
fun getLogInfo(): Int = LOG_INFO
fun getLogNone(): Int = LOG_NONE

/**
 * && binds tighter than ||. So this passes for an empty list with a NO_STATUS stop, or for any
 * DEPARTURE_FROM_DESTINATION stop. The isEmpty check below still allows only one registered
 * geofence at a time.
 */
fun setupGeofence(stop: RouteStop, context: Context) {
    if (mGeofenceList.isEmpty() && stop.stopStatusMasterDataRecord.stopStatus == StopStatus.NO_STATUS.name ||
            stop.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name) {
        writeLog("geofence", "going to setGeoFencing 2 mGeofenceList.isEmpty()=" + mGeofenceList.isEmpty(), LOG_NONE, true)
        // The inner check keeps a DEPARTURE_FROM_DESTINATION stop from replacing a geofence that
        // is already registered.
        if (mGeofenceList.isEmpty()) {
            var radius: Float? = null
            if (stop.notificationRadius == null) {
                // radius in km from the NOTIFICATION_RADIUS config parameter of the shipment's domain
                val configParameters = AppPreferences.getInstance(context).getDefaultMasterData()
                // The domain is the stop id up to the first '-', e.g. "ABC-123" gives "ABC". With
                // several matching parameters the last one wins.
                val shipmentPrefix = stop.id.split("-")[0]
                // A null master data list leaves radius null, and then nothing is registered.
                for (parameter in configParameters ?: listOf()) {
                    if (parameter.type == "NOTIFICATION_RADIUS" && parameter.domain == shipmentPrefix) {
                        // Config and stop radii are in km. Example: 0.5 becomes 500 m.
                        radius = (parameter.value * 1000).toFloat()
                    }
                }
            } else {
                // A stop radius takes priority. If it is 0 or negative, nothing is registered,
                // even when the domain has a value.
                radius = stop.notificationRadius!!.toFloat() * 1000
            }
            // A missing, zero or negative radius registers nothing and leaves the list empty.
            if (radius != null && !(radius!! <= 0)) {
                // ENTER is used for a stop not yet reached, EXIT for DEPARTURE_FROM_DESTINATION.
                var transition = Geofence.GEOFENCE_TRANSITION_EXIT
                if (stop.stopStatusMasterDataRecord.stopStatus == StopStatus.NO_STATUS.name) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER
                }
                mGeofenceList.clear()
                val geofenceBuilder = Geofence.Builder()
                // Geofence request ids may not be longer than 100 characters.
                geofenceBuilder.setRequestId(stop.id.take(100))
                geofenceBuilder.setCircularRegion(stop.latitude, stop.longitude, radius!!)
                // NEVER_EXPIRE keeps the geofence active until it is removed.
                geofenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE)
                geofenceBuilder.setTransitionTypes(transition)
                mGeofenceList.add(geofenceBuilder.build())
                mGeofenceStop = stop
                mGeofenceTransition = transition
                try {
                    if (mGeofencingClient == null) {
                        val clientBuilder = GoogleApiClient.Builder(context)
                        clientBuilder.addApi(LocationServices.API)
                        // Later calls reuse the client and add no new callbacks, so onConnected
                        // registers the stop and transition of the latest call.
                        clientBuilder.addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                            override fun onConnectionSuspended(cause: Int) {
                                writeLog("geofence", "onConnectionSuspended GAPI", LOG_INFO, true)
                            }

                            override fun onConnected(bundle: Bundle?) {
                                writeLog("geofence", "onConnected GAPI")
                                try {
                                    // addGeofences throws SecurityException without location
                                    // permission. Only that case is caught here, and it is logged.
                                    LocationServices.GeofencingApi.addGeofences(mGeofencingClient, buildGeofencingRequest(),
                                            createGeofencePendingIntent(context, mGeofenceStop!!, mGeofenceTransition))
                                    writeLog("geofence", "SET2 : lat:" + stop.latitude + " lon:" + stop.longitude +
                                            " rad:" + radius + " stopStatus:" + stop.stopStatusMasterDataRecord.stopStatus +
                                            " transition (1=ENT,2=EX):" + transition, LOG_INFO, true)
                                } catch (e: SecurityException) {
                                    writeLog("Extensions.kt", "geofence failed, " + e.message, LOG_ERROR, true)
                                }
                            }
                        })
                        clientBuilder.addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                            override fun onConnectionFailed(result: ConnectionResult) {
                                writeLog("geofence", "onConnectionFailed GAPI:" + result, LOG_INFO, true)
                            }
                        })
                        mGeofencingClient = clientBuilder.build()
                    }
                    // When not connected the geofences are not added on this path; the onConnected
                    // callback above adds them.
                    if (!mGeofencingClient!!.isConnected()) {
                        // connect is asynchronous, so the geofence is added later, when
                        // onConnected runs.
                        mGeofencingClient?.connect()
                        return
                    }
                    // On a connected client the geofence is added at once, with this call's stop
                    // and transition.
                    LocationServices.GeofencingApi.addGeofences(mGeofencingClient, buildGeofencingRequest(),
                            createGeofencePendingIntent(context, stop, transition))
                    writeLog("geofence", "SET lat:" + stop.latitude + " lon:" + stop.longitude + " rad:" + radius +
                            " stopStatus:" + stop.stopStatusMasterDataRecord.stopStatus +
                            " transition (1=ENT,2=EX):" + transition, LOG_INFO, true)
                } catch (e: Exception) {
                    writeLog("geofence", "exception:" + e, LOG_ERROR, true)
                    // Clearing the list lets the next call try again, since registration only runs
                    // on an empty list.
                    mGeofenceList.clear()
                }
            }
        }
    }
}

/**
 * Request code 0 with FLAG_UPDATE_CURRENT keeps one shared PendingIntent. Its extras are
 * overwritten with the latest stop and transition.
 */
private fun createGeofencePendingIntent(context: Context, stop: RouteStop, transition: Int): PendingIntent {
    val intent = Intent(context, GeofenceTransitionsIntentService::class.java)
    intent.putExtra("stopID", stop.id)
    intent.putExtra("geofence_TRANSITION", transition)
    return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
}

private fun buildGeofencingRequest(): GeofencingRequest {
    val builder = GeofencingRequest.Builder()
    // The geofence fires at once if the device is already inside it.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
    builder.addGeofences(mGeofenceList)
    return builder.build()
}

/**
 * Uses the first active shipment that has a stop not in NO_STATUS, departed or DEPARTURE_DELAYED.
 * The delay-dialog flag is set before the notification; screens that resume while it is set call
 * this again, until scheduleDepartureAlarm clears it.
 */
fun notifyDelayedStop(ctx: Context) {

    val shipmentsList = AppPreferences.getInstance(ctx).shipments

    var stopId: String? = null
    for (shipment in shipmentsList ?: listOf()) {
        if (!shipment.shipmentStatusMasterData.status.toShipmentIsActive()) {
            continue
        }
        val stop = (shipment.stops ?: listOf()).find {
            it.stopStatusMasterDataRecord.stopStatus != StopStatus.NO_STATUS.name && it.stopStatusMasterDataRecord.stopStatus != StopStatus.DEPARTURE.name && it.stopStatusMasterDataRecord.stopStatus != StopStatus.DEPARTURE_FROM_DESTINATION.name && it.stopStatusMasterDataRecord.stopStatus != StopStatus.DEPARTURE_DELAYED.name
        } ?: continue
        stopId = stop.id
        break
    }

    // Without a qualifying stop, no flag is set, nothing is shown and no screen opens.
    if (stopId != null) {

                AppPreferences.getInstance(ctx).setDelayDialog(true)
                val notificationText = ctx.getString(R.string.rq_delay)
                val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val channelId = getImportantChannel(ctx)
                val builder = NotificationCompat.Builder(ctx, channelId)

                builder.setSmallIcon(R.drawable.ic_stop_white)
                builder.setTicker(notificationText)
                builder.setWhen(System.currentTimeMillis())
                builder.setContentTitle(ctx.getString(R.string.notification))
                builder.setContentText(notificationText)
                builder.setAutoCancel(true)
                // Priority decides below API 26. From 26 on, the high importance of the important
                // channel applies.
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent that
                // opens MainActivity.
                builder.setContentIntent(PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))

                // The id comes from AlarmDSReceiver, so a repeat replaces the earlier
                // notification.
                notificationManager.notify(AlarmDSReceiver.getRequestCode(), builder.build())

                // The stop screen also opens right away, with fromNotification set to true.
                val intentStopDetail = Intent(ctx, StopDetailActivity::class.java)
                intentStopDetail.putExtra("stopID", stopId)
                intentStopDetail.putExtra("fromNotification", true)
                ctx.startActivity(intentStopDetail)
    }
}

 /**
  * The heartbeat goes to the lowest-sequence stop while that stop is not departed. Otherwise it
  * goes to the stop after the highest departed sequence.
  */
 fun updateShipmentHeartbeat(shipment: Shipment? , context: Context,showNotificationOnSuccess: Boolean = false ) {
        writeLog("Extensions", "try to set setHeartbeatInterval for shipment=$shipment", LOG_NONE, true)
        var stopOfShipment=false

        // sorted sequences of all stops
        val stopSequenceList: ArrayList<Int> = ArrayList<Int>()

        shipment?.stops?.forEach {
            stopSequenceList.add(it.sequence)
        }
        // Sorted in ascending order. getOrNull(0) is null for a shipment without stops, so nothing
        // matches below.
        stopSequenceList.sortBy { it }

        shipment?.stops?.forEach {

            // skip departed stops
            if (it.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name || it.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE.name) {
                return@forEach
            }
            // look for stop with seq from list[0]
            if (it.sequence == stopSequenceList.getOrNull(0)) {
                // if found then set interval
                stopOfShipment = true
                // Only a stop with the lowest sequence can match, and only while it is not
                // departed. If two stops share that sequence, the second call falls inside
                // setHeartbeatAlarm's one-second window and is ignored.
                setHeartbeatAlarm(it, context,true,showNotificationOnSuccess)
            }
        }

        // Example: stops 1, 2 and 3 with stop 1 departed. The lowest stop was skipped and nothing
        // matched, so the stop after the last departed one is used.
        if(!stopOfShipment){
            //--- set the alarm for the stop following the last departed one
            val stopSequenceList: ArrayList<Int> = ArrayList<Int>()
            val stopSequenceDepartedList: ArrayList<Int> = ArrayList<Int>()

            shipment?.stops?.forEach {
                stopSequenceList.add(it.sequence)
            }
            stopSequenceList.sortBy { it }

            shipment?.stops?.forEach {

                if (it.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name || it.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE.name) {
                    stopSequenceDepartedList.add(it.sequence)
                }
            }
            // With nothing departed, only a null shipment or one without stops gets here, and then
            // nothing is set or cancelled.
            if(stopSequenceDepartedList.isNotEmpty()) {
                stopSequenceDepartedList.sortBy { it }

                shipment?.stops?.forEach {
                    try {
                        // Example: sequences [1,2,3] with 1 and 2 departed: indexOf(2)=1, so the
                        // next index 2 gives sequence 3. When the last stop is departed the index
                        // runs past the end, and the exception is only logged. With duplicate
                        // sequences, indexOf takes the first.
                        if (it.sequence == stopSequenceList[stopSequenceList.indexOf(stopSequenceDepartedList[stopSequenceDepartedList.size - 1]) + 1]) {
                            // if found then set interval ( next stop )
                            setHeartbeatAlarm(it, context,true,showNotificationOnSuccess)
                        }
                    }catch (e: Exception) {
                        writeLog("AlarmHeartbeat", "out of bounds: $e", LOG_NONE, true)
                    }
                }
            }


        }


    }


 /**
  * Calls that come within 1000 ms of the last saved set time are ignored. The new time is saved
  * before the interval is known, so a call that ends by cancelling still counts toward this
  * one-second window.
  */
 fun setHeartbeatAlarm(stop: RouteStop, context: Context, repeatIfNotAck: Boolean, showNotificationOnSuccess: Boolean) {
    val currentSystemTime = System.currentTimeMillis()

    val lastSetTime = AppPreferences.getInstance(context).heartbeatReceiveAlarmTime
    if(currentSystemTime <  (lastSetTime + 1000)){
        return
    }
    AppPreferences.getInstance(context).setHeartbeatReceiveAlarmTime()

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    var interval = 0

    val zeroInteger = 0
    // interval of the stop
    if(stop.heartbeatInterval != null && stop.heartbeatInterval != zeroInteger){
        // A non-null, non-zero stop interval is used as is, even if negative. A null interval
        // falls back to the domain's HEARTBEAT parameter. An interval of 0 skips both and keeps
        // interval at 0.
        interval = stop.heartbeatInterval!!
    } else if(stop.heartbeatInterval != zeroInteger){
        //-- get from the HEARTBEAT config parameter of the shipment's domain
        val configParameters = AppPreferences.getInstance(context).getDefaultMasterData()
        // The domain is the stop id up to the first '-', as in setupGeofence. The last matching
        // parameter wins.
        val shipmentPrefix = stop.id.split("-")[0]
        configParameters?.forEach {
            if (it.type == "HEARTBEAT" && it.domain == shipmentPrefix) {
                interval = it.value
            }
        }

    }

        // Example: a null stop interval with HEARTBEAT 15 schedules every 15 minutes. A stop
        // interval of 0, or a result at or below 0, cancels instead.
        if (interval > 0 && stop.heartbeatInterval != zeroInteger) {
            writeLog("Extensions", "going to cancel alaram because of set new HB, sendNow = "+showNotificationOnSuccess, LOG_NONE, true)
            // The old alarm is cancelled first. Its PendingIntent has the same identity (receiver,
            // action "HB", request code 0), so the new alarm replaces it rather than adding a
            // second one.
            cancelHeartbeatAlarm(context)

            val intent = Intent(context, AlarmHeartbeatReceiver::class.java)
            intent.putExtra("stopID", stop.id)
            intent.action = "HB"
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT )
            // With showNotificationOnSuccess, a heartbeat is also sent at once, besides the alarm.
            if(showNotificationOnSuccess) {
                writeLog("AlarmHeartbeat", "HB alarm sending now, stop: ${stop.id}", LOG_NONE, true)
                val intentService = Intent(context, HeartbeatService::class.java)
                intentService.putExtra("stopID", stop.id)
                // startWakefulService holds a wake lock until the service calls
                // completeWakefulIntent.
                WakefulBroadcastReceiver.startWakefulService(context, intentService);
                val serviceIntent = Intent(context, LocServiceForeground::class.java)
                context.startService(serviceIntent)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {//version >= ANDROID M
                    writeLog("AlarmHeartbeat", "setExactAndAllowWhileIdle alarm set, stop: ${stop.id} interval $interval", LOG_NONE, true)
                    writeLog("AlarmHeartbeat", "alarm set, stop: ${stop.id} interval $interval  stop-interval ${stop.heartbeatInterval}", LOG_NONE, true)
                    // setAlarmClock fires even in Doze. Example: interval 15 gives now + 900,000
                    // ms.
                    alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(System.currentTimeMillis() + (interval) * 60 * 1000L, pendingIntent), pendingIntent)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // API 19 to 22 get an exact alarm on elapsed time, which keeps counting during
                    // sleep.
                    writeLog("AlarmHeartbeat", "setExact alarm set, stop: ${stop.id} interval $interval")
                    writeLog("AlarmHeartbeat", "setExact alarm set, stop: ${stop.id} interval $interval of stop ${stop.heartbeatInterval}", LOG_ERROR, true)
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,  SystemClock.elapsedRealtime() + interval * 60 * 1000, pendingIntent)
                }
            } else {
                // Below KitKat an alarm is set only with repeatIfNotAck, and it repeats every
                // interval. Without it no alarm is set, but the interval is still saved below.
                if(repeatIfNotAck) {
                    writeLog("AlarmHeartbeat", "repeating alarm set, stop: ${stop.id} interval $interval")
                    writeLog("AlarmHeartbeat", "repeating alarm set, stop: ${stop.id} interval $interval of stop ${stop.heartbeatInterval}", LOG_ERROR, true)
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 60 * 1000L, interval * 60 * 1000L, pendingIntent)
                }
            }
            // Stored in milliseconds, so 15 minutes is saved as 900,000.
            AppPreferences.getInstance(context).setAlarmInterval( (interval * 60 * 1000L))

        } else {
            writeLog("Extensions", "going to cancel alaram because of interval <= 0 || stop.heartbeatInterval==zeroInteger")
            cancelHeartbeatAlarm(context)
            writeLog("AlarmHeartbeat", "repeating alarm NOT set, stop: ${stop.id} interval $interval", LOG_ERROR, true)

        }

}
 /**
  * The intent must match setHeartbeatAlarm's in component, action and request code for cancel to
  * find the alarm. Extras such as stopID are not part of that match.
  */
 fun cancelHeartbeatAlarm(context: Context) {
    val intent = Intent(context, AlarmHeartbeatReceiver::class.java)
    intent.action = "HB"
    // FLAG_UPDATE_CURRENT creates the PendingIntent if none exists, so cancel runs even when no
    // alarm was ever set.
    val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.cancel(pendingIntent)
    AppPreferences.getInstance(context).clearAlarm()
    writeLog("Extensions", "alarm canceled", LOG_NONE, true)
}


 /**
  * stop must be non-null. A package that is in both the new and the updated lists gets a job
  * from the first and the last loop. Each job gets a fresh random loadingId.
  */
 fun scheduleReturnablePackageJobs(manager: JobManager, ctx: Context, stop: RouteStop?, latitude: Double?, longitude: Double?) {
    val prefs = AppPreferences.getInstance(ctx)
    //-- Insert new
    val allReturnables: List<PackageRecord?> = (prefs.getNewReturnablePackages(stop!!.id)) ?: listOf()

    // Every new package gets a job with its own actual count and a new loadingId.
    allReturnables.forEach {
        val stopId = it?.stopId
        val clientId = it?.clientId
        val customerId = it?.customerId
        val pckgTypeId = it?.packageTypeId
        val pckgCountActual = it?.packageCountActual
        val loadingId = UUID.randomUUID().toString()


        val actualReturnablePackageSavingJob = UpdateReturnPackageJob(stopId, clientId, customerId, pckgTypeId, pckgCountActual, loadingId, latitude, longitude)


        writeLog("LocServiceFG saveRetPackages", "added job:"+actualReturnablePackageSavingJob.toString())

        // addMyJobInBackground raises the pending count once per job.
        manager.addMyJobInBackground(actualReturnablePackageSavingJob,ctx)

    }

    //-- Update existing
    val allUpdatedReturnables: List<PackageRecord> = (AppPreferences.getInstance(ctx).getUpdatedReturnablePackages(stop.id)) ?: listOf()

    // The stop id is written into each stop package in place, so the job carries it even when the
    // server record had none.
    stop.returnablePackages?.forEach { returnablePackage ->
        returnablePackage.stopId = stop?.id
        // When any updated entry matches, the job is built from the stop's own package with the
        // count edited in that entry.
        val equalItemFromPrefs = if (allUpdatedReturnables.any { isSamePackage(it, returnablePackage) }) returnablePackage else null
        writeLog("retPackages", "equalItemFromPrefs=" + equalItemFromPrefs)

        if (equalItemFromPrefs != null) {
            writeLog("retPackages", "updateReturnablePackageJob equalItemFromPrefs=" + equalItemFromPrefs)

            val stopId = equalItemFromPrefs?.stopId
            val clientId = equalItemFromPrefs?.clientId
            val customerId = equalItemFromPrefs?.customerId
            val pckgTypeId = equalItemFromPrefs?.packageTypeId
            // first takes the first matching updated entry; later matches are ignored.
            val pckgCountActual = allUpdatedReturnables.first { isSamePackage(it, returnablePackage) }.packageCountActual
            val loadingId = UUID.randomUUID().toString()

            val job = UpdateReturnPackageJob(stopId, clientId, customerId, pckgTypeId, pckgCountActual, loadingId, latitude, longitude)

            manager.addMyJobInBackground(job,ctx)

        }

    }

    // New packages that were also edited get a second job here. Its count comes from the
    // new-package record, not the updated one.
    allReturnables.forEach { returnablePackage ->
        val equalItemFromPrefs = if (allUpdatedReturnables.any { isSamePackage(it, returnablePackage) }) returnablePackage else null

        if (equalItemFromPrefs != null) {
            writeLog("retPackages", "updateReturnablePackageJob equalItemFromPrefs=" + equalItemFromPrefs)

            val stopId = equalItemFromPrefs?.stopId
            val clientId = equalItemFromPrefs?.clientId
            val customerId = equalItemFromPrefs?.customerId
            val pckgTypeId = equalItemFromPrefs?.packageTypeId
            val pckgCountActual = equalItemFromPrefs?.packageCountActual
            val loadingId = UUID.randomUUID().toString()

            val job = UpdateReturnPackageJob(stopId, clientId, customerId, pckgTypeId, pckgCountActual, loadingId, latitude, longitude)

            manager.addMyJobInBackground(job,ctx)
        }
    }


}
