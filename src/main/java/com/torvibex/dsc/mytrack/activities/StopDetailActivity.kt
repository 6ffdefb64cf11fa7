/*
 * Shows one stored route stop and lets the user move it through its stop statuses or set order
 * statuses in bulk. onResume calls loadStopFromIntent, which finds the stop in the stored
 * shipments and passes it to updateStopViews. That method fills the orders list and picks the
 * visible action panel, and updateStatusViews then picks clickStatus for the panel's main button.
 * Each status action passes through a dialog into saveStopStatus or saveOrdersStatus, which
 * rewrite the stored shipments, queue a local record, start LocServiceForeground and redraw the
 * screen. The fields shipment, stop, orderType and clickStatus carry state between these steps,
 * and the interface overrides hold the panel's animation state.
 */
package com.torvibex.dsc.mytrack.activities

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.percent.PercentRelativeLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.adapters.OrderDetailAdapter
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.*
import com.torvibex.dsc.mytrack.jobs.MessageRecord
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.ShipmentStatus
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.model.StopStatusMasterData
import com.torvibex.dsc.mytrack.model.TrackingItem
import com.torvibex.dsc.mytrack.model.TrackingStatus
import com.torvibex.dsc.mytrack.services.HeartbeatService
import com.torvibex.dsc.mytrack.services.LocServiceForeground
import com.torvibex.dsc.mytruck.R
import com.google.gson.Gson
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Calendar
import java.util.UUID

/**
 * One stop of a stored shipment, opened with "stopID" or "id": its orders, bulk selection by order
 * type and the stop status actions. The stop always comes from AppPreferences.shipments.
 */
class StopDetailActivity : AppCompatActivity(), AnimatedToolbarHost {
    /**
     * Opened in every onResume and released in onPause, so the event bus only reloads this screen
     * while it is in the foreground.
     */
    private var subscription: Subscription? = null
    /**
     * Both stay null until loadStopFromIntent finds a matching stop, so click handlers read them
     * with ?. and fall back to an empty list or do nothing.
     */
    var shipment: Shipment? = null
    var stop: RouteStop? = null
    /**
     * "ALL", "PICKUP" or "DELIVERY"; set by OrderTypeClickListener before proceedWithStop.
     */
    var orderType = "ALL"
    /**
     * The status the primary button of the status panel sets; updateStatusViews chooses it.
     */
    private var clickStatus = StopStatus.ARRIVAL_TO_DESTINATION
    /**
     * Used as the log tag when saveStopStatus writes a status change.
     */
    private val tag = StopDetailActivity::class.java.canonicalName
    /**
     * Serializes the changed stop or order into the local record that LocServiceForeground later
     * processes.
     */
    private val gson = Gson()
    /**
     * Filled by updateStopViews with the stop's orders. Its order-detail delegate is cast to
     * OrderDetailAdapter wherever bulk mode is toggled.
     */
    val ordersAdapter = TrackItemAdapter(TrackItemAdapter.orderDetailsType)
    /**
     * The fields from here to searchHandler are animation state that
     * AnimatedToolbarHost.ToolbarAnimations reads and writes through the overrides below; this
     * activity only stores them.
     */
    private var searchOffset = 0f
    private var fabHeight = 0f
    private var filterOffset = 0f
    private var searchShown = false
    private var filterVisible = false
    private var searchBottomMargin = 0
    private var filterBottomMargin = 0
    /**
     * Handlers are created with the activity and passed to the toolbar animations through
     * getSearchHandler and getActionsHandler.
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
    override fun setFilterHeight(h: Float) {}
    override fun isBarShown() = searchShown
    override fun setSearchVisible(b: Boolean) { searchShown = b }
    override fun isFilterVisible() = filterVisible
    override fun setFilterVisible(b: Boolean) { filterVisible = b }
    override fun setActionsVisible(visible: Boolean) { filterVisible = visible }
    override fun notifySearchShown() {}
    override fun notifyFilterShown() {}
    override fun hideBar() = AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)
    override fun toDp(px: Int) = AnimatedToolbarHost.ToolbarAnimations.convertToDp(this, px)

    /**
     * An empty click listener makes the panel consume taps, so they do not reach activity_stops,
     * which would hide it.
     */
    override fun getSearchLayout(): PercentRelativeLayout {
        val statusPanel = findViewById<PercentRelativeLayout>(R.id.mAllStatusPanelStop)
        statusPanel.setOnClickListener { }
        return statusPanel
    }

    /**
     * Filter and search map to the same status panel, fab and label, so both animation paths move
     * one panel.
     */
    override fun getFilterLayout() = getSearchLayout()
    override fun getFab(): FloatingActionButton = findViewById(R.id.mFabStatusStop)
    override fun getFilterFab() = getFab()
    override fun getSearchLabel(): TextView = findViewById<AppCompatTextView>(R.id.vStatusInfoLabelStop)
    override fun getFilterLabel() = getSearchLabel()
    override fun getActionsLayout(): PercentRelativeLayout = findViewById(R.id.vActionsStop)
    override fun getFilterActionsLayout() = getActionsLayout()

    /**
     * The stored language code wraps the base context before the superclass attaches it, so every
     * resource this activity loads resolves in that language. An empty code keeps the device
     * locale.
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
     * fixFontScale receives the new configuration before the superclass handles it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Same as ShipmentDetailActivity: the app's own label, replaced by the master-data name in the
     * current language when there is one.
     */
    private fun getStatusLabel(status: StopStatus, statusInfoList: ArrayList<StopStatusMasterData>?): String {
        // Starts from the app's own label. The loop does not stop at a match, so when two
        // master-data entries match the same status and language, the later one wins.
        var result = status.getAppCounterpart()
        val selectedLanguage = getLanguageCode(this)
        // A null master-data list leaves the app label unchanged.
        for (statusMaster in statusInfoList ?: emptyList()) {
            if (statusMaster.stopStatus == status.name && statusMaster.statusNameByLanguage.has(selectedLanguage)) {
                result = statusMaster.statusNameByLanguage.get(selectedLanguage).asString
            }
        }
        return result
    }

    /**
     * Before arrival the panel offers ARRIVAL_TO_DESTINATION. After it, DEPARTURE_FROM_DESTINATION
     * and, unless the stop is already delayed, DEPARTURE_DELAYED with an expected departure and a
     * comment.
     */
    private fun updateStatusViews(statusName: String?) {
        val statusInfoList = AppPreferences.getInstance(this).getStopStatusMasterData()
        // A null or unknown name becomes NO_STATUS. For example, a stop whose status was never set
        // shows the NO_STATUS colours and offers ARRIVAL_TO_DESTINATION.
        val status = StopStatus.values().firstOrNull { it.name == statusName } ?: StopStatus.NO_STATUS
        // The shadow, label and fab take the current status's colours. The action row below takes
        // the colours of the status the button would set.
        findViewById<AppCompatTextView>(R.id.mShadowHalfStop).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.getSecondaryColor())
        findViewById<AppCompatTextView>(R.id.vStatusInfoLabelStop).supportBackgroundTintList = ContextCompat.getColorStateList(this, status.getSecondaryColor())
        findViewById<AppCompatTextView>(R.id.vStatusInfoLabelStop).text = getStatusLabel(status, statusInfoList)
        findViewById<AppCompatTextView>(R.id.vStatusInfoLabelStop).setTextColor(ContextCompat.getColor(this, status.getPrimaryColor()))
        findViewById<FloatingActionButton>(R.id.mFabStatusStop).backgroundTintList = ContextCompat.getColorStateList(this, status.getPrimaryColor())
        // Worked cases: NO_STATUS or ARRIVAL gives ARRIVAL_TO_DESTINATION. ARRIVAL_TO_DESTINATION
        // or DEPARTURE_DELAYED gives DEPARTURE_FROM_DESTINATION.
        clickStatus = if (status == StopStatus.NO_STATUS || status == StopStatus.ARRIVAL) StopStatus.ARRIVAL_TO_DESTINATION else StopStatus.DEPARTURE_FROM_DESTINATION
        findViewById<AppCompatImageView>(R.id.mWorkStartedAllImgStop).supportBackgroundTintList = ContextCompat.getColorStateList(this, clickStatus.getPrimaryColor())
        findViewById<TextView>(R.id.mAllWorkStartedAllTextStop).text = getStatusLabel(clickStatus, statusInfoList)
        // Example: at ARRIVAL_TO_DESTINATION the delay action shows. At DEPARTURE_DELAYED it is
        // hidden, so a stop can be marked delayed only once. Before arrival it is hidden as well,
        // because clickStatus is then ARRIVAL_TO_DESTINATION.
        val delayVisibility = if (clickStatus == StopStatus.DEPARTURE_FROM_DESTINATION && status != StopStatus.DEPARTURE_DELAYED) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImgStop).visibility = delayVisibility
        findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImgStop).supportBackgroundTintList = ContextCompat.getColorStateList(this, StopStatus.DEPARTURE_DELAYED.getPrimaryColor())
        findViewById<TextView>(R.id.mAllWorkInteruptedAllTextStop).visibility = delayVisibility
        findViewById<TextView>(R.id.mAllWorkInteruptedAllTextStop).text = getStatusLabel(StopStatus.DEPARTURE_DELAYED, statusInfoList)
        // initSearchLayout runs last, after the panel's labels, colours and visibility have been
        // set.
        AnimatedToolbarHost.ToolbarAnimations.initSearchLayout(this)
    }

    /**
     * The status actions are shown only while the shipment is active and the stop has not
     * departed.
     */
    private fun updateStopViews(currentStop: RouteStop) {
        title = getString(R.string.stop_name) + currentStop.name
        // Address format: street, postal code, a dash, then city and country.
        findViewById<TextView>(R.id.mStopAddress).text = currentStop.street + ", " + currentStop.postalCode + " - " + currentStop.city + " " + currentStop.country
        findViewById<TextView>(R.id.vArrivalTime).text = currentStop.plannedArrival.toDate(false)
        findViewById<TextView>(R.id.vDepartureTime).text = currentStop.plannedDeparture.toDate(false)
        // The list always shows every order of the stop. Bulk filtering by order type happens
        // inside OrderDetailAdapter.
        ordersAdapter.setRecords(currentStop.orders)
        // The bulk button listener is rebuilt on every update, so it always holds the stop that
        // was just loaded.
        findViewById<View>(R.id.mBulkBtn).setOnClickListener(OrderTypeClickListener(this, ordersAdapter.findDelegateByType(TrackItemAdapter.orderDetailsType) as OrderDetailAdapter, currentStop))
        val stopStatus = currentStop.stopStatusMasterDataRecord.stopStatus
        // Bulk mode is class-level state of OrderDetailAdapter, shared by every instance, not
        // state of this screen's adapter.
        val bulk = OrderDetailAdapter.isBulkMode()
        // Actions appear only for an active shipment whose stop has not departed. Within that
        // case, bulk mode swaps the stop status panel for the order status panel vActionsStop2.
        if (shipment?.shipmentStatusMasterData?.status.toShipmentIsActive() && stopStatus != StopStatus.DEPARTURE.name
                && stopStatus != StopStatus.DEPARTURE_FROM_DESTINATION.name) {
            findViewById<PercentRelativeLayout>(R.id.vActionsStop).visibility = if (bulk) View.GONE else View.VISIBLE
            findViewById<PercentRelativeLayout>(R.id.vActionsStop2).visibility = if (bulk) View.VISIBLE else View.GONE
        } else {
            findViewById<PercentRelativeLayout>(R.id.vActionsStop).visibility = View.GONE
            findViewById<PercentRelativeLayout>(R.id.vActionsStop2).visibility = View.GONE
        }
        // Status views are refreshed even when both panels are hidden, so the label and fab still
        // show the stored status.
        updateStatusViews(stopStatus)
    }

    /**
     * Same queueing as the geofence service: the stop is replaced in every stored shipment, the
     * refresh key is posted, and the change goes to a local record (stop JSON in name, expected
     * departure in type, delay comment in address) for LocServiceForeground to turn into a
     * StopStatusJob.
     */
    private fun saveStopStatus(status: StopStatus, expectedDeparture: String?, delayComment: String?) {
        // With no stop loaded nothing is saved and no record is queued.
        val currentStop = stop ?: return
        // The status is set on the loaded stop object first, and that object is then written into
        // every matching position.
        currentStop.stopStatusMasterDataRecord.stopStatus = status.name
        writeLog(tag, "stop status changed to: " + status.name, getLogInfo())
        val shipments = AppPreferences.getInstance(this).shipments ?: ArrayList()
        // Every stored shipment is searched, so a stop id that appears in several shipments is
        // replaced in all of them.
        for (storedShipment in shipments) {
            val stops = storedShipment.stops ?: continue
            for (i in stops.indices) {
                if (stops[i].id == currentStop.id) stops[i] = currentStop
            }
        }
        // Saved before the refresh key is posted, because this screen's own subscriber reloads the
        // stop from preferences when the key arrives.
        AppPreferences.getInstance(this).saveShipments(shipments, this)
        ObjectEventBus.instance.post(HeartbeatService.shipmentRefreshKey)
        // First action time uses the device clock. The server time comes from the stored Date
        // header value.
        val firstActionTime = formatIsoDateTime(Calendar.getInstance().timeInMillis)
        val serverTime = formatIsoDateTime(AppPreferences.getInstance(this).serverTime)
        // Each change gets a new random UUID, so two changes to the same stop become two separate
        // records.
        AppPreferences.getInstance(this).addLocalJob(MessageRecord(status.name, UUID.randomUUID().toString(), -2.0, -2.0,
                firstActionTime, serverTime, null, null, null, null, "", null, expectedDeparture, gson.toJson(currentStop), delayComment, true))
        // Starting the service lets it pick up the record just queued.
        startService(Intent(this, LocServiceForeground::class.java))
        // Redrawing from the changed stop moves the panel to its next action, for example from
        // arrival to departure.
        updateStopViews(currentStop)
    }

    /**
     * The order status for every ticked order, as the order detail sets it on one: OK at once, the
     * exceptions with a reason code common to the ticked orders.
     */
    private fun showBulkStatusDialog(ticked: List<DeliveryOrder>) {
        // The dialog rows appear in this order, and the click index `which` maps back into this
        // array.
        val statuses = arrayOf(TrackingStatus.OK, TrackingStatus.OK_EXCEPTION, TrackingStatus.NOK_EXCEPTION)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(this.getText(R.string.are_you_sure_change_status_action))
        // Labels come from the two-argument getStatusLabel for tracking statuses, not from this
        // class's stop-status overload.
        builder.setItems(statuses.map { getStatusLabel(it, this) }.toTypedArray()) { _, which ->
            val status = statuses[which]
            if (status == TrackingStatus.OK) {
                saveOrdersStatus(ticked, status, null)
            } else {
                // the first id part is the category for the reason code lookup, as in the order detail
                val reasonCodes = getReasonCodesForOrders(this, status.name, ArrayList(ticked.map { it.clientId }),
                        ticked[0].orderType, ticked[0].id.split("-")[0])
                val reasonBuilder = AlertDialog.Builder(this)
                // The chosen row's mReasonCodeMainId is sent with every order. An empty
                // reasonCodes list shows a dialog with only Cancel.
                reasonBuilder.setItems(reasonCodes.map { it.reasonCodeLabel }.toTypedArray()) { _, i ->
                    saveOrdersStatus(ticked, status, reasonCodes[i].mReasonCodeMainId)
                }
                reasonBuilder.setNegativeButton(getText(R.string.cancel), EmptyDialogClickListener)
                reasonBuilder.show()
            }
        }
        builder.setNegativeButton(this.getText(R.string.cancel), EmptyDialogClickListener)
        val dialog = builder.create()
        dialog.show()
        applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
    }

    /**
     * Same queueing as the order detail for each order (the order in every stored stop, a local
     * record for LocServiceForeground to turn into an order status job), then bulk mode ends.
     */
    private fun saveOrdersStatus(orders: List<DeliveryOrder>, status: TrackingStatus, reasonCode: String?) {
        // Shipments are read once; every order's change is applied to this one list and saved once
        // after the loop.
        val shipments = AppPreferences.getInstance(this).shipments ?: ArrayList()
        for (order in orders) {
            // The status is set on the passed order objects, which come from the loaded stop's
            // order list.
            order.orderStatus = status.name
            // Orders are matched by id across every stop of every stored shipment and replaced
            // with the changed object.
            for (storedStop in shipments.flatMap { it.stops ?: emptyList<RouteStop>() }) {
                (storedStop.orders ?: emptyList<DeliveryOrder>()).forEachIndexed { i, o -> if (o.id == order.id) storedStop.orders[i] = order }
            }
            // One record per order, each with its own UUID. Here the order JSON and the reason
            // code are passed, while the stop fields used by saveStopStatus stay null.
            AppPreferences.getInstance(this).addLocalJob(MessageRecord(status.name, UUID.randomUUID().toString(), -2.0, -2.0,
                    formatIsoDateTime(Calendar.getInstance().timeInMillis), formatIsoDateTime(AppPreferences.getInstance(this).serverTime),
                    gson.toJson(order), reasonCode, null, null, "", null, null, null, null, false))
        }
        AppPreferences.getInstance(this).saveShipments(shipments, this)
        startService(Intent(this, LocServiceForeground::class.java))
        // Bulk mode is active at this point, so proceedWithStop switches it off and reloads the
        // stop, which hides the order panel.
        proceedWithStop(this, ordersAdapter.findDelegateByType(TrackItemAdapter.orderDetailsType) as OrderDetailAdapter)
    }

    /**
     * statusName is only the text shown in the message. The status saved is clickStatus as last
     * chosen by updateStatusViews.
     */
    private fun onStatusChangeClicked(statusName: String?) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(this.getText(R.string.are_you_sure_change_status_action))
        builder.setMessage(this.getString(R.string.action) + " " + statusName)
        builder.setPositiveButton(this.getText(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // The panel closes before the save redraws the stop.
                AnimatedToolbarHost.ToolbarAnimations.hideSearch(this@StopDetailActivity)
                saveStopStatus(clickStatus, null, null)
            }
        })
        builder.setNegativeButton(this.getText(R.string.cancel), EmptyDialogClickListener)
        val dialog = builder.create()
        dialog.show()
        applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
    }

    /**
     * Asks for the expected departure time of today, then for the delay comment, and sets
     * DEPARTURE_DELAYED with both.
     */
    private fun showDelayDialog() {
        // Starts at the current time, so the picker opens at now. Only the hour and minute change
        // afterwards: seconds and date stay as they were. For example, at 14:20:37 picking 16:00
        // gives 16:00:37 today, and picking 09:00 gives a time earlier today.
        val expectedDeparture = Calendar.getInstance()
        val timePicker = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            expectedDeparture.set(Calendar.HOUR_OF_DAY, hourOfDay)
            expectedDeparture.set(Calendar.MINUTE, minute)
            // A new input field for each picked time. An empty comment is saved as an empty
            // string.
            val input = EditText(this)
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getText(R.string.rq_delay))
            builder.setView(input)
            builder.setPositiveButton(getText(R.string.ok)) { _, _ ->
                AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)
                saveStopStatus(StopStatus.DEPARTURE_DELAYED, formatIsoDateTime(expectedDeparture.timeInMillis), input.text.toString())
            }
            builder.setNegativeButton(getText(R.string.cancel), EmptyDialogClickListener)
            val dialog = builder.create()
            dialog.show()
            applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
        }, expectedDeparture.get(Calendar.HOUR_OF_DAY), expectedDeparture.get(Calendar.MINUTE), true)
        timePicker.setTitle(getText(R.string.max_dep_time_short))
        timePicker.show()
    }

    /**
     * Cannot be dismissed by tapping outside. OK closes this screen. Change settings opens the
     * system date settings and leaves this screen open, and the next onResume checks the setting
     * again.
     */
    private fun showBadTimeSettingDialog() {
        val builder = AlertDialog.Builder(this)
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
                startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
            }
        })
        val dialog = builder.create()
        dialog.show()
        applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
    }

    /**
     * Only wiring happens here. The stop is loaded in onResume, so every listener reads stop and
     * shipment at click time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.mToolbarStop))
        findViewById<Toolbar>(R.id.mToolbarStop).setNavigationIcon(R.drawable.ic_back)
        findViewById<Toolbar>(R.id.mToolbarStop).setNavigationOnClickListener { onBackPressed() }

        findViewById<RecyclerView>(R.id.mOrders).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mOrders).adapter = ordersAdapter

        findViewById<View>(R.id.mReturnablePackagesLink).setOnClickListener {
            val intent = Intent(this, ReturnablePackagesActivity::class.java)
            intent.putExtra("stopID", stop?.id)
            // isStopActive is called on the nullable stop, so the extra is set even before a stop
            // is loaded.
            intent.putExtra("active", stop.isStopActive())
            startActivity(intent)
        }
        findViewById<View>(R.id.mDeliveryNotesLink).setOnClickListener {
            val intent = Intent(this, DeliveryNotesActivity::class.java)
            intent.putExtra("stopId", stop?.id)
            startActivity(intent)
        }

        // The fab opens the status panel. A tap on the background closes it, and the panel's own
        // empty listener keeps taps inside it from reaching the background.
        findViewById<FloatingActionButton>(R.id.mFabStatusStop).setOnClickListener {
            AnimatedToolbarHost.ToolbarAnimations.showSearch(this)
        }
        alignToBottomPreLollipop(findViewById<FloatingActionButton>(R.id.mFabStatusStop))
        findViewById<PercentRelativeLayout>(R.id.activity_stops).setOnClickListener {
            AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)
        }
        // The image and the text of the main action lead to the same confirmation.
        findViewById<AppCompatImageView>(R.id.mWorkStartedAllImgStop).setOnClickListener {
            onStatusChangeClicked(findViewById<TextView>(R.id.mAllWorkStartedAllTextStop).text.toString())
        }
        findViewById<TextView>(R.id.mAllWorkStartedAllTextStop).setOnClickListener {
            onStatusChangeClicked(findViewById<TextView>(R.id.mAllWorkStartedAllTextStop).text.toString())
        }
        // the bulk panel sets a status on ticked orders, which all have none yet
        findViewById<AppCompatTextView>(R.id.mShadowHalfStop2).supportBackgroundTintList = ContextCompat.getColorStateList(this, TrackingStatus.NO_STATUS.secondaryColor)
        findViewById<AppCompatTextView>(R.id.vStatusInfoLabelStop2).supportBackgroundTintList = ContextCompat.getColorStateList(this, TrackingStatus.NO_STATUS.secondaryColor)
        findViewById<AppCompatTextView>(R.id.vStatusInfoLabelStop2).text = getStatusLabel(TrackingStatus.NO_STATUS, this)
        findViewById<FloatingActionButton>(R.id.mFabStatusStop2).backgroundTintList = ContextCompat.getColorStateList(this, TrackingStatus.NO_STATUS.primaryColor)
        findViewById<FloatingActionButton>(R.id.mFabStatusStop2).setOnClickListener {
            // Only orders with bullChecked set are used. With no stop loaded the list is empty.
            val ticked = stop?.orders?.filter { it.bullChecked } ?: emptyList()
            val stopStatus = stop?.stopStatusMasterDataRecord?.stopStatus
            // the order detail's rules: no order changes while the shipment is interrupted or before the stop is reached
            if (shipment?.shipmentStatusMasterData?.status == ShipmentStatus.WORK_INTERRUPTED.name) {
                Snackbar.make(findViewById(R.id.activity_stops), getString(R.string.shipment_interrupted), Snackbar.LENGTH_LONG).show()
            } else if (ticked.isNotEmpty() && stopStatus != StopStatus.NO_STATUS.name && stopStatus != StopStatus.ARRIVAL.name) {
                showBulkStatusDialog(ticked)
            }
        }
        // The delay image and text both open the time picker, and they are visible only when
        // updateStatusViews allows a delay.
        findViewById<AppCompatImageView>(R.id.mWorkInteruptedAllImgStop).setOnClickListener { showDelayDialog() }
        findViewById<TextView>(R.id.mAllWorkInteruptedAllTextStop).setOnClickListener { showDelayDialog() }

        applyFontsToActivity(this, findViewById<Toolbar>(R.id.mToolbarStop))
    }

    /**
     * Opened from a notification, nothing lies below this screen, so going back opens Main.
     */
    override fun onBackPressed() {
        // MainActivity is started before the superclass finishes this screen.
        if (intent.getBooleanExtra("fromNotification", false)) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so returning from the date settings checks the setting again.
        if (!isAutoTimeEnabled(this)) {
            showBadTimeSettingDialog()
        }
        // The current intent goes to LockActivity as "callIntent", and this screen closes.
        if (AppPreferences.getInstance(this).isLocked) {
            val intent = Intent(this, LockActivity::class.java)
            intent.putExtra("callIntent", getIntent())
            startActivity(intent)
            finish()
        }
        // Stop statuses set by the geofence service arrive as a refresh of the stored shipments.
        subscription = ObjectEventBus.instance.bufferedEvents.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe({ event ->
                    if (event == HeartbeatService.shipmentRefreshKey) {
                        // observeOn delivers events on the main thread, so the reload can touch
                        // views.
                        loadStopFromIntent()
                    }
                }, ErrorLogListener)
        // Loaded on every resume, so changes made on other screens show when the user returns.
        loadStopFromIntent()
    }

    override fun onPause() {
        // Unsubscribing first stops refresh events from reloading a paused screen.
        subscription?.unsubscribe()
        super.onPause()
    }

    /**
     * "stopID" takes priority over "id". With duplicate ids the last match wins; with no match the
     * screen closes.
     */
    fun loadStopFromIntent() {
        // The TrackingItem.ID key is read only when "stopID" is absent.
        val stopId = intent.getStringExtra("stopID") ?: intent.getStringExtra(TrackingItem.ID)
        for (storedShipment in AppPreferences.getInstance(this).shipments ?: emptyList()) {
            for (storedStop in storedShipment.stops ?: emptyList()) {
                if (storedStop.id == stopId) {
                    shipment = storedShipment
                    stop = storedStop
                }
            }
        }
        // A local copy lets the compiler treat the var as non-null for updateStopViews.
        val currentStop = stop
        if (currentStop != null) {
            updateStopViews(currentStop)
        } else {
            finish()
        }
    }

    companion object {
        /**
         * Switches bulk selection on for the chosen order type, or off when it is on, and rebinds
         * the rows so their checkboxes follow; the bulk status panel shows while it is on.
         */
        fun proceedWithStop(activity: StopDetailActivity, adapter: OrderDetailAdapter) {
            // Toggles: when bulk is active it switches off, otherwise it switches on for
            // orderType. For example, with bulk off and orderType "PICKUP" it switches on for
            // pickup orders.
            adapter.setBulkFilter(!adapter.isBulkActive(), activity.orderType)
            // The reload runs updateStopViews again, which reads the new bulk mode to choose
            // between the two panels.
            activity.loadStopFromIntent()
        }
    }
}
