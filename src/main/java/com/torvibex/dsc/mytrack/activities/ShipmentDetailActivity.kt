package com.torvibex.dsc.mytrack.activities

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NavUtils
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.adapters.SearchUi
import com.torvibex.dsc.mytrack.adapters.TabsPagerAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.events.RxEventBus
import com.torvibex.dsc.mytrack.extendedViews.FontFitTextView
import com.torvibex.dsc.mytrack.font.*
import com.torvibex.dsc.mytrack.jobs.MessageRecord
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.ShipmentStatus
import com.torvibex.dsc.mytrack.model.ShipmentStatusInfo
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.model.TrackingItem
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytrack.services.HeartbeatService
import com.torvibex.dsc.mytrack.services.LocServiceForeground
import com.torvibex.dsc.mytruck.R
import com.google.gson.Gson
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import java.util.Calendar
import java.util.UUID

/**
 * Implements AnimatedToolbarHost by keeping the panel's offsets, margins and visibility flags in
 * plain fields, and SearchUi by exposing the search view and handlers. The lateinit shipment is
 * first assigned in loadShipmentFromIntent, which onResume calls; reading it before that throws
 * UninitializedPropertyAccessException.
 */
class ShipmentDetailActivity : AppCompatActivity(), AnimatedToolbarHost, SearchUi {
    /**
     * Event bus subscription made in each onResume and cancelled in onPause, so at most one is
     * live while the activity is in the foreground.
     */
    private var subscription: Subscription? = null
    /**
     * Set by a new-messages event to swap in the notification envelope, both on the stored menu
     * item and when the menu is next built; updateShipmentViews clears it.
     */
    var hasUnread = false
    /**
     * The stored copy chosen by id in loadShipmentFromIntent; status changes mutate it in place,
     * and saveShipmentsAndRefresh writes it back into the stored list.
     */
    lateinit var shipment: Shipment
    /**
     * The status most recently applied by this screen; saveStatusAndStartService copies its name
     * into the shipment and into the queued job.
     */
    lateinit var status: ShipmentStatus
    /**
     * Status the start/finish button applies next, set by updateStatusViews: CONFIRMED_BY_DRIVER
     * gives WORK_STARTED, WORK_STARTED and WORK_RESUMED give ON_THE_WAY, ON_THE_WAY gives
     * WORK_FINISHED, and WORK_INTERRUPTED gives WORK_RESUMED. Other statuses leave it as it was.
     */
    lateinit var clickStatus: ShipmentStatus
    /**
     * Status the interrupt button applies; only the WORK_STARTED and ON_THE_WAY branches of
     * updateStatusViews assign it, both to WORK_INTERRUPTED.
     */
    lateinit var interruptStatus: ShipmentStatus
    /**
     * Animation state for the status panel, read and written in this class only through the
     * AnimatedToolbarHost overrides below, which the ToolbarAnimations helper calls.
     */
    private var searchOffset = 0f
    private var fabHeight = 0f
    private var filterOffset = 0f
    /**
     * Public, and also the value behind isBarShown and setSearchVisible.
     */
    var searchShown = false
    private var filterVisible = false
    private var searchBottomMargin = 0
    private var filterBottomMargin = 0
    /**
     * Captured in onCreateOptionsMenu and null until the menu is built, which is why messagesItem
     * and searchView are reached through safe calls.
     */
    override var cameraItem: MenuItem? = null
    override var messagesItem: MenuItem? = null
    override var searchView: SearchView? = null
    /**
     * Set while the camera permission prompt or the scanner is in front, so onPause keeps the
     * search bar expanded; cleared in onStart and onActivityResult.
     */
    private var awaitingCameraResult = false
    private val tag = ShipmentDetailActivity::class.java.canonicalName
    /**
     * Recomputed in updateShipmentViews and shown as the numerator of the status badge in the
     * in-progress statuses.
     */
    private var completedStopsCount = 1
    private val gson = Gson()
    private val eventBus = ObjectEventBus.instance
    /**
     * Both receive a new list on every updateShipmentViews call; a PublishSubject delivers only to
     * observers subscribed at the moment of emission.
     */
    private val stopsSubject: PublishSubject<ArrayList<RouteStop>> = PublishSubject.create()
    private val ordersSubject: PublishSubject<ArrayList<DeliveryOrder>> = PublishSubject.create()
    /**
     * Request code for the camera permission, matched in onRequestPermissionsResult to tell it
     * apart from the location request.
     */
    private val cameraRequestCode = 9676
    /**
     * Created together with the activity on the main thread, so both post to the main looper;
     * handed to the toolbar animations through the getters below.
     */
    private val searchHandler = Handler()
    private val actionsHandler = Handler()
    override fun getActivity(): Activity = this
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
    override fun isFilterVisible() = filterVisible
    override fun setFilterVisible(b: Boolean) { filterVisible = b }
    override fun setActionsVisible(visible: Boolean) { filterVisible = visible }
    override fun notifySearchShown() {}
    override fun notifyFilterShown() {}
    /**
     * Both delegate to the shared ToolbarAnimations helper with this activity as host.
     */
    override fun hideBar() = AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)
    override fun toDp(px: Int) = AnimatedToolbarHost.ToolbarAnimations.convertToDp(this, px)

    /**
     * The empty click listener makes the panel clickable, so taps on it are consumed by the panel
     * rather than reaching views behind it.
     */
    override fun getFilterLayout(): PercentRelativeLayout {
        val filterLayout = findViewById<PercentRelativeLayout>(R.id.mAllStatusPanel)
        filterLayout.setOnClickListener { }
        return filterLayout
    }

    /**
     * Returns the same panel as getFilterLayout; the empty listener is set again on each call,
     * replacing the previous one.
     */
    override fun getSearchLayout(): PercentRelativeLayout {
        val statusPanel = findViewById<PercentRelativeLayout>(R.id.mAllStatusPanel)
        statusPanel.setOnClickListener { }
        return statusPanel
    }

    /**
     * The filter and search getters resolve to the same status FAB, label and actions panel, so
     * the toolbar animations drive a single set of views.
     */
    override fun getFilterFab(): FloatingActionButton {
        return findViewById<FloatingActionButton>(R.id.mFabStatus)
    }

    override fun getFab(): FloatingActionButton {
        return findViewById<FloatingActionButton>(R.id.mFabStatus)
    }

    override fun getSearchLabel(): TextView {
        return findViewById<AppCompatTextView>(R.id.vStatusInfoLabel)
    }

    override fun getFilterLabel(): TextView {
        return findViewById<AppCompatTextView>(R.id.vStatusInfoLabel)
    }

    override fun getFilterActionsLayout(): PercentRelativeLayout {
        return findViewById<PercentRelativeLayout>(R.id.vActions)
    }

    override fun getActionsLayout(): PercentRelativeLayout {
        return findViewById<PercentRelativeLayout>(R.id.vActions)
    }

    override fun setFilterHeight(expandedHeightDp: Float) {
    }

    /**
     * Runs before onCreate, so the wrapped locale applies to every resource lookup in this
     * activity. A non-empty language preference wraps the base context through LocaleHelper;
     * otherwise the base context is passed on unchanged.
     */
    override fun attachBaseContext(base: Context) {
        val languageCode = AppPreferences.getInstance(base).language
        if (languageCode.length > 0) {
            super.attachBaseContext(LocaleHelper.wrap(base, languageCode))
        } else {
            super.attachBaseContext(base)
        }
    }

    /**
     * True only for a non-null shipment whose every stop is in DEPARTURE or
     * DEPARTURE_FROM_DESTINATION; a null or empty stop list gives true because the AND starts from
     * true. Example: three stops with the second in any other status give true, then false, and
     * false stays.
     */
    private fun allStopsDeparted(shipment: Shipment?): Boolean {
        var result = false
        if (shipment != null) {
            result = true
            for (stop in shipment.stops ?: emptyList()) {
                result = result && (stop.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE.name
                        || stop.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name)
            }
        }
        return result
    }

    /**
     * Starts from the app's own label for the status, then scans the server master data for an
     * entry of the same status name that has a translation under the current language code; the
     * last such entry wins, and a null list keeps the app label.
     */
    private fun getStatusLabel(status: ShipmentStatus, statusInfoList: ArrayList<ShipmentStatusInfo>?): String {
        var result = status.getAppCounterpart(this)
        val selectedLanguage = getLanguageCode(this)
        for (statusMaster in statusInfoList ?: emptyList()) {
            if (statusMaster.status == status.name && statusMaster.statusNameByLanguage.has(selectedLanguage)) {
                result = statusMaster.statusNameByLanguage.get(selectedLanguage).asString
            }
        }
        return result
    }

    /**
     * Runs in two passes: with alert false it only shows a confirmation dialog naming statusName,
     * and the dialog's OK calls back with alert true to apply the change. The clicked view picks
     * the change: the start/finish image or text applies clickStatus, the interrupt image or text
     * applies interruptStatus, and any other view changes nothing.
     */
    private fun onStatusChangeClicked(view: View, alert: Boolean, statusName: String?) {
        if (alert) {

            // Collapses the status panel, then reloads the shipment from storage so the change
            // lands on the current stored copy, including any refresh that arrived while the
            // dialog was open.
            AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)

            loadShipmentFromIntent()

            if (view == findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg)
                    || view == findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText)) {
                // Finishing is allowed only once allStopsDeparted holds; otherwise a snackbar is
                // shown and the shipment is neither changed nor saved.
                if (clickStatus == ShipmentStatus.WORK_FINISHED) {
                    status = clickStatus
                    if (allStopsDeparted(shipment)) {
                        status = clickStatus
                        shipment.shipmentStatusMasterData.status = status.name
                        // Views are redrawn, the job is queued and the list is saved in that
                        // order; saveShipmentsAndRefresh redraws once more after saving.
                        updateShipmentViews(shipment)
                        saveStatusAndStartService()
                        saveShipmentsAndRefresh()
                    } else {
                        val snackbar = Snackbar.make(findViewById<PercentRelativeLayout>(R.id.vContent), getString(R.string.cant_finish_shipment), Snackbar.LENGTH_LONG)
                        snackbar.show()
                        applyFontsToView(this, snackbar.view as ViewGroup)
                    }
                } else {
                    // Starting work from CONFIRMED_BY_DRIVER also calls updateShipmentHeartbeat;
                    // the check reads the stored status before the next lines overwrite it.
                    if (clickStatus == ShipmentStatus.WORK_STARTED &&
                            shipment.shipmentStatusMasterData.status == ShipmentStatus.CONFIRMED_BY_DRIVER.name) {
                        updateShipmentHeartbeat(shipment, this)
                    }
                    status = clickStatus
                    shipment.shipmentStatusMasterData.status = status.name
                    updateShipmentViews(shipment)
                    saveStatusAndStartService()
                    saveShipmentsAndRefresh()
                }
                // status equals clickStatus at this point, so the main screen opens only when the
                // button applied WORK_STARTED.
                if (status == ShipmentStatus.WORK_STARTED) {
                    this.startActivity(Intent(this, MainActivity::class.java))
                }
            } else if (view == findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg)
                    || view == findViewById<TextView>(R.id.mAllWorkInteruptedAllText)) {
                // The interrupt path has no precondition and applies interruptStatus directly.
                status = interruptStatus
                shipment.shipmentStatusMasterData.status = status.name
                updateShipmentViews(shipment)
                saveStatusAndStartService()
                saveShipmentsAndRefresh()
            }
        } else {
            // First pass: the message is the action label followed by the button's current text,
            // and Cancel uses the no-op listener, so the dialog simply closes.
            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.getText(R.string.are_you_sure_change_status_action))
            builder.setMessage(this.getString(R.string.action) + " " + statusName)
            builder.setPositiveButton(this.getText(R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    onStatusChangeClicked(view, true, null)
                }
            })
            builder.setNegativeButton(this.getText(R.string.cancel), EmptyDialogClickListener)
            val dialog = builder.create()
            dialog.show()
            // Fonts are applied after show(), once the dialog's content view is in place.
            val messageView = dialog.findViewById<View>(android.R.id.content)
            applyFontsToView(this, messageView as ViewGroup)
        }
    }

    /**
     * Shared no-op listener for Cancel buttons.
     */
    private object EmptyDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * Opens MainActivity and asks for the all-shipments tab when toShipmentIsActive reports the
     * current shipment's status as not active.
     */
    private fun openAllShipmentsTab() {
        var intent: Intent = Intent(this, MainActivity::class.java)
        if (!shipment.shipmentStatusMasterData?.status.toShipmentIsActive()) {
            intent.putExtra("all_shipments_tab", true)
        }
        startActivity(intent)
    }

    /**
     * Uses cameraRequestCode so the answer is routed to the camera branch of
     * onRequestPermissionsResult.
     */
    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(this, listOf(Manifest.permission.CAMERA).toTypedArray(), cameraRequestCode)
    }


    /**
     * Redraws the header from currentShipment, publishes its stops and orders, and stores it as
     * the current shipment in AppPreferences. currentShipment.stops must be non-null, since it is
     * dereferenced with !!.
     */
    private fun updateShipmentViews(currentShipment: Shipment) {
        // The action panel shows for active shipments and for CONFIRMED_BY_DRIVER, whose branch in
        // updateStatusViews offers the start button; the confirm/reject panel shows only for
        // SENT_TO_DRIVER.
        if (currentShipment.shipmentStatusMasterData.status.toShipmentIsActive() ||
                currentShipment.shipmentStatusMasterData.status == ShipmentStatus.CONFIRMED_BY_DRIVER.name) {
            findViewById<PercentRelativeLayout>(R.id.vActions).visibility = View.VISIBLE
        } else {
            findViewById<PercentRelativeLayout>(R.id.vActions).visibility = View.GONE
        }

        if (currentShipment.shipmentStatusMasterData.status == ShipmentStatus.SENT_TO_DRIVER.name) {
            // Safe call because saveStatusAndStartService detaches vConfirmShip from the layout,
            // after which findViewById returns null for it.
            findViewById<LinearLayout>(R.id.vConfirmShip)?.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.vConfirmShip)?.visibility = View.GONE
        }
        // Counts from 1 and adds one per departed stop; when no undeparted stop remains it becomes
        // the stop count. Example with 3 stops: one departed gives 2 and the badge reads 2/3; all
        // three departed gives 4 in the loop, then 3, reading 3/3.
        completedStopsCount = 1
        var activeStops = ArrayList<RouteStop>()
        for (stop in currentShipment.stops ?: emptyList()) {
            if (stop.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE.name ||
                    stop.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name) {
                completedStopsCount++
            } else {
                activeStops.add(stop)
            }
        }
        if (activeStops.size > 0) {
        } else {
            completedStopsCount = currentShipment.stops!!.size
        }

        // vDate first gets the shipment date and is overwritten below by the first stop's planned
        // arrival whenever there is at least one stop; mShipDateTo gets the last stop's planned
        // arrival.
        findViewById<FontFitTextView>(R.id.vId).text = currentShipment.name
        findViewById<TextView>(R.id.vDate).text = currentShipment.date.toDate(false)
        // Shows truck and trailer plates separated by a slash, or N/A when the shipment has no
        // vehicle.
        if (currentShipment.vehicle != null) {
            findViewById<FontFitTextView>(R.id.vVehicle).text = currentShipment.vehicle!!.truckLicencePlate + " / " + currentShipment.vehicle!!.trailerLicencePlate
        } else {
            findViewById<FontFitTextView>(R.id.vVehicle).text = "N/A"
        }
        if (currentShipment.stops != null && currentShipment.stops!!.size > 0) {
            findViewById<TextView>(R.id.vDate).text = currentShipment.stops!![0].plannedArrival.toDate(false)
            findViewById<TextView>(R.id.mShipDateTo).text = currentShipment.stops!![currentShipment.stops!!.size - 1].plannedArrival.toDate(false)
        }
        // Caps the stops word at 9 characters: slice(0..8) keeps indices 0 through 8, so a
        // 12-letter translation keeps its first 9 letters. The line is the distance, then Km, then
        // the stop count and word in brackets.
        val stopsString = if (getString(R.string.stops).length > 8) getString(R.string.stops).slice(0..8) else getString(R.string.stops)
        findViewById<TextView>(R.id.mDistanceAndStopsCount).text = currentShipment.distance.toString() + " Km (" + currentShipment.stops!!.size + " " + stopsString + ")"
        // Runs after completedStopsCount is recomputed, since the in-progress branches display it.
        updateStatusViews(currentShipment.shipmentStatusMasterData.status)
        // Publishes the stops, saves this shipment as the current one in AppPreferences, then
        // publishes every order of every stop as one flat list in stop order.
        stopsSubject.onNext(currentShipment.stops)
        AppPreferences.getInstance(this).setShipment(currentShipment)
        var allOrders = ArrayList<DeliveryOrder>()
        for (stop in currentShipment.stops!!) {
            allOrders.addAll(stop.orders)
        }
        ordersSubject.onNext(allOrders)
        // Each redraw clears the unread flag and resets the envelope icon, then hides the soft
        // keyboard through the window's token.
        hasUnread = false
        messagesItem?.setIcon(R.drawable.ic_envelope)
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * Copies the stored list, replacing the entry whose id matches this.shipment with the
     * in-memory object. If no stored entry matches, the shipment is not added; a null stored list
     * saves an empty list. The views are redrawn after saving.
     */
    private fun saveShipmentsAndRefresh() {
        var list: ArrayList<Shipment> = ArrayList<Shipment>()
        for (shipment in AppPreferences.getInstance(this).shipments ?: emptyList()) {
            if (shipment.id == this.shipment.id) {
                list.add(this.shipment)
            } else {
                list.add(shipment)
            }

        }
        AppPreferences.getInstance(this).saveShipments(list, this)
        updateShipmentViews(shipment)
    }

    /**
     * A null name, or a status without a branch here, leaves these views as they were.
     * initSearchLayout still runs.
     */
    private fun updateStatusViews(statusName: String?) {
        // Master data is read once per call and used for every label lookup in the chosen branch.
        var statusInfoList = AppPreferences.getInstance(this).getShipmentStatusMasterData()
        // Each branch tints the shadow, info label, FAB and status badge with that status's
        // colours; the in-progress branches also tint and label the action buttons with the
        // statuses they will apply.
        when (statusName) {
            // SENT_TO_DRIVER leaves the action buttons alone; for this status updateShipmentViews
            // shows the confirm/reject panel instead.
            ShipmentStatus.SENT_TO_DRIVER.name -> {
                val status = ShipmentStatus.SENT_TO_DRIVER
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(status, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, status.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).text = status.getAppCounterpart(this)
            }
            ShipmentStatus.CONFIRMED_BY_DRIVER.name -> {
                val status = ShipmentStatus.CONFIRMED_BY_DRIVER
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(status, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, status.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).text = status.getAppCounterpart(this)
                // Only the start button is offered; interrupt is hidden and clickStatus becomes
                // WORK_STARTED.
                findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg).visibility = View.GONE
                findViewById<TextView>(R.id.mAllWorkInteruptedAllText).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).visibility = View.VISIBLE
                var statusWorkStarted = ShipmentStatus.WORK_STARTED
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).text = getStatusLabel(statusWorkStarted, statusInfoList)
                clickStatus = statusWorkStarted
            }

            ShipmentStatus.ON_THE_WAY.name -> {
                val status = ShipmentStatus.ON_THE_WAY
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(status, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, status.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                // The badge shows completed/total on one line and the status label on the next,
                // for example 2/3 above the label.
                findViewById<AppCompatTextView>(R.id.vStatus).text = completedStopsCount.toString() + "/" + shipment.stops!!.size + "\n" + status.getAppCounterpart(this)
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).visibility = View.VISIBLE
                val statusWorkFinished = ShipmentStatus.WORK_FINISHED
                // The start/finish button is tinted and labelled with WORK_FINISHED, the interrupt
                // button with WORK_INTERRUPTED.
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).supportBackgroundTintList = ContextCompat.getColorStateList(this, statusWorkFinished.primaryColor)
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).text = getStatusLabel(statusWorkFinished, statusInfoList)
                findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg).visibility = View.VISIBLE
                val statusInterrupt = ShipmentStatus.WORK_INTERRUPTED
                findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg).supportBackgroundTintList = ContextCompat.getColorStateList(this, statusInterrupt.primaryColor)
                findViewById<TextView>(R.id.mAllWorkInteruptedAllText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mAllWorkInteruptedAllText).text = getStatusLabel(statusInterrupt, statusInfoList)
                clickStatus = statusWorkFinished
                interruptStatus = statusInterrupt
            }

            ShipmentStatus.WORK_RESUMED.name -> {
                val status = ShipmentStatus.WORK_RESUMED
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(status, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, status.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).text = completedStopsCount.toString() + "/" + shipment.stops!!.size + "\n" + status.getAppCounterpart(this)
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).visibility = View.VISIBLE
                // The next step offered is ON_THE_WAY, with the interrupt button hidden.
                var statusWorkFinished = ShipmentStatus.ON_THE_WAY
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).supportBackgroundTintList = ContextCompat.getColorStateList(this, statusWorkFinished.primaryColor)
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).text = getStatusLabel(statusWorkFinished, statusInfoList)
                findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg).visibility = View.GONE
                findViewById<TextView>(R.id.mAllWorkInteruptedAllText).visibility = View.GONE
                clickStatus = statusWorkFinished
            }

            ShipmentStatus.WORK_STARTED.name -> {
                val status = ShipmentStatus.WORK_STARTED
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(status, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, status.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).text = completedStopsCount.toString() + "/" + shipment.stops!!.size + "\n" + status.getAppCounterpart(this)
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).visibility = View.VISIBLE
                // From WORK_STARTED the driver can go ON_THE_WAY or interrupt.
                var statusWorkFinished = ShipmentStatus.ON_THE_WAY
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).supportBackgroundTintList = ContextCompat.getColorStateList(this, statusWorkFinished.primaryColor)
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).text = getStatusLabel(statusWorkFinished, statusInfoList)
                findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg).visibility = View.VISIBLE
                var statusWorkInterrupted = ShipmentStatus.WORK_INTERRUPTED
                findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg).supportBackgroundTintList = ContextCompat.getColorStateList(this, statusWorkInterrupted.primaryColor)
                findViewById<TextView>(R.id.mAllWorkInteruptedAllText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mAllWorkInteruptedAllText).text = getStatusLabel(statusWorkInterrupted, statusInfoList)
                clickStatus = statusWorkFinished
                interruptStatus = statusWorkInterrupted
            }

            ShipmentStatus.REJECTED_BY_DRIVER.name -> {
                val status = ShipmentStatus.REJECTED_BY_DRIVER
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                // A rejected shipment's info label takes the SENT_TO_DRIVER label and text colour,
                // while the FAB and badge use the rejected status's colours.
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(ShipmentStatus.SENT_TO_DRIVER, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, ShipmentStatus.SENT_TO_DRIVER.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).text = status.getAppCounterpart(this)
            }

            ShipmentStatus.WORK_INTERRUPTED.name -> {
                val status = ShipmentStatus.WORK_INTERRUPTED
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(status, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, status.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).text = completedStopsCount.toString() + "/" + shipment.stops!!.size + "\n" + status.getAppCounterpart(this)
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).visibility = View.VISIBLE
                // Only resuming is offered; clickStatus becomes WORK_RESUMED and interruptStatus
                // keeps its earlier value.
                var statusWorkFinished = ShipmentStatus.WORK_RESUMED
                findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).supportBackgroundTintList = ContextCompat.getColorStateList(this, statusWorkFinished.primaryColor)
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).text = getStatusLabel(statusWorkFinished, statusInfoList)
                findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg).visibility = View.GONE
                findViewById<TextView>(R.id.mAllWorkInteruptedAllText).visibility = View.GONE
                clickStatus = statusWorkFinished
            }

            // CANCELLED and WORK_FINISHED only recolour and relabel; clickStatus and
            // interruptStatus keep their last values.
            ShipmentStatus.CANCELLED.name -> {
                val status = ShipmentStatus.CANCELLED
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(status, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, status.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).text = status.getAppCounterpart(this)
            }

            ShipmentStatus.WORK_FINISHED.name -> {
                val status = ShipmentStatus.WORK_FINISHED
                findViewById<AppCompatTextView>(R.id.mShadowHalf).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.secondaryColor)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).text = getStatusLabel(status, statusInfoList)
                findViewById<AppCompatTextView>(R.id.vStatusInfoLabel).setTextColor(ContextCompat.getColor(this, status.primaryColor))
                findViewById<FloatingActionButton>(R.id.mFabStatus).backgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.primaryColor)
                findViewById<AppCompatTextView>(R.id.vStatus).text = status.getAppCounterpart(this)
            }

        }
        AnimatedToolbarHost.ToolbarAnimations.initSearchLayout(this)
    }

    /**
     * Records the current status: writes it into the shipment, logs it, posts the shipment on
     * RxEventBus, queues a MessageRecord among the local jobs, starts LocServiceForeground and
     * removes the confirm/reject panel. It does not save the shipment list, so callers pair it
     * with saveShipmentsAndRefresh.
     */
    private fun saveStatusAndStartService() {
        shipment.shipmentStatusMasterData.status = status.name
        writeLog(tag, "status changed to: " + status.name, getLogInfo())
        RxEventBus.instance.post(shipment)
        // The job carries two ISO timestamps: the device time now and the server time kept in
        // AppPreferences.
        val now = Calendar.getInstance()
        val firstActionTime = formatIsoDateTime(now.timeInMillis)
        val serverTime = formatIsoDateTime(AppPreferences.getInstance(this).serverTime)
        // The record holds the status name, a fresh random UUID, -2.0 in both numeric fields, the
        // two timestamps, an empty string and the shipment serialised with Gson; the remaining
        // fields are null and the final flag false.
        AppPreferences.getInstance(this).addLocalJob(MessageRecord(
                status.name,
                UUID.randomUUID().toString(),
                -2.0,
                -2.0,
                firstActionTime,
                serverTime,
                null,
                null,
                null,
                null,
                "",
                gson.toJson(shipment),
                null,
                null,
                null,
                false)
        )

        // Starting an already running service delivers another start command to it rather than
        // creating a second instance; the panel removal that follows is why later lookups of
        // vConfirmShip use safe calls.
        startService(Intent(this, LocServiceForeground::class.java))
        (findViewById<LinearLayout>(R.id.vContentGroup)).removeView(findViewById<LinearLayout>(R.id.vConfirmShip))
    }

    /**
     * Not cancelable, so the driver must choose: OK closes this activity, while Change settings
     * opens the system date settings and closes the dialog; onResume checks the setting again on
     * return.
     */
    private fun showBadTimeSettingDialog() {
        var builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle(getText(R.string.bad_time_setting_title))
        builder.setMessage(getText(R.string.bad_time_setting_msg))
        builder.setPositiveButton(getText(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                finish()
            }
        })
        builder.setNegativeButton(getText(R.string.change_settings), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                var intent = Intent(Settings.ACTION_DATE_SETTINGS)
                startActivity(intent)
            }
        })

        val dialog = builder.create()
        dialog.show()
        applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
    }

    /**
     * Reads the installed Play Services version code, logs it and compares it with
     * getMinPlayServicesVersion(); at or above the minimum it starts SearchCodeActivity for a
     * result, below it opens the store page of the services package.
     */
    private fun openBarcodeScanner() {
        val versionCode = packageManager.getPackageInfo("com.google.android.gms", 0).versionCode
        writeLog("GooglePlayServices ver:", " " + versionCode, getLogInfo())
        if (versionCode >= getMinPlayServicesVersion()) {
            val intent = Intent(this, SearchCodeActivity::class.java)
            // Set before launching so the onPause that follows keeps the search bar expanded.
            awaitingCameraResult = true
            startActivityForResult(intent, SearchCodeActivity.requestCodeScan)
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")))
        }
    }

    /**
     * Handles every result the same way, whatever the request or result code: non-null data has
     * its scanned code placed in the search view and submitted, which runs the search through
     * onQueryTextSubmit. While searchView is still null the code is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        awaitingCameraResult = false
        if (data != null) {
            val scannedCode = data.getStringExtra(SearchCodeActivity.scannedCodeKey)
            searchView?.setQuery(scannedCode, true)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets up the toolbar, tabs and all click listeners but does not load the shipment; that first
     * happens in onResume, and the listeners rely on it having run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ship_detail)
        setTitle(R.string.activity_shipment_detail_label)
        setSupportActionBar(findViewById<Toolbar>(R.id.mToolbarDetail))
        findViewById<Toolbar>(R.id.mToolbarDetail).setNavigationIcon(R.drawable.ic_back)
        // Both the back icon and a tap on the toolbar itself open MainActivity through
        // openAllShipmentsTab instead of finishing.
        findViewById<Toolbar>(R.id.mToolbarDetail).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openAllShipmentsTab()
            }
        })

        findViewById<Toolbar>(R.id.mToolbarDetail).setOnClickListener {
            openAllShipmentsTab()
        }
        // The pager shows the delivery-type tabs, with fragments managed by the support fragment
        // manager.
        var adapter = TabsPagerAdapter(applicationContext, supportFragmentManager, TabsPagerAdapter.deliveryType)
        findViewById<ViewPager>(R.id.mViewPager).adapter = adapter
        findViewById<TabLayout>(R.id.mTabs).setupWithViewPager(findViewById<ViewPager>(R.id.mViewPager))

        // Confirming saves the list and redraws first, then queues the job and removes the confirm
        // panel; rejecting runs the same two steps in the opposite order, after its own
        // confirmation dialog.
        findViewById<Button>(R.id.vConfirmBtn).setOnClickListener {
            status = ShipmentStatus.CONFIRMED_BY_DRIVER
            shipment.shipmentStatusMasterData.status = status.name
            saveShipmentsAndRefresh()
            saveStatusAndStartService()
        }

        findViewById<Button>(R.id.vRejectBtn).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.getText(R.string.are_you_sure_that_you_want_to_reject))
            builder.setPositiveButton(this.getText(R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    status = ShipmentStatus.REJECTED_BY_DRIVER
                    shipment.shipmentStatusMasterData.status = status.name
                    saveStatusAndStartService()
                    saveShipmentsAndRefresh()
                }
            })
            builder.setNegativeButton(this.getText(R.string.cancel), EmptyDialogClickListener)
            val dialog = builder.create()
            dialog.show()
            applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
        }

        // The status FAB opens the animated panel; a tap on the content area closes it.
        findViewById<FloatingActionButton>(R.id.mFabStatus).setOnClickListener {
            AnimatedToolbarHost.ToolbarAnimations.showSearch(this)
        }

        alignToBottomPreLollipop(findViewById<FloatingActionButton>(R.id.mFabStatus))

        findViewById<PercentRelativeLayout>(R.id.vContent).setOnClickListener {
            AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)
        }
        AnimatedToolbarHost.ToolbarAnimations.initSearchLayout(this)
        // Before starting work on a CONFIRMED_BY_DRIVER shipment, the stored list is scanned for
        // any shipment that toShipmentIsActive reports as active; if one exists a snackbar
        // refuses, otherwise the usual confirmation dialog opens. The text label below repeats the
        // same check.
        findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg).setOnClickListener {
            var isActiveShipmentExists = false
            for (shipment in AppPreferences.getInstance(this).shipments ?: emptyList()) {
                if (shipment.shipmentStatusMasterData.status.toShipmentIsActive()) {
                    isActiveShipmentExists = true
                }
            }
            if (shipment.shipmentStatusMasterData?.status == ShipmentStatus.CONFIRMED_BY_DRIVER.name && isActiveShipmentExists) {
                val snackbar = Snackbar.make(findViewById<PercentRelativeLayout>(R.id.vContent), this.getString(R.string.you_cannot_have_more_active_shipment), Snackbar.LENGTH_LONG)
                snackbar.show()
                applyFontsToView(this, snackbar.view as ViewGroup)
            } else {
                onStatusChangeClicked(findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg), false, findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).text.toString())
            }
        }

        findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).setOnClickListener {
            var isActiveShipmentExists = false
            for (shipment in AppPreferences.getInstance(this).shipments ?: emptyList()) {
                if (shipment.shipmentStatusMasterData.status.toShipmentIsActive()) {
                    isActiveShipmentExists = true
                }
            }
            if (shipment.shipmentStatusMasterData.status == ShipmentStatus.CONFIRMED_BY_DRIVER.name && isActiveShipmentExists) {
                val snackbar = Snackbar.make(findViewById<PercentRelativeLayout>(R.id.vContent), this.getString(R.string.you_cannot_have_more_active_shipment), Snackbar.LENGTH_LONG)
                snackbar.show()
                applyFontsToView(this, snackbar.view as ViewGroup)
            } else {
                onStatusChangeClicked(findViewById<AppCompatImageView>(R.id.mWorkStartedAllImg), false, findViewById<AppCompatTextView>(R.id.mAllWorkStartedAllText).text.toString())
            }
        }

        // The interrupt image and text both open the confirmation dialog with the interrupt label
        // as the action name.
        findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg).setOnClickListener {
            onStatusChangeClicked(findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImg), false, findViewById<TextView>(R.id.mAllWorkInteruptedAllText).text.toString())
        }

        findViewById<TextView>(R.id.mAllWorkInteruptedAllText).setOnClickListener {
            onStatusChangeClicked(findViewById<TextView>(R.id.mAllWorkInteruptedAllText), false, findViewById<TextView>(R.id.mAllWorkInteruptedAllText).text.toString())
        }

        // Fonts go to the toolbar and to the tab strip, which is the TabLayout's first child.
        applyFontsToActivity(this, findViewById<Toolbar>(R.id.mToolbarDetail))
        applyFontsToView(this, (findViewById<TabLayout>(R.id.mTabs)).getChildAt(0) as ViewGroup)
    }

    /**
     * Keeps the camera and messages items for later icon changes, shows the notification envelope
     * if hasUnread was set before the menu was built, and configures the search view with this
     * activity's searchable info.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_and_message, menu)
        cameraItem = menu.findItem(R.id.mCameraImg)
        messagesItem = menu.findItem(R.id.mMessagesIcon)
        if (hasUnread) {

            menu.findItem(R.id.mMessagesIcon).setIcon(R.drawable.ic_envelope_notif)
        }
        val searchMenu = menu.findItem(R.id.action_search)

        searchView = searchMenu.actionView as SearchView
        applyFontsToView(this, searchView as ViewGroup)
        searchView?.findViewById<View>(R.id.search_plate)?.setBackgroundResource(R.drawable.search_line)
        searchView?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchView?.queryHint = this.getText(R.string.search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {


            // Submitting runs the same update as typing; returning false leaves the default submit
            // handling to the SearchView.
            override fun onQueryTextSubmit(cs: String): Boolean {
                if (TextUtils.isEmpty(cs)) {

                }
                onQueryTextChange(cs)
                return false
            }

            // Each text change refreshes the results in mSearchRecycler through SearchHelper.
            override fun onQueryTextChange(query: String): Boolean {
                SearchUi.SearchHelper.updateSearchResults(this@ShipmentDetailActivity, query, this@ShipmentDetailActivity, findViewById<RecyclerView>(R.id.mSearchRecycler), searchView)
                return false
            }
        })
        // Opening and closing the search view call setExpanded with true and false.
        searchView?.setOnSearchClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setExpanded(true)
            }
        })
        searchView?.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                setExpanded(false)
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handles home, camera and messages, then returns the superclass result in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
            }
            // With camera permission the scanner opens at once; without it the flag is set before
            // the prompt so the resulting onPause keeps the search bar open, and
            // onRequestPermissionsResult opens the scanner if permission is granted.
            R.id.mCameraImg -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openBarcodeScanner()
                } else {
                    awaitingCameraResult = true
                    requestCameraPermission()
                }
            }
            // Messages open for this shipment, passing its id under the id extra.
            R.id.mMessagesIcon -> {
                var intent = Intent(this, MessagesActivity::class.java)
                intent.putExtra("id", shipment.id)
                startActivity(intent)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Collapses the search view unless a camera prompt or scan is pending, and drops the event bus
     * subscription, which onResume recreates.
     */
    override fun onPause() {

        if (!awaitingCameraResult) {
            setExpanded(false)
        }
        subscription?.unsubscribe()

        super.onPause()

    }

    /**
     * For camera and location alike, a denied or empty result shows a snackbar whose action asks
     * again. A granted location permission schedules departure alarms over all stored shipments; a
     * null list schedules nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == cameraRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openBarcodeScanner()
            } else {
                val snackbar = Snackbar.make(findViewById<PercentRelativeLayout>(R.id.vContent), R.string.we_need_camera_barcode, Snackbar.LENGTH_LONG)
                snackbar.setAction(getString(R.string.grant_camera), object : View.OnClickListener {
                    override fun onClick(view: View) {
                        requestCameraPermission()
                    }
                })
                snackbar.show()
                applyFontsToView(this, snackbar.view as ViewGroup)
            }
        } else if (requestCode == locationRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val shipments = AppPreferences.getInstance(this).shipments
                if (shipments != null) {
                    scheduleDepartureAlarm(this, shipments)
                }
            } else {
                val snackbar = Snackbar.make(findViewById<PercentRelativeLayout>(R.id.vContent), R.string.we_need_location_time, Snackbar.LENGTH_LONG)
                snackbar.setAction(getString(R.string.grant_location), object : View.OnClickListener {
                    override fun onClick(view: View) {
                        ActivityCompat.requestPermissions(this@ShipmentDetailActivity, listOf(Manifest.permission.ACCESS_FINE_LOCATION).toTypedArray(), locationRequestCode)
                    }
                })
                snackbar.show()
                applyFontsToView(this, snackbar.view as ViewGroup)
            }
        }
    }

    /**
     * Checks automatic time, the lock state and pending delay dialogs, subscribes to the event bus
     * and reloads the shipment. finish() after starting LockActivity does not return from this
     * method, so the remaining steps still run for this call.
     */
    override fun onResume() {
        super.onResume()
        if (!isAutoTimeEnabled(this)) {
            showBadTimeSettingDialog()
        }
        if (AppPreferences.getInstance(this).isLocked) {
            var intent = Intent(this, LockActivity::class.java)
            // The current intent travels to LockActivity under the callIntent extra.
            intent.putExtra("callIntent", getIntent())
            startActivity(intent);
            finish()
        }

        if (AppPreferences.getInstance(applicationContext).isDelayDialog()) {
            notifyDelayedStop(this)
        }

        // Events are observed on the main thread so handlers can touch views: the delayed-stop
        // alarm action shows the delay notice, the new-messages key marks unread mail, and the
        // shipment refresh key reloads the shipment. Errors go to MessagesAlarmErrorLogger.
        subscription = eventBus.bufferedEvents.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe({ event ->
                    if (event == AlarmDSReceiver.getAction()) {
                        notifyDelayedStop(this)
                    }
                    if (event == NewMessagesCheckTask.newMessagesKey) {
                        hasUnread = true
                        messagesItem?.setIcon(R.drawable.ic_envelope_notif)

                    }
                    if (event == HeartbeatService.shipmentRefreshKey) {
                        loadShipmentFromIntent()
                    }
                }, MessagesAlarmErrorLogger)

        // This is where shipment is first assigned on a fresh start, and it is refreshed on every
        // resume.
        loadShipmentFromIntent()
        writeLog(tag, "onResume: ", getLogInfo())

    }

    /**
     * Resets the flag each time the activity becomes visible, so a value left over from an earlier
     * prompt cannot keep the search bar open on a later pause.
     */
    override fun onStart() {
        awaitingCameraResult = false
        super.onStart()
    }

    /**
     * fixFontScale adjusts the configuration before the superclass applies it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Picks the shipment by id from AppPreferences. With a shipment JSON extra only its id is used
     * to select the stored copy, and JSON that parses to null finishes the activity; otherwise the
     * TrackingItem.ID extra gives the id, and with neither extra the activity finishes. If several
     * stored entries share the id the last wins; if none matches, shipment keeps its previous
     * value.
     */
    fun loadShipmentFromIntent() {
        val shipmentJson = intent.getStringExtra("shipment")
        val shipmentId = intent.getStringExtra(TrackingItem.ID)

        var newShipment: Shipment? = null
        var allShipments = AppPreferences.getInstance(this).shipments
        if (shipmentJson != null) {
            newShipment = Gson().fromJson(shipmentJson, Shipment::class.java)
            if (newShipment != null) {
                for (shipment in allShipments ?: emptyList()) {
                    if (shipment.id == newShipment.id) {
                        this.shipment = shipment
                    }
                }
                updateShipmentViews(this.shipment)
            } else {
                finish()
            }
        } else if (shipmentId != null) {
            for (shipment in allShipments ?: emptyList()) {
                if (shipment.id == shipmentId) {
                    this.shipment = shipment
                }
            }
            updateShipmentViews(this.shipment)

        } else {
            finish()
        }
    }
}
