/*
 * Shows one delivery or pickup order from a stored shipment, lets the driver complete its
 * checklist (cash, pictures, signature, barcode, comment) and set a final tracking status, then
 * queues the result for sending. onResume finds the order, either in the stored shipments by id or
 * from a JSON intent extra, and hands it to bindOrder, which fills every view and restores the
 * checklist kept in AppPreferences; the checkbox and comment listeners write that checklist back
 * through saveChecklist. A status choice goes through showStatusDialog, a confirmation, optional
 * reason codes and completeOrder, which rewrites the stored shipment list, queues attachment jobs
 * and a MessageRecord, and then moves to the stop screen. The steps share mOrder, mStatus, orderId
 * and the hasPictures/hasSignature flags, which showThumbnails sets. The trailing one-line
 * overrides store the fields that the AnimatedToolbarHost and SearchUi helpers read and write.
 */
package com.torvibex.dsc.mytrack.activities

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NavUtils
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.adapters.ReasonCodeListener
import com.torvibex.dsc.mytrack.adapters.SearchUi
import com.torvibex.dsc.mytrack.adapters.ThumbnailAdapter
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.jobs.SendOrderAttachmentJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.MessageRecord
import com.torvibex.dsc.mytrack.model.Content
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.DeliveryChecklist
import com.torvibex.dsc.mytrack.model.TrackingStatus
import com.torvibex.dsc.mytrack.model.DeliveryMode
import com.torvibex.dsc.mytrack.model.TrackingItem
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.ShipmentStatus
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.model.AttachmentItem
import com.torvibex.dsc.mytrack.network.ApiConfig
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytrack.services.LocServiceForeground
import com.torvibex.dsc.mytrack.font.NewMessagesCheckTask
import com.torvibex.dsc.mytrack.font.addMyJobInBackground
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.formatIsoDateTime
import com.torvibex.dsc.mytrack.font.toTimeOfDay
import com.torvibex.dsc.mytrack.font.fromHtmlCompat
import com.torvibex.dsc.mytrack.font.decodeSampledBitmap
import com.torvibex.dsc.mytrack.font.defineDirFromIds
import com.torvibex.dsc.mytrack.font.getReasonCodesForOrder
import com.torvibex.dsc.mytrack.font.getScreenHeight
import com.torvibex.dsc.mytrack.font.getStatusLabel
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.toShipmentIsActive
import com.torvibex.dsc.mytrack.font.isStopActive
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.font.buildReasonLink
import com.torvibex.dsc.mytrack.font.getMinPlayServicesVersion
import com.torvibex.dsc.mytrack.font.checkNewMessages
import com.torvibex.dsc.mytrack.font.scheduleDepartureAlarm
import com.torvibex.dsc.mytrack.font.alignToBottomPreLollipop
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.notifyDelayedStop
import com.torvibex.dsc.mytrack.font.locationRequestCode
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytruck.R
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_order_detail.*
import retrofit2.Response
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.UUID

/**
 * Serves as the host for the animated status bar and the search UI through AnimatedToolbarHost and
 * SearchUi, and receives reason-code callbacks through ReasonCodeListener.
 */
class OrderDetailActivity : AppCompatActivity(),
    AnimatedToolbarHost,
    ReasonCodeListener,
    SearchUi {

    /**
     * Set in onCreateOptionsMenu and null until the menu is inflated, so every use of these menu
     * fields goes through a safe call.
     */
    override var cameraItem: MenuItem? = null
    override var messagesItem: MenuItem? = null
    override var searchView: SearchView? = null
    /**
     * Holds the last dialog opened by showChangeDialog so that onDestroy can dismiss it while it
     * is showing.
     */
    private var statusDialog: AlertDialog? = null
    /**
     * Built once by showManualBarcodeDialog and reused on later calls. Its OK handler reads the
     * edit field through this field.
     */
    var manualBarcodeDialog: AlertDialog? = null
        private set
    /**
     * Copy of mOrder.id set in bindOrder. It is split on dashes: the first two parts name the
     * shipment and the first three the stop, so for "A-B-C-D" the shipment is "A-B" and the stop
     * "A-B-C".
     */
    private var orderId: String? = null
    /**
     * Filled by onReasonCodeSelected and sent in the MessageRecord. It stays null when the status
     * is OK or when no code was picked before the list was dismissed.
     */
    var reasonCode: String? = null
        private set
    /**
     * First assigned in bindOrder, which runs from onResume. Code that reads it before the first
     * bind throws UninitializedPropertyAccessException.
     */
    lateinit var mOrder: DeliveryOrder
    /**
     * Set only when onResume finds the order by id in the stored shipments. For an order taken
     * from the JSON extra it stays null, so the interrupted-shipment check and the delivery-note
     * rule are skipped.
     */
    var mShip: Shipment? = null
    /**
     * Name of the TrackingStatus to send. bindOrder loads it from the order, and showStatusDialog
     * overwrites it before onStatusSelected.
     */
    lateinit var mStatus: String
    /**
     * Keeps the choice between the barcode scanner and ScanActivity across a permission request,
     * whose result arrives later in onRequestPermissionsResult.
     */
    private var useBarcodeScanner = false
    override fun getActivity(): Activity = this
    /**
     * Backing values for the offset, margin and visibility accessors at the end of the class,
     * written and read by the toolbar animation helpers.
     */
    private var fabHeight = 0f
    private var searchOffset = 0f
    private var filterOffset = 0f
    private var searchShown: Boolean = false
    private var actionsVisible: Boolean = false
    private var filterBottomMargin: Int = 0
    private var searchBottomMargin: Int = 0
    /**
     * Both are set by showThumbnails from the files on disk and read by bindOrder and by the
     * delivery checkbox listener.
     */
    private var hasSignature = false
    private var hasPictures = false
    /**
     * True while this screen hands over to the scanner or a permission prompt, so that onPause
     * keeps the search expanded and keeps its query. onStart clears it again.
     */
    private var leavingForSettings = false
    /**
     * Query kept across a trip to the scanner, written back into the search view when the menu is
     * built.
     */
    private var searchQuery: String? = null
    /**
     * onActivityResult stores the scanned code here, and onResume applies it after binding the
     * order so that the rebind does not wipe it.
     */
    private var hasScanResult: Boolean = false
    private var scanResult: String? = null
    /**
     * Lives until the first 201 response arrives on the bus, as set up in saveAndFinishOrder.
     */
    private var updateSubscription: Subscription? = null
    /**
     * Created in every onResume and cancelled in onPause, so at most one such subscription runs at
     * a time.
     */
    private var alarmReceiverSubscription: Subscription? = null
    private var hasUnreadMessages: Boolean = false
    private val bus = ObjectEventBus.instance
    private val gson = Gson()
    /**
     * Request codes that tell apart the results arriving in onActivityResult and
     * onRequestPermissionsResult.
     */
    private val requestCameraCode = 6688
    private val pickPictureRequest = 26722
    private val className: String = OrderDetailActivity::class.java.canonicalName
    val permissionsRequest = 4472
    val scanAfterPermission = 8821
    /**
     * Manual barcodes shorter than this are refused: "123" is rejected and "1234" is accepted.
     */
    private val minBarcodeLength = 4
    /**
     * Slide distance for the reason-code box. onCreate replaces the starting value with minus a
     * third of the screen height, so a 1920 px screen gives -640.
     */
    private var qscanOffset = -600f
    /**
     * Computed on the first access and cached, null included. A later bindOrder for another order
     * or a later change to mShip does not change it.
     */
    private val stopLazy: RouteStop? by lazy { findStopForOrder() }
    /**
     * Handlers returned to the animation and search helpers through getActionsHandler and
     * getSearchHandler.
     */
    private val actionsHandler: Handler = Handler()
    private val searchHandler: Handler = Handler()

    /**
     * Opens ScanActivity for the order. A null id does nothing.
     */
    private fun openScanActivity(orderId: String?) {
        if (orderId != null) {
            val intent = Intent(this, ScanActivity::class.java)
            intent.putExtra("order", orderId)
            startActivity(intent)
        }
    }

    /**
     * Opens the barcode search scanner only when the installed Google Play services version is at
     * least getMinPlayServicesVersion(); otherwise it opens that package's store page. The scanned
     * text comes back under requestCodeScan and becomes the search query.
     */
    private fun launchSearchScanner() {
        val version = packageManager.getPackageInfo("com.google.android.gms", 0).versionCode
        writeLog("GooglePlayServices ver:", " $version", getLogInfo())
        if (version >= getMinPlayServicesVersion()) {
            val intent = Intent(this, SearchCodeActivity::class.java)
            // Keeps onPause from collapsing the search and clearing the query while the scanner is
            // in front.
            leavingForSettings = true
            startActivityForResult(intent, SearchCodeActivity.requestCodeScan)
        } else {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.gms"))
            startActivity(intent)
        }
    }

    // Writes the edited order back into the stored shipment list
    private fun updateOrderInShipments() {
        // When no shipments are stored nothing is saved, but the order is still rebound below.
        val shipments = AppPreferences.getInstance(this).shipments
        for (shipment in shipments ?: emptyList<Shipment>()) {
            for (stop in shipment.stops ?: emptyList<RouteStop>()) {
                (stop.orders ?: emptyList<DeliveryOrder>()).forEachIndexed { index, order ->
                    if (order.id == mOrder.id) {
                        // Replaced by index during the walk, so every stored entry with this order
                        // id receives the edited object, in any stop or shipment.
                        stop.orders[index] = mOrder
                    }
                }
            }
        }
        if (shipments != null) {
            AppPreferences.getInstance(this).saveShipments(shipments, this)
        }
        // Rebinding redraws the status colours and disables the inputs once the status is no
        // longer NO_STATUS.
        bindOrder(mOrder)
    }

    /**
     * Collects the order's unsent pictures and signature, queues one SendOrderAttachmentJob per
     * attachment, stores a MessageRecord holding the status, reason code, attachment references
     * and comment, and starts LocServiceForeground. It then waits for the 201 reply to mark the
     * files as sent.
     */
    private fun saveAndFinishOrder() {
        var picArray: List<Content>? = null
        val idParts = orderId?.split("-")
        if (idParts != null) {
            val imgDir = defineDirFromIds(idParts)
            if (imgDir.exists()) {
                // Files of at most one byte, such as the one-byte ".nomedia" marker written in
                // onActivityResult, are skipped, and so are pictures already renamed "_saved".
                // Each picture is therefore sent only once.
                picArray = imgDir.listFiles()
                    ?.filter { it.length() > 1 && !it.nameWithoutExtension.endsWith("_saved", true) }
                    ?.map { it.readBytes() }
                    ?.map { Base64.encodeToString(it, Base64.NO_WRAP) }
                    ?.map { Content(it) }
            }
        }
        //save signature
        var sigAsString = ""
        // The signature is stored in filesDir as "<order id>.png". After a 201 reply it is renamed
        // "_saved", so it no longer matches here.
        for (file in filesDir.listFiles() ?: arrayOf()) {
            if (file.name == "${mOrder.id}.png") {
                sigAsString = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            }
        }
        //add job
        val jobManager = JobManagerProvider.getJobManager(this)
        var signatureAttachId = ""
        // An empty string means no unsent signature was found, so no job is queued and null is
        // sent in its place.
        if (sigAsString != "") {
            // A fresh id per attachment. The same id goes into the MessageRecord below, which ties
            // the record to the queued upload.
            signatureAttachId = UUID.randomUUID().toString()
            writeLog("orderDetailActivity", "AddJob $signatureAttachId")
            jobManager.addMyJobInBackground(SendOrderAttachmentJob(sigAsString, signatureAttachId, "signature"), this)
        }
        //save pictures
        val pictureAttachIds: MutableList<String> = mutableListOf()
        // Each picture gets its own random id, and that id builds its URL in the list below.
        for (pict in picArray ?: emptyList<Content>()) {
            //create ids and send jobs
            val pictUuidItem = UUID.randomUUID().toString()
            pictureAttachIds.add(pictUuidItem)
            val pictureJob = SendOrderAttachmentJob(pict.content, pictUuidItem, "picture")
            writeLog("Attachment", "SendOrderAttach added ")
            jobManager.addMyJobInBackground(pictureJob, this)
        }
        // With pictures id1 and id2 the list becomes baseUrl + "orderUpdatesPictures/id1" and
        // baseUrl + "orderUpdatesPictures/id2", sent as JSON.
        val urlPicList: MutableList<String> = mutableListOf()
        val baseUrl = ApiConfig.baseUrl
        for (pict in pictureAttachIds)
            urlPicList.add(baseUrl + "orderUpdatesPictures/" + pict)
        //creating update data
        val finishedDate = Calendar.getInstance()
        val finishedDateText = formatIsoDateTime(finishedDate.timeInMillis)
        val serverFinishedDate = formatIsoDateTime(AppPreferences.getInstance(this).serverTime)
        val jobId = UUID.randomUUID().toString()
        // Null is sent for the picture list when no pictures were queued and for the signature id
        // when none was found. The comment is sent as typed, even when empty.
        val orderUpdate = MessageRecord(mStatus, jobId,
            -2.0, -2.0,
            finishedDateText,
            serverFinishedDate,
            if (mOrder != null) gson.toJson(mOrder) else null,
            reasonCode,
            if (pictureAttachIds.isEmpty()) null else gson.toJson(urlPicList),
            if (signatureAttachId == "") null else signatureAttachId,
            mCommentsText.text.toString(),
            null,
            null,
            null,
            null,
            false)

        // The record is kept as a local job in AppPreferences before LocServiceForeground is
        // started.
        AppPreferences.getInstance(this).addLocalJob(orderUpdate)
        startService(Intent(this, LocServiceForeground::class.java))

        // Only a 201 response seen on the bus renames the sent files to "_saved". Other events and
        // errors are ignored. The subscription outlives this screen, which finishes at once, and
        // ends with that first 201.
        updateSubscription = bus.bufferedEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe({ event ->
                if (event is Response<*> && event.code() == 201) {
                    markPicturesSaved()
                    updateSubscription?.unsubscribe()
                }
            }, {
            })
    }

    /**
     * The status is copied into the order before updateOrderInShipments, so the stored shipment
     * list and the MessageRecord both carry it. openStopDetail then finishes this screen.
     */
    private fun completeOrder() {
        mOrder.orderStatus = mStatus
        updateOrderInShipments()
        saveAndFinishOrder()
        hideBar()
        openStopDetail()
    }

    // Returns true when the order's picture directory contains files
    private fun loadOrderPictures(): Boolean {
        // Calls showThumbnails in both branches, so the thumbnail list and the
        // hasPictures/hasSignature flags are reset even when the folder does not exist.
        var hasFiles = false
        val idParts = orderId?.split("-")
        if (idParts != null) {
            val dir = defineDirFromIds(idParts)
            if (dir.exists()) {
                showThumbnails(dir)
                if (dir.listFiles().isNotEmpty()) {
                    hasFiles = true
                }
            } else {
                writeLog(className, "this order doesn't have any pictures.")
                showThumbnails(dir)
            }
        }
        return hasFiles
    }

    /**
     * The && chain short-circuits, so checkDeliveryNote, which may open DeliveryNotesActivity,
     * runs only after the cash, scan and signature checks pass.
     */
    private fun allRequirementsMet(): Boolean
            = isCashConfirmed() && isScanConfirmed() && isSignatureConfirmed() && checkDeliveryNote()

    /**
     * Builds the stop id from the first three parts, so "A-B-C-D" looks for stop "A-B-C". With
     * fewer than three parts get(2) throws. A null orderId gives "null-null-null", and a null
     * mShip gives null.
     */
    private fun findStopForOrder(): RouteStop? {
        val uidArray = orderId?.split("-")
        val stopId = "${uidArray?.get(0)}-${uidArray?.get(1)}-${uidArray?.get(2)}"
        return mShip?.stops?.firstOrNull { i -> i.id == stopId }
    }

    /**
     * Blocks completion only when the stop holds a PICKUP order, the shipment marks delivery notes
     * as mandatory and no notes are stored for the stop. In that case it opens
     * DeliveryNotesActivity and returns false.
     */
    private fun checkDeliveryNote(): Boolean {
        // returns true if it passes
        val currentStop = stopLazy ?: return true
        // A stop with no pickup order never needs delivery notes.
        val noPickups = currentStop.orders.none { orderF -> orderF.orderType == DeliveryMode.PICKUP.name }
        if (noPickups) {
            return true
        }
        val stopId = currentStop.id
        val notes = AppPreferences.getInstance(this).getDeliveryNotes(stopId)
        val hasDeliveryNotes = notes != null && !notes.isEmpty()
        // A null mShip or a null flag counts as not mandatory here.
        if (mShip?.delNoteMandatory == true && !hasDeliveryNotes) {
            val intent = Intent(this, DeliveryNotesActivity::class.java)
            intent.putExtra("stopId", stopId)
            startActivity(intent)
            return false
        }
        return true
    }

    // True when the order's shipment is in an active state
    private fun isPackageCompleteFor(order: DeliveryOrder): Boolean {
        // The shipment id is the first two dash parts. An id with fewer than two parts returns
        // false, which keeps the actions disabled in bindOrder.
        val parts = order.id.split("-")
        var active = false
        if (parts.size > 1) {
            val shipmentId = parts[0] + "-" + parts[1]
            for (shipment in AppPreferences.getInstance(this).shipments ?: emptyList<Shipment>()) {
                if (shipment.id == shipmentId && shipment.shipmentStatusMasterData.status.toShipmentIsActive()) {
                    active = true
                }
            }
        }
        return active
    }

    /**
     * Slides the reason-code box from its resting place by qscanOffset. onReasonCodeDismissed
     * plays the reverse move.
     */
    private fun animateReasonCodesIn() {
        val animSet = AnimatorSet()
        animSet.play(ObjectAnimator.ofFloat(mReasonCodesBox,
            "translationY",
            0f,
            qscanOffset))
        animSet.start()
    }

    /**
     * The chosen image comes back in onActivityResult under pickPictureRequest. Without any app
     * that can pick content, a toast is shown instead.
     */
    private fun openFilePicker() {
        val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
        photoPickerIntent.type = "image/*"
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select a File to Upload"), pickPictureRequest)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "Please install a File Manager.",
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * OK completes the order at once. Any other status shows the reason-code list, and completion
     * waits until onReasonCodeDismissed.
     */
    private fun onStatusSelected() {
        if (mStatus == TrackingStatus.OK.name) {
            completeOrder()
        } else {
            //status is not ok, show reason codes
            val mSimpleAdapter = TrackItemAdapter(TrackItemAdapter.reasonCodesType)
            val shipmentPart = orderId?.split("-")?.get(0)
            // The codes are filtered by status, client, order type and the first dash part of the
            // order id.
            val reasonCodeList = getReasonCodesForOrder(this, mStatus, mOrder.clientId, mOrder.orderType, shipmentPart)
            writeLog("reasonCodeList", "${reasonCodeList.size} ", getLogInfo())
            mReasonCodess.layoutManager = LinearLayoutManager(this)
            mReasonCodess.adapter = mSimpleAdapter
            mSimpleAdapter.setItems(reasonCodeList.toList())
            animateReasonCodesIn()
        }
    }

    private fun showStatusDialog(v: View, confirmed: Boolean, stateName: String?) {
        // The first call only asks for confirmation. OK calls back with confirmed = true, which
        // applies the status. stateName is used only for the message, so null is passed then.
        if (!confirmed) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getText(R.string.are_you_sure_change_status_action))
            builder.setMessage(getString(R.string.action) + " " + stateName)
            builder.setPositiveButton(getText(R.string.ok)) { _, _ ->
                showStatusDialog(v, true, null)
            }
            builder.setNegativeButton(getText(R.string.cancel)) { _, _ -> }
            val alertDialog = builder.create()
            alertDialog.show()
            val content: View? = alertDialog.findViewById(android.R.id.content)
            applyFontsToView(this, content as ViewGroup)
            return
        }

        // Each option is matched by its image or its text. OK and OK_EXCEPTION need
        // allRequirementsMet, while NOK_EXCEPTION is accepted even with an unfinished checklist.
        if (v == mWorkStartedAllImg || v == mAllWorkStartedAllText) {
            if (allRequirementsMet()) {
                mStatus = TrackingStatus.OK.name
                onStatusSelected()
            } else {
                val snackBar = Snackbar.make(mScroll, getString(R.string.you_have_fulfill), Snackbar.LENGTH_LONG)
                snackBar.show()
                applyFontsToView(this, snackBar.view as ViewGroup)
            }
        } else if (v == mWorkInteruptedAllImg || v == mAllWorkInteruptedAllText) {
            if (allRequirementsMet()) {
                mStatus = TrackingStatus.OK_EXCEPTION.name
                onStatusSelected()
            } else {
                val snackBar = Snackbar.make(mScroll, getString(R.string.you_have_fulfill), Snackbar.LENGTH_LONG)
                snackBar.show()
                applyFontsToView(this, snackBar.view as ViewGroup)
            }
        } else if (v == mNotOkImg || v == mNotOkText) {
            mStatus = TrackingStatus.NOK_EXCEPTION.name
            onStatusSelected()
        }

        // The status bar is hidden after every confirmed choice, including the one refused for
        // missing requirements.
        hideBar()
    }

    /**
     * Only records the result. onResume, which runs after onActivityResult, applies it to the
     * order and the checklist.
     */
    private fun onBarcodeScanned(code: String?) {
        scanResult = code
        hasScanResult = true
    }

    // Status changes are not allowed while the order's stop has no status or is only arrived
    private fun hasActiveShipmentFor(order: DeliveryOrder): Boolean {
        // Needs at least three id parts. With fewer, or when the shipment or stop is not stored,
        // it returns true and a status may be chosen.
        val parts = order.id.split("-")
        var canChange = true
        if (parts.size > 2) {
            val shipmentId = parts[0] + "-" + parts[1]
            val stopId = parts[0] + "-" + parts[1] + "-" + parts[2]
            for (shipment in AppPreferences.getInstance(this).shipments ?: emptyList<Shipment>()) {
                if (shipment.id == shipmentId) {
                    for (stop in shipment.stops ?: emptyList<RouteStop>()) {
                        if (stop.id == stopId && (stop.stopStatusMasterDataRecord.stopStatus == StopStatus.NO_STATUS.name
                                    || stop.stopStatusMasterDataRecord.stopStatus == StopStatus.ARRIVAL.name)) {
                            canChange = false
                        }
                    }
                }
            }
        }
        return canChange
    }

    /**
     * Opens the stop screen for the first three id parts and finishes this one. Without an id it
     * falls back to onBackPressed.
     */
    private fun openStopDetail() {
        val uidArray = orderId?.split("-")
        if (uidArray != null) {
            val intent = Intent(this, StopDetailActivity::class.java)
            intent.putExtra("id", uidArray[0] + "-" + uidArray[1] + "-" + uidArray[2])
            startActivity(intent)
            finish()
        } else {
            onBackPressed()
        }
    }

    /**
     * The packages travel as the JSON built once in bindOrder.
     */
    private fun openMasterPackages(packageList: String) {
        val intent = Intent(this, MasterPackagesActivityJava::class.java)
        intent.putExtra("packages", packageList)
        startActivity(intent)
    }

    /**
     * Renames sent files to the "_saved" form, for example "D-2.jpg" becomes "D-2_saved.jpg" and
     * "<id>.png" becomes "<id>_saved.png". saveAndFinishOrder then skips them, while
     * showThumbnails still lists them.
     */
    private fun markPicturesSaved() {
        val idParts = orderId?.split("-")
        if (idParts != null) {
            val imgDir = defineDirFromIds(idParts)
            if (imgDir.exists()) {
                for (fileItem in imgDir.listFiles() ?: arrayOf()) {
                    if (fileItem.length() > 1 && !fileItem.nameWithoutExtension.endsWith("_saved", true)) {
                        val newFile = File(imgDir.path, fileItem.nameWithoutExtension + "_saved." + fileItem.extension)
                        fileItem.renameTo(newFile)
                    }
                }
            }
        }

        val filesDir = this.filesDir
        for (a in filesDir.listFiles() ?: arrayOf()) {
            if (a.name == "${mOrder.id}.png") {
                val newFile = File(filesDir, a.nameWithoutExtension + "_saved." + a.extension)
                a.renameTo(newFile)
            }
        }
    }

    /**
     * Uses the fixed requestCameraCode, whose grant leads to launchSearchScanner in
     * onRequestPermissionsResult.
     */
    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.CAMERA), requestCameraCode)
    }

    /**
     * Same request under a caller-chosen code, so the result is routed to that code's branch.
     */
    private fun requestCameraPermissionCode(permissionCode: Int) {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.CAMERA), permissionCode)
    }

    /**
     * With the camera already allowed it opens the barcode scanner (showLauncher true) or
     * ScanActivity. Otherwise it asks first, and the grant branch reads useBarcodeScanner to pick
     * the same target.
     */
    private fun requestCameraForScan(permissionCode: Int, showLauncher: Boolean) {
        useBarcodeScanner = showLauncher
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissionCode(permissionCode)
        } else if (showLauncher) {
            launchScannerAfterPermission()
        } else {
            openScanActivity(orderId)
        }
    }

    /**
     * Updates every stored checklist entry whose id equals this order's id, adds a new entry when
     * none matches, and writes the whole list back.
     */
    private fun saveChecklist() {
        val checkboxList = AppPreferences.getInstance(this).getOrderCheckboxes()
        var add = true
        for (s in checkboxList ?: emptyList<DeliveryChecklist>()) {
            if (s.id == mOrder.id) {
                add = false
                s.mCashCheckbox = mCashCheckbox.isChecked
                s.mDeliveryCheckbox = mDeliveryCheckbox.isChecked
                s.mSignature = mSignatureCheckBox.isChecked
                s.mScanBarCode = mScanBarCodeCheckBox.isChecked
                s.mScannedCode = mOrder.mScanCode
                s.mComments = mCommentsText.text.toString()
            }
        }

        if (add) {
            checkboxList.add(DeliveryChecklist(mOrder.id,
                mCashCheckbox.isChecked,
                mDeliveryCheckbox.isChecked,
                mSignatureCheckBox.isChecked,
                mScanBarCodeCheckBox.isChecked,
                mOrder.mScanCode,
                mCommentsText.text.toString()))
        }
        AppPreferences.getInstance(this).setOrderCheckboxes(checkboxList)
    }

    /**
     * Opens SearchCodeActivity in barcode mode under requestCodeOther. The code comes back through
     * onActivityResult into onBarcodeScanned. An older Google Play services version leads to its
     * store page instead.
     */
    private fun launchScannerAfterPermission() {
        val version = packageManager.getPackageInfo("com.google.android.gms", 0).versionCode
        writeLog("GooglePlayServices ver:", " $version", getLogInfo())
        if (version >= getMinPlayServicesVersion()) {
            val intent = Intent(this, SearchCodeActivity::class.java).apply {
                putExtra(SearchCodeActivity.scanBarCodeKey, true)
            }
            startActivityForResult(intent, SearchCodeActivity.requestCodeOther)
        } else {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.gms"))
            startActivity(intent)
        }
    }

    /**
     * A null status is treated as NO_STATUS. An unknown status name leaves the colours and label
     * unchanged.
     */
    private fun updateStatusViews(status: String?) {
        val stat = status ?: TrackingStatus.NO_STATUS.name
        val trackingStatus = when (stat) {
            TrackingStatus.OK.name -> TrackingStatus.OK
            TrackingStatus.OK_EXCEPTION.name -> TrackingStatus.OK_EXCEPTION
            TrackingStatus.NOK_EXCEPTION.name -> TrackingStatus.NOK_EXCEPTION
            TrackingStatus.NO_STATUS.name -> TrackingStatus.NO_STATUS
            else -> null
        }
        if (trackingStatus != null) {
            mFabStatus.backgroundTintList = ContextCompat.getColorStateList(this, trackingStatus.primaryColor)
            mShadowHalf.supportBackgroundTintList = ContextCompat.getColorStateList(this, trackingStatus.secondaryColor)
            vStatusInfoLabel.supportBackgroundTintList = ContextCompat.getColorStateList(this, trackingStatus.secondaryColor)
            vStatusInfoLabel.text = getStatusLabel(trackingStatus, this)
            vStatusInfoLabel.setTextColor(ContextCompat.getColor(this, trackingStatus.primaryColor))
        }
        // Runs after the colours change so the search layout is set up again with the current
        // views.
        AnimatedToolbarHost.ToolbarAnimations.initSearchLayout(this)
    }

    /**
     * Cannot be cancelled. OK finishes the screen, while the other button opens the date settings.
     * onResume checks again when the user returns.
     */
    private fun showBadTimeDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(R.string.bad_time_setting_title)
        builder.setMessage(R.string.bad_time_setting_msg)
        builder.setPositiveButton(R.string.ok) {
            _, _ -> finish()
        }
        builder.setNegativeButton(R.string.change_settings) {
            _, _ ->
            val callGPSSettingIntent = Intent(Settings.ACTION_DATE_SETTINGS)
            startActivity(callGPSSettingIntent)
        }
        val alertDialog = builder.create()
        alertDialog.show()
        val content: View? = alertDialog.findViewById(android.R.id.content)
        applyFontsToView(this, content as ViewGroup)
    }

    /**
     * Fills every view from the order, restores the saved checklist, then decides which inputs
     * stay enabled. It is called again after each edit, so it must leave the screen consistent on
     * repeated calls.
     */
    private fun bindOrder(c: DeliveryOrder) {
        mOrder = c
        orderId = c.id
        mOrderStateTV.text = mOrder.orderType

        // Only the exact type "PICKUP" gets pickup colours. Any other value is labelled as a
        // delivery.
        if (mOrder.orderType == "PICKUP") {
            mOrderStateTV.setTextColor(ContextCompat.getColor(this, R.color.pickup_color_txt))
            mOrderStateTV.setBackgroundColor(ContextCompat.getColor(this,
                R.color.pickup_color_bck))
            mOrderStateTV.text = getString(R.string.pickup)
        } else {
            mOrderStateTV.text = getString(R.string.delivery)
        }

        // Clears the unread marker before checkNewMessages runs. Its result arrives as a bus event
        // that the onResume subscription handles.
        hasUnreadMessages = false
        messagesItem?.setIcon(R.drawable.ic_envelope)
        checkNewMessages(this)
        dispatcherComment.text = "N/A"
        if (!c.comment.isNullOrBlank()) {
            dispatcherComment.text = c.comment
        }
        //set color of status bar and text
        mStatus = c.orderStatus ?: TrackingStatus.NO_STATUS.name
        updateStatusViews(c.orderStatus)

        //fill info
        orderPickDeliveryLabel.text = getString(
            if (c.orderType == "DELIVERY") {
                R.string.order_delivery_reference }
            else {
                R.string.order_pickup_reference }
        )

        mOrderPickDeliveryReference.text = (if (c.orderType == "DELIVERY") c.orderReferenceDelivery
        else c.orderReferencePickup)
        mOrderReferenceOrderCode.text = c.orderReference + " | " + c.orderCode
        mOrderId.text = c.name
        mTimeWindow.text = c.from.toTimeOfDay() + " - " + c.to.toTimeOfDay()
        mVolume.text = "${c.volume} m\u00B3"
        mWeight.text = "${c.weight} Kg"
        // Sums the counts of all master packages, so packages with counts 2 and 3 show "5".
        var packageCount: Int = 0
        for (il in (c.masterPackages ?: emptyList()))
            packageCount += il.count
        mColi.text = packageCount.toString()
        // With notes and packages, the first note is followed by a link built by buildReasonLink
        // on the "more" word. With notes only, just the first note is shown.
        if (c.deliveryNotes.isNotEmpty() && c.masterPackages.isNotEmpty()) {
            mDeliveryNoteValue.text =
                c.deliveryNotes[0] + " " + getString(R.string.and) + " " + getString(R.string.more)

            mDeliveryNoteValue.movementMethod = LinkMovementMethod.getInstance()
            val currentText: TextView = mDeliveryNoteValue
            val textSpanable = mDeliveryNoteValue.text
            currentText.setText(buildReasonLink(this, c,
                textSpanable.toString(),
                getString(R.string.more)), TextView.BufferType.SPANNABLE)
        } else if (c.deliveryNotes.isNotEmpty()) {
            mDeliveryNoteValue.text = c.deliveryNotes[0] + " "
        } else {
            mDeliveryNoteValue.text = "N/A"
        }
        mCustomer.text = c.clientName + " / " + c.customerName
        mContact.text = "N/A"
        // The contact gets a trailing comma because the phone number follows in its own view.
        if (c.contactPerson.length > 0)
            mContact.text = c.contactPerson + ", "
        mPhone.paintFlags = mPhone.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        mPhone.text = c.contactPhone
        // Opens the dialer with the number filled in and does not place the call.
        mPhone.setOnClickListener {
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", c.contactPhone, null))
            startActivity(callIntent)
        }
        mAddressAndNotes.text =
            c.street + ", " + c.postalCode + " - " + c.city + " " + c.country

        // Serialised once per bind and shared by the three listeners below.
        val packageList = Gson().toJson(c.masterPackages)
        mColi.setOnClickListener {
            openMasterPackages(packageList)
        }
        mColiLabel.setOnClickListener {
            openMasterPackages(packageList)
        }
        vDetailBtn.setOnClickListener {
            openMasterPackages(packageList)
        }

        mOrderStateChanged.setOnClickListener {
            showChangeDialog(mOrderStateChanged, "Order state", c.stateChangeMessage)
        }
        mTimeWindowChanged.setOnClickListener {
            showChangeDialog(mTimeWindowChanged, "Time window", c.timeWindowChangeMessage)
        }
        mVolumeChanged.setOnClickListener {
            showChangeDialog(mVolumeChanged, "Volume", c.volumeChangeMessage)
        }

        //load pictures from memory
        loadOrderPictures()

        // The cash row appears only when an amount is set, and isCashConfirmed passes without it.
        if (mOrder.cashOnDeliveryAmount != null) {
            mCashCheckRL.visibility = View.VISIBLE
            mCashValue.text = "${c.cashOnDeliveryAmount} ${c.cashOnDeliveryCurrency}"
        } else {
            mCashCheckRL.visibility = View.GONE
        }

        // The order's picture, signature and scan flags decide whether each empty box is shown as
        // mandatory.
        updateCheckBoxStyle(mDeliveryCheckbox, mOrder.picture)
        updateCheckBoxStyle(mSignatureCheckBox, mOrder.signature)
        updateCheckBoxStyle(mScanBarCodeCheckBox, mOrder.scan)

        // Restores the saved checklist for this order id, including the scanned code, which is
        // written into the order object itself.
        val checkboxList = AppPreferences.getInstance(this).getOrderCheckboxes()
        for (e in checkboxList ?: emptyList<DeliveryChecklist>()) {
            if (e.id == mOrder.id) {
                mCashCheckbox.isChecked = e.mCashCheckbox
                mDeliveryCheckbox.isChecked = e.mDeliveryCheckbox
                mSignatureCheckBox.isChecked = e.mSignature
                mScanBarCodeCheckBox.isChecked = e.mScanBarCode
                c.mScanCode = e.mScannedCode
                if (!e.mComments.isNullOrEmpty()) {
                    mCommentsText.visibility = View.VISIBLE
                    mCommentsText.setText(e.mComments)
                }
            }
        }

        if (c.mScanCode == null) {
            mScanBarCodeCheckBox.text = fromHtmlCompat("<b>" + getText(R.string.scan) + "</b>")
        } else {
            mScanBarCodeCheckBox.text = fromHtmlCompat("<b>" + getText(R.string.scan) + " </b>" + mOrder.mScanCode)
        }
        // Uses the cached stop from stopLazy.
        val isPackageComplete = stopLazy.isStopActive()

        // The checklist can be edited and the actions enabled only while both the shipment and the
        // stop are active.
        if (isPackageCompleteFor(c) && isPackageComplete) {
            vActions.isEnabled = true
        } else {
            vActions.isEnabled = false
            mCashCheckbox.isEnabled = false
            mDeliveryCheckbox.isEnabled = false
            mSignatureCheckBox.isEnabled = false
            mScanBarCodeCheckBox.isEnabled = false
        }

        // Any status other than NO_STATUS, including null, makes the order read-only.
        if (mOrder.orderStatus != TrackingStatus.NO_STATUS.name) {
            mCashCheckbox.isEnabled = false
            mDeliveryCheckbox.isEnabled = false
            mScanStatus.isEnabled = false

            mSignatureCheckBox.isEnabled = false
            mScanBarCodeCheckBox.isEnabled = false
            mScanStatusBarCodeManual.isEnabled = false
            mScanStatusBarCode.isEnabled = false
            mAddComment.isEnabled = false
            mButtonAddAttachment.isEnabled = false
            mScanStatus2.isEnabled = false
        }

        // Files on disk override the restored boxes. Pictures check the delivery box but never
        // clear it, the signature box follows the signature file, and the scan box follows the
        // stored code. On later binds these changes trigger the listeners set in onResume, which
        // save the checklist.
        if (hasPictures)
            mDeliveryCheckbox.isChecked = true
        mSignatureCheckBox.isChecked = hasSignature
        mScanBarCodeCheckBox.isChecked = !mOrder.mScanCode.isNullOrBlank()
    }

    // Lists the signature and the order pictures as thumbnails
    private fun showThumbnails(path: File) {
        val listSlider = ArrayList<AttachmentItem>()
        var index = 0
        hasSignature = false
        hasPictures = false

        for (a in filesDir.listFiles() ?: arrayOf()) {
            if (a.name == "${mOrder.id}.png" || a.name == "${mOrder.id}_saved.png") {
                val signatureItem = AttachmentItem(index, a.path, 1, AttachmentItem.SIGN)
                hasSignature = true
                listSlider.add(signatureItem)
                index++
            }
        }
        for (a in path.listFiles() ?: arrayOf()) {
            if (a.name != ".nomedia") {
                hasPictures = true
                listSlider.add(AttachmentItem(index, a.path, 1, AttachmentItem.PICT))
                index++
            }
        }
        writeLog(className, "this order has ${listSlider.size} pictures")

        val thumbnailLayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        mThumbnails.layoutManager = thumbnailLayoutManager
        val thumbnailAdapter = ThumbnailAdapter()
        thumbnailAdapter.setItems(listSlider)
        thumbnailAdapter.setPath(path.path)
        mThumbnails.adapter = thumbnailAdapter
    }

    /**
     * The dialog's field is read only after show(), since an AlertDialog sets up its layout when
     * it is first shown. The field is then filled with the current code.
     */
    fun showManualBarcodeDialog() {
        if (manualBarcodeDialog == null) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.manual_barcode))
            builder.setView(R.layout.scancode_dialog)
            builder.setPositiveButton(resources.getText(R.string.ok)) { _: DialogInterface, _: Int ->
                val editView: View? = manualBarcodeDialog?.findViewById(R.id.scanCodeEditManual)
                val scanCodeViewString = (editView as EditText).text.toString()

                // Too short: a snackbar names the minimum and nothing is stored.
                if (scanCodeViewString.length < minBarcodeLength) {
                    val snackBar = Snackbar
                        .make(activity_order_detail, getString(R.string.minimal_barcode_length) + " " + minBarcodeLength, Snackbar.LENGTH_LONG)
                    snackBar.show()
                    applyFontsToView(this, snackBar.view as ViewGroup)
                } else {
                    mScanBarCodeCheckBox.text = fromHtmlCompat("<b>" + mScanBarCodeCheckBox.text.toString() + " : </b>" + scanCodeViewString)
                    if (scanCodeViewString.isEmpty()) {
                        mScanBarCodeCheckBox.text = fromHtmlCompat("<b>" + getText(R.string.scan) + "</b>")
                    } else {
                        mScanBarCodeCheckBox.text = fromHtmlCompat("<b>" + getText(R.string.scan) + " </b>" + mOrder.mScanCode)
                    }
                    // The code is stored in the order and in the checklist. bindOrder then redraws
                    // the label from mOrder.mScanCode and checks the scan box.
                    mOrder.mScanCode = scanCodeViewString
                    saveChecklist()
                    bindOrder(mOrder)
                }
            }

            builder.setNegativeButton(resources.getText(R.string.cancel)) {
                _, _ ->
            }
            manualBarcodeDialog = builder.create()
        }
        if (!manualBarcodeDialog!!.isShowing) {
            manualBarcodeDialog?.show()
        }
        val editView: View? = manualBarcodeDialog?.findViewById(R.id.scanCodeEditManual)
        val scanCodeEditManuallyView = editView as EditText
        scanCodeEditManuallyView.setText(mOrder.mScanCode)
    }

    /**
     * The status panel serves as both the filter and the search layout, and the status FAB as both
     * FABs.
     */
    override fun getFilterLayout(): PercentRelativeLayout {
        return mAllStatusPanel
    }

    override fun getFab(): FloatingActionButton {
        return mFabStatus
    }

    override fun getFilterLabel(): TextView {
        return vStatusInfoLabel
    }

    /**
     * Passes when no cash amount is due. Otherwise the cash box must be checked.
     */
    fun isCashConfirmed(): Boolean {
        return if (mOrder.cashOnDeliveryAmount != null) {
            mCashCheckbox.isChecked
        } else {
            true
        }
    }

    /**
     * Passes when the order does not require a scan. Otherwise the scan box must be checked, and
     * its listener unchecks it while no code is stored.
     */
    fun isScanConfirmed(): Boolean {
        return if (mOrder.scan) {
            mScanBarCodeCheckBox.isChecked
        } else {
            true
        }
    }

    override fun getActionsLayout(): PercentRelativeLayout {
        return vActions
    }

    /**
     * Passes when no signature is required. Otherwise the signature box, which bindOrder ties to
     * the signature file, must be checked.
     */
    fun isSignatureConfirmed(): Boolean {
        return if (mOrder.signature) {
            mSignatureCheckBox.isChecked
        } else {
            true
        }
    }

    /**
     * Slides the box back down and completes with whatever reasonCode holds, which is null when
     * nothing was chosen.
     */
    override fun onReasonCodeDismissed() {
        val animSet = AnimatorSet()
        animSet.play(ObjectAnimator.ofFloat(mReasonCodesBox,
            "translationY",
            qscanOffset,
            0f))
        animSet.start()
        writeLog("reason code", "$reasonCode ", getLogInfo())
        completeOrder()
    }

    override fun getFilterActionsLayout(): PercentRelativeLayout {
        return vActions
    }

    override fun onReasonCodeSelected(value: String) {
        reasonCode = value
    }

    /**
     * A stored language wraps the context so resources load in that locale. An empty setting keeps
     * the device locale.
     */
    override fun attachBaseContext(base: Context) {
        val language = AppPreferences.getInstance(base).language
        super.attachBaseContext(if (language.isNotEmpty()) { LocaleHelper.wrap(base, language) } else { base })
    }

    override fun getFilterFab(): FloatingActionButton {
        return mFabStatus
    }

    /**
     * "UNTAG CHANGE" only hides the marker icon, and bindOrder does not make it visible again. The
     * dialog is kept in statusDialog for onDestroy.
     */
    fun showChangeDialog(view: ImageView, propertyName: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle("$propertyName changed")
        statusDialog = builder.create()
        statusDialog?.setButton(DialogInterface.BUTTON_POSITIVE, "OK", DialogInterface.OnClickListener { _, _ ->
        })
        statusDialog?.setButton(DialogInterface.BUTTON_NEUTRAL, "UNTAG CHANGE", DialogInterface.OnClickListener { _, _ ->
            view.visibility = View.GONE
        })
        statusDialog?.show()
        val content: View? = statusDialog?.findViewById(android.R.id.content)
        applyFontsToView(this, content as ViewGroup)
    }

    override fun getSearchLabel(): TextView {
        return vStatusInfoLabel
    }

    /**
     * Three request codes are handled, each only when the result is RESULT_OK. Other results are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SearchCodeActivity.requestCodeOther && resultCode == Activity.RESULT_OK) {
            onBarcodeScanned(data?.getStringExtra(SearchCodeActivity.scannedCodeKey))
        }
        if (requestCode == SearchCodeActivity.requestCodeScan && resultCode == Activity.RESULT_OK) {
            val searchText = data?.getStringExtra(SearchCodeActivity.scannedCodeKey)
            // Submitting the query runs onQueryTextSubmit, which refreshes the search results.
            searchView?.setQuery(searchText, true)
            searchQuery = searchText
        }

        // Decodes the picked image and writes it into the order's picture folder under the next
        // free number.
        if (requestCode == pickPictureRequest && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                val imgBitmap: Bitmap = decodeSampledBitmap(this, uri)
                val splittedId = orderId?.split("-")
                if (splittedId != null) {
                    val imgDir = defineDirFromIds(splittedId)
                    var num = 1
                    // A new folder receives a one-byte ".nomedia" file, which media scanners skip.
                    // Being one byte long, saveAndFinishOrder also skips it. Numbering then starts
                    // at 1.
                    if (!imgDir.exists()) {
                        imgDir.mkdirs()
                        val noMedia = File(imgDir, ".nomedia")
                        val noMediaOutput = FileOutputStream(noMedia)
                        try {
                            noMediaOutput.write(1)
                        } catch (exception: Exception) {
                            writeLog("nomedia", "failed")
                            exception.printStackTrace()
                        } finally {
                            noMediaOutput.close()
                            noMediaOutput.flush()
                        }
                    } else {
                        // For an existing folder numbering starts at the file count, ".nomedia"
                        // included, so ".nomedia" plus two pictures starts at 3. The loop below
                        // then moves to the next free number.
                        num = imgDir.listFiles().size
                    }

                    // The name takes the fourth dash-separated part of the order id, so order ids
                    // need at least four parts. With parts "A-B-C-D" and num 2 the file is
                    // "D-2.jpg".
                    // A number already taken, also by a sent "_saved" picture, moves on to the
                    // next free one.
                    while (File(imgDir, "${splittedId[3]}-$num.jpg").exists() || File(imgDir, "${splittedId[3]}-${num}_saved.jpg").exists()) num++
                    val outPutFile = File(imgDir, "${splittedId[3]}-$num.jpg")
                    var fOutput: FileOutputStream? = null
                    try {
                        fOutput = FileOutputStream(outPutFile)
                        imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutput)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    } finally {
                        try {
                            fOutput?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // Rebinding lists the new picture and sets hasPictures, which lets the
                    // delivery box stay checked.
                    bindOrder(mOrder)
                }
            }
        }
    }

    /**
     * fixFontScale runs on the new configuration before the base class handles it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Sets up the layout, the reason-code box size and all click handlers. The order itself is
     * bound later in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        setTitle(R.string.order_detail)

        // A 1800 px screen gives qscanOffset -600, a box 600 px high and a bottom margin of -600,
        // so the box starts displaced by exactly the distance it later slides.
        qscanOffset = (-1 * (getScreenHeight(this) / 3)).toFloat()
        val params = mReasonCodesBox.layoutParams as RelativeLayout.LayoutParams
        val offset = qscanOffset.toInt()
        params.height = offset * -1
        params.setMargins(0, 0, 0, offset)

        setSupportActionBar(mToolbarOrder)
        mToolbarOrder.setNavigationIcon(R.drawable.ic_back)
        // Both the navigation icon and a tap on the toolbar go to the stop screen rather than the
        // parent activity.
        mToolbarOrder.setNavigationOnClickListener { openStopDetail() }
        mToolbarOrder.setOnClickListener { openStopDetail() }

        //enable edittext
        mAddComment.setOnClickListener {
            mCommentsText.visibility = View.VISIBLE
            mAddComment.visibility = View.GONE
        }

        mScanStatusBarCodeManual.setOnClickListener {
            showManualBarcodeDialog()
        }

        // The signature screen opens only when the click checked the box. When the screen returns,
        // bindOrder ties the box to whether a signature file exists.
        mSignatureCheckBox.setOnClickListener {
            if (mSignatureCheckBox.isChecked) {
                val intent = Intent(this, SignActivity::class.java)
                intent.putExtra("id", mOrder.id)
                startActivity(intent)
            }
        }

        // Both scan buttons open ScanActivity. The barcode button opens the barcode scanner, and
        // both paths check the camera permission first.
        mScanStatus.setOnClickListener { requestCameraForScan(scanAfterPermission, false) }
        mScanStatus2.setOnClickListener { requestCameraForScan(scanAfterPermission, false) }
        mButtonAddAttachment.setOnClickListener { openFilePicker() }
        mScanStatusBarCode.setOnClickListener {
            requestCameraForScan(scanAfterPermission, true) }

        AnimatedToolbarHost.ToolbarAnimations.initSearchLayout(this)
        // An interrupted shipment only shows a snackbar. Otherwise the status bar opens only for
        // orders without a status whose stop is past NO_STATUS and ARRIVAL.
        mFabStatus.setOnClickListener {
            if (mShip?.shipmentStatusMasterData?.status == ShipmentStatus.WORK_INTERRUPTED.name) {
                val snackBar = Snackbar
                    .make(mOrderDetailActivity, getString(R.string.shipment_interrupted), Snackbar.LENGTH_LONG)
                snackBar.show()
                applyFontsToView(this, snackBar.view as ViewGroup)
            } else if (mOrder.orderStatus == TrackingStatus.NO_STATUS.name) {
                if (hasActiveShipmentFor(mOrder)) {
                    AnimatedToolbarHost.ToolbarAnimations.showSearch(this)
                }
            }
        }

        alignToBottomPreLollipop(mFabStatus)

        // Each option's image and text pass that option's text as the confirmation message. The
        // interrupted-option text passes the image view, which showStatusDialog matches just the
        // same.
        mAllWorkStartedAllText.setOnClickListener { showStatusDialog(mAllWorkStartedAllText, false,
            mAllWorkStartedAllText.text.toString()) }
        mWorkStartedAllImg.setOnClickListener { showStatusDialog(mWorkStartedAllImg, false,
            mAllWorkStartedAllText.text.toString()) }
        mAllWorkInteruptedAllText.setOnClickListener {
            showStatusDialog(mWorkInteruptedAllImg, false,
                mAllWorkInteruptedAllText.text.toString())
        }

        mWorkInteruptedAllImg.setOnClickListener {
            showStatusDialog(mWorkInteruptedAllImg, false,
                mAllWorkInteruptedAllText.text.toString())
        }

        mNotOkImg.setOnClickListener {
            showStatusDialog(mNotOkImg, false,
                mNotOkText.text.toString())
        }
        mNotOkText.setOnClickListener {
            showStatusDialog(mNotOkText, false,
                mNotOkText.text.toString())
        }

        applyFontsToActivity(this, mToolbarOrder)
    }

    /**
     * Stores the menu items, styles the search view and restores a query kept across the scanner
     * trip.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_and_message, menu)
        cameraItem = menu.findItem(R.id.mCameraImg)
        messagesItem = menu.findItem(R.id.mMessagesIcon)
        if (hasUnreadMessages) {
            menu.findItem(R.id.mMessagesIcon).setIcon(R.drawable.ic_envelope_notif)
        }

        val searchMenuItem = menu.findItem(R.id.action_search)
        searchView = searchMenuItem.actionView as SearchView
        applyFontsToView(this, searchView as ViewGroup)

        val searchPlate: View? = searchView?.findViewById(R.id.search_plate)
        searchPlate?.setBackgroundResource(R.drawable.search_line)

        searchView?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchView?.queryHint = getText(R.string.search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        // Every keystroke is handled as a submit, so results update as the user types.
        val queryListener = object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(cs: String): Boolean {
                TextUtils.isEmpty(cs)
                onQueryTextSubmit(cs)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                SearchUi.SearchHelper.updateSearchResults(this@OrderDetailActivity, query, this@OrderDetailActivity, mSearchRecycler, searchView)
                return false
            }
        }
        searchView?.setOnQueryTextListener(queryListener)

        searchView?.setOnSearchClickListener {
            setExpanded(true)
        }

        searchView?.setOnCloseListener {
            setExpanded(false)
            searchQuery = null
            false
        }

        // Reopens the search with the kept query. Submit is false, because the listener refreshes
        // the results on the text change anyway.
        if (searchQuery != null) {
            cameraItem?.isVisible = true
            messagesItem?.isVisible = true
            searchView?.callOnClick()
            searchView?.requestFocusFromTouch()
            searchView?.setQuery(searchQuery, false)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Open dialogs are dismissed so they do not outlive the destroyed window.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (statusDialog != null) {
            if (statusDialog!!.isShowing) {
                statusDialog?.dismiss()
            }
        }
        if (manualBarcodeDialog != null) {
            if (manualBarcodeDialog!!.isShowing) {
                manualBarcodeDialog?.dismiss()
            }
        }
    }

    /**
     * Home uses up-navigation, while the toolbar's own navigation listener goes to the stop
     * screen. The camera item asks for permission first when needed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> NavUtils.navigateUpFromSameTask(this)
            R.id.mCameraImg -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                    launchSearchScanner()
                } else {
                    leavingForSettings = true
                    requestCameraPermission()
                }
            }
            R.id.mMessagesIcon -> {
                val intent = Intent(this, MessagesActivity::class.java)
                intent.putExtra("id", orderId)
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The alarm subscription ends here, and onResume starts a new one. The search collapses and
     * forgets its query unless the screen is only handing over to the scanner or a permission
     * prompt.
     */
    override fun onPause() {
        alarmReceiverSubscription?.unsubscribe()
        if (!leavingForSettings) {
            setExpanded(false)
            searchQuery = null
        }
        super.onPause()
    }

    /**
     * The request code decides the branch. A refusal shows a snackbar whose action asks again
     * under the same code.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == scanAfterPermission) {
            // All entries must be granted. useBarcodeScanner, saved when the request was made,
            // picks the screen to open.
            if (grantResults.isNotEmpty()
                && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                writeLog("perms: ",
                    "result size ${grantResults.size} first ${grantResults[0]} second ${grantResults.getOrNull(1)}",
                    getLogInfo())
                if (useBarcodeScanner) {
                    launchScannerAfterPermission()
                } else {
                    openScanActivity(orderId)
                }
            } else {
                val snackBar = Snackbar
                    .make(activity_order_detail,
                        getText(R.string.we_need_both),
                        Snackbar.LENGTH_LONG)
                snackBar.setAction(getString(R.string.grant_permission)) { requestCameraPermissionCode(scanAfterPermission) }
                snackBar.show()
                applyFontsToView(this, snackBar.view as ViewGroup)
            }
        } else if (requestCode == requestCameraCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchSearchScanner()
            } else {
                val snackBar = Snackbar
                    .make(mScroll, getString(R.string.we_need_camera_barcode), Snackbar.LENGTH_LONG)
                snackBar.setAction(getString(R.string.grant_camera)) { requestCameraPermission() }
                snackBar.show()
                applyFontsToView(this, snackBar.view as ViewGroup)
            }
        } else if (requestCode == permissionsRequest) {
            if (grantResults.isNotEmpty()
                && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                writeLog("perms: ",
                    "result size ${grantResults.size} first ${grantResults[0]} second ${grantResults.getOrNull(1)}",
                    getLogInfo())
                // Once permissions are granted, the order is bound from the JSON extra, and the
                // screen finishes when there is none.
                val order = Gson().fromJson(intent.getStringExtra("order"), DeliveryOrder::class.java)

                if (order != null)
                    bindOrder(order)
                else
                    finish()
            } else {
                val snackBar = Snackbar
                    .make(activity_order_detail,
                        getString(R.string.we_need_both),
                        Snackbar.LENGTH_LONG)
                snackBar.setAction(getString(R.string.grant_permission)) { requestCameraPermissionCode(permissionsRequest) }
                snackBar.show()
                applyFontsToView(this, snackBar.view as ViewGroup)
            }
        } else if (requestCode == locationRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val shipments = AppPreferences.getInstance(this).shipments
                if (shipments != null) {
                    scheduleDepartureAlarm(this, shipments)
                }
            } else {
                val snackBar = Snackbar
                    .make(activity_order_detail,
                        R.string.we_need_location_time,
                        Snackbar.LENGTH_LONG)
                snackBar.setAction(getString(R.string.grant_location)) {
                    ActivityCompat.requestPermissions(this, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode)
                }
                snackBar.show()
                applyFontsToView(this, snackBar.view as ViewGroup)
            }
        }
    }

    /**
     * Runs on every return to the screen: time check, lock check, delayed-stop notice, bus
     * subscription, then the order lookup and binding.
     */
    override fun onResume() {
        super.onResume()
        if (!isAutoTimeEnabled(this)) {
            showBadTimeDialog()
        }

        if (AppPreferences.getInstance(this).isLocked) {
            val intent = Intent(this, LockActivity::class.java)
            intent.putExtra("callIntent", getIntent())
            startActivity(intent)
            // finish() does not end this method, so the remaining steps still run for this call.
            finish()
        }

        if (AppPreferences.getInstance(applicationContext).isDelayDialog()) {
            notifyDelayedStop(this)
        }

        // Alarm actions show the delayed-stop notice, and the new-messages key marks the envelope
        // icon as unread.
        alarmReceiverSubscription = bus.bufferedEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe({ event ->
                if (event == AlarmDSReceiver.getAction()) {
                    notifyDelayedStop(this)
                }
                if (event == NewMessagesCheckTask.newMessagesKey) {
                    markUnreadMessages(true)
                    messagesItem?.setIcon(R.drawable.ic_envelope_notif)
                }
            }, {
            })

        // The order is looked up by id in the stored shipments: TrackingItem.ID is tried first, then
        // "orderId". The last match wins, and its shipment becomes mShip. Without an id the order
        // comes from the "order" JSON extra, and mShip is not set on this path.
        val orderIdExtra = intent.getStringExtra(TrackingItem.ID)
            ?: intent.getStringExtra("orderId")
        var foundOrder: DeliveryOrder? = null
        if (orderIdExtra != null) {
            //find the order in the shipment list
            for (storedShipment in AppPreferences.getInstance(this).shipments ?: emptyList<Shipment>()) {
                for (storedStop in storedShipment.stops ?: emptyList<RouteStop>())
                    for (storedOrder in storedStop.orders ?: emptyList<DeliveryOrder>())
                        if (storedOrder.id == orderIdExtra) {
                            mShip = storedShipment
                            foundOrder = storedOrder
                        }
            }
        } else {
            foundOrder = Gson().fromJson(intent.getStringExtra("order"), DeliveryOrder::class.java)
        }
        if (foundOrder != null) {
            bindOrder(foundOrder)
            // Every edit to the comment saves the checklist.
            mCommentsText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    saveChecklist()
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
            // Checking the cash box colours the box and the amount green, and unchecking colours
            // them red.
            mCashCheckbox.setOnCheckedChangeListener { _, _ ->
                val color = if (mCashCheckbox.isChecked) R.color.checkbox_green_bck else R.color.checkbox_red_bck
                mCashCheckbox.setBackgroundColor(ContextCompat.getColor(this, color))
                mCashValue.setBackgroundColor(ContextCompat.getColor(this, color))
                saveChecklist()
            }

            mSignatureCheckBox.setOnCheckedChangeListener { _, _ ->
                updateCheckBoxStyle(mSignatureCheckBox, mOrder.signature)
                saveChecklist()
            }

            // The delivery box cannot stay checked while the order has no picture.
            mDeliveryCheckbox.setOnCheckedChangeListener { _, _ ->
                if (!hasPictures) {
                    mDeliveryCheckbox.isChecked = false
                }
                updateCheckBoxStyle(mDeliveryCheckbox, mOrder.picture)
                saveChecklist()
            }
            // The scan box cannot stay checked while no scan code is stored.
            mScanBarCodeCheckBox.setOnCheckedChangeListener { _, _ ->
                if (mOrder.mScanCode.isNullOrBlank()) mScanBarCodeCheckBox.isChecked = false
                updateCheckBoxStyle(mScanBarCodeCheckBox, mOrder.scan)
                saveChecklist()
            }

            // The code kept from onActivityResult is applied only after bindOrder, so the restored
            // checklist does not overwrite it. An empty result clears the stored code and unchecks
            // the box.
            if (hasScanResult) {
                hasScanResult = false
                if (!scanResult.isNullOrEmpty())
                    mScanBarCodeCheckBox.text = fromHtmlCompat("<b>" + getText(R.string.scan) + " </b>" + scanResult)
                else
                    mScanBarCodeCheckBox.text = fromHtmlCompat("<b>" + getText(R.string.scan) + "</b>")

                mOrder.mScanCode = scanResult
                mScanBarCodeCheckBox.isChecked = !scanResult.isNullOrBlank()
                saveChecklist()
            }
        } else {
            finish()
        }
    }

    /**
     * Cleared before super.onStart, once the trip to the scanner or permission prompt has ended.
     */
    override fun onStart() {
        leavingForSettings = false
        super.onStart()
    }

    /**
     * A checked box is green. An unchecked mandatory box is red. An unchecked optional box gets
     * the no-mandatory background and checkbox tint.
     */
    fun updateCheckBoxStyle(mCheckBox: AppCompatCheckBox, mandatory: Boolean) {
        mCheckBox.visibility = View.VISIBLE
        if (mCheckBox.isChecked) {
            mCheckBox.setBackgroundColor(ContextCompat.getColor(this, R.color.checkbox_green_bck))
        } else if (mandatory) {
            mCheckBox.setBackgroundColor(ContextCompat.getColor(this, R.color.checkbox_red_bck))
        } else {
            mCheckBox.setBackgroundColor(ContextCompat.getColor(this, R.color.no_mandatory_bck))
            CompoundButtonCompat.setButtonTintList(mCheckBox, resources.getColorStateList(R.drawable.checkbox_color_no_mandatory))
        }
    }

    /**
     * The empty listener takes taps on the panel, so they do not reach the views beneath it.
     */
    override fun getSearchLayout(): PercentRelativeLayout {
        mAllStatusPanel.setOnClickListener { }
        return mAllStatusPanel
    }

    /**
     * Only stores the flag. onCreateOptionsMenu reads it to pick the envelope icon when the menu
     * is built.
     */
    fun markUnreadMessages(unread: Boolean) {
        hasUnreadMessages = unread
    }

    /**
     * Plain accessors over the fields declared above, used by the toolbar animation and search
     * helpers. The notify methods and setFilterHeight do nothing.
     */
    override fun setFilterHeight(h: Float) {}
    override fun getSearchHandler() = searchHandler
    override fun getActionsHandler() = actionsHandler
    override fun getSearchOffset() = searchOffset
    override fun setSearchBottomOffset(y: Float) { searchOffset = y }
    override fun getActionsOffset() = searchOffset
    override fun getFabHeight() = fabHeight
    override fun setSearchHeight(h: Float) { fabHeight = h }
    override fun getFilterOffset() = filterOffset
    override fun setFilterBottomMargin(y: Float) { filterOffset = y }
    override fun getBottomMargin() = searchBottomMargin
    override fun setSearchTranslation(y: Int) { searchBottomMargin = y }
    override fun getFilterMargin() = filterBottomMargin
    override fun setFilterTranslation(y: Int) { filterBottomMargin = y }
    override fun isBarShown() = searchShown
    override fun setSearchVisible(b: Boolean) { searchShown = b }
    override fun isFilterVisible() = actionsVisible
    override fun setFilterVisible(b: Boolean) { actionsVisible = b }
    override fun setActionsVisible(visible: Boolean) { actionsVisible = visible }
    override fun notifySearchShown() {}
    override fun notifyFilterShown() {}
    /**
     * Hiding the bar, converting dp and expanding the search are passed on to the shared helpers
     * with this activity as host.
     */
    override fun hideBar() = AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)
    override fun toDp(px: Int) = AnimatedToolbarHost.ToolbarAnimations.convertToDp(this, px)
    override fun setExpanded(expanded: Boolean) = SearchUi.SearchHelper.setExpanded(this, expanded)
    override fun showResults(results: ArrayList<TrackingItem>) = SearchUi.SearchHelper.addLineItem(this, results)
}
