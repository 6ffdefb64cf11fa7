/*
 * Shows the one stored shipment whose status counts as active and lets the driver move it to its
 * next status. refreshShipment reloads the list from AppPreferences. bindStops then fills the stop
 * list and computes finishedStopCount, and bindShipmentHeader sets the name and dates and calls
 * bindStatusViews, which colours the views, shows the action buttons and sets the statuses they
 * apply. A confirmed tap goes through handleStatusAction, which sets the status, queues it with
 * submitStatusChange, stores the list with persistShipmentList and reloads. The
 * AnimatedToolbarHost members store the values the toolbar helpers set and return the views they
 * move.
 */
package com.torvibex.dsc.mytrack.fragments

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.activities.AnimatedToolbarHost
import com.torvibex.dsc.mytrack.activities.ShipmentDetailActivity
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.events.RxEventBus
import com.torvibex.dsc.mytrack.extendedViews.FontFitTextView
import com.torvibex.dsc.mytrack.font.alignToBottomPreLollipop
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.formatIsoDateTime
import com.torvibex.dsc.mytrack.font.getLanguageCode
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.getLogNone
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.toDate
import com.torvibex.dsc.mytrack.font.toShipmentIsActive
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.MessageRecord
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.ShipmentStatus
import com.torvibex.dsc.mytrack.model.ShipmentStatusInfo
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.services.HeartbeatService
import com.torvibex.dsc.mytrack.services.LocServiceForeground
import com.torvibex.dsc.mytruck.R
import com.google.gson.Gson
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import java.util.Calendar
import java.util.UUID

class ActiveShipmentFragment : Fragment(), AnimatedToolbarHost {

    /**
     * True only when every stop is in DEPARTURE or DEPARTURE_FROM_DESTINATION. A null shipment
     * gives false, but null or empty stops give true because the loop has nothing to reject.
     * handleStatusAction uses it to allow WORK_FINISHED only after the last departure.
     */
    private fun allStopsDeparted(shipment: Shipment?): Boolean {
        if (shipment == null) return false
        var allDeparted = true
        val collection = shipment.stops ?: emptyList()
        for (it in collection) {
            if (it.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE.name) continue
            if (it.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name) continue
            allDeparted = false
        }
        return allDeparted
    }

    /**
     * Set by every refreshShipment and cleared by the next setUserVisibleHint, so the visibility
     * hint that follows a reload, such as the one after onResume, does not reload a second time.
     */
    private var skipNextResume = false
    /**
     * Replaced by a fresh object from preferences on every refreshShipment, so edits to it reach
     * storage only through persistShipmentList. Null when no stored shipment is active.
     */
    private var currentShipment: Shipment? = null

    /**
     * Both scale axes run from 0 up to 1.4 and ease back to 1 through the listed keyframes over
     * one second. onResume calls it, so it replays on every return to the screen.
     */
    private fun animateDetailButton() {
        val btnId = ViewIds.vDetailBtn
        val scaleKeyframes = listOf(0f, 0.7f, 1.4f, 1.35f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.05f, 1f)
        val animX = ObjectAnimator.ofFloat(view?.findViewById<ImageView>(btnId), "scaleX", *scaleKeyframes.toFloatArray())
        val animY = ObjectAnimator.ofFloat(view?.findViewById<ImageView>(btnId), "scaleY", *scaleKeyframes.toFloatArray())
        val set = AnimatorSet()
        set.playTogether(animX, animY)
        set.setDuration(1000)
        set.start()
    }

    /**
     * newStatus is assigned only just before submitStatusChange reads it.
     */
    lateinit var newStatus : ShipmentStatus
    /**
     * bindStatusViews sets the status the start button applies: CONFIRMED_BY_DRIVER gives
     * WORK_STARTED, WORK_STARTED and WORK_RESUMED give ON_THE_WAY, ON_THE_WAY gives WORK_FINISHED,
     * and WORK_INTERRUPTED gives WORK_RESUMED. Any other status leaves the previous value in
     * place. Reading it before one of these branches has run throws, as with any unassigned
     * lateinit.
     */
    lateinit var startActionStatus : ShipmentStatus
    /**
     * Only the WORK_STARTED and ON_THE_WAY bindings set it, both to WORK_INTERRUPTED. Other
     * statuses leave the previous value in place.
     */
    lateinit var interruptActionStatus : ShipmentStatus

    /**
     * Starts from the app's own name for the status. An entry in the master-data list replaces it
     * when the entry's status equals the enum name and its statusNameByLanguage holds the current
     * language code. A null list keeps the app name. If several entries match, the last one wins
     * because the scan never stops early. Example: for WORK_STARTED, an entry with status
     * WORK_STARTED and a name under the current code gives that name.
     */
    private fun getLocalizedStatusName(statusName: ShipmentStatus, localizedStatusList : ArrayList<ShipmentStatusInfo>?): String {
        var statusMessage = statusName.getAppCounterpart(requireContext())
        val languageCode = getLanguageCode(requireContext())

        (localizedStatusList ?: emptyList<ShipmentStatusInfo>())
                .forEach {
                    if (it.status == statusName.name) {
                        if(it.statusNameByLanguage.has(languageCode)){
                            statusMessage = it.statusNameByLanguage.get(languageCode).asString
                        }
                    }
                }

        return statusMessage
    }


    /**
     * Runs in two passes. The first pass, from a click, only shows a confirmation dialog naming
     * the action. Its OK button calls back with acknowledged true, and Cancel does nothing. The
     * status to apply is chosen by comparing actionView with the start and interrupt views found
     * by id. Callers must therefore pass one of those four views; any other view only closes the
     * panel and reloads.
     */
    private fun handleStatusAction(actionView: View, acknowledged: Boolean, statusName: String?) {
        if (!acknowledged) {
            val builder = AlertDialog.Builder(requireContext())
            val msg = getString(R.string.are_you_sure_change_status_action)
            builder.setTitle(msg)
            builder.setMessage(getString(R.string.action) + " " + statusName)
            builder.setPositiveButton(getString(R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, i: Int) {
                    // statusName is used only for the dialog message, so null is passed on the
                    // confirmed call.
                    handleStatusAction(actionView, true, null)
                }
            })
            builder.setNegativeButton(getString(R.string.cancel), DialogNoOpClickListener)
            val alertDialog = builder.create()
            alertDialog.show()
            // Fonts are applied after show(), once the dialog's content view exists and can be
            // found.
            val v = alertDialog.findViewById<View>(android.R.id.content)
            applyFontsToView(requireContext(), v as ViewGroup)
            return
        }
        hideBar()
        // This reloads the shipment from preferences and rebinds the status views. That also
        // reassigns startActionStatus and interruptActionStatus from the stored status before they
        // are read below.
        refreshShipment()
        // The image and the label of each action lead to the same change.
        if (actionView == view?.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg) || actionView == view?.findViewById<TextView>(ViewIds.mAllWorkStartedAllText)) {
            // Finishing is refused with a snackbar until every stop has departed. In that case the
            // status and storage stay untouched.
            if (startActionStatus == ShipmentStatus.WORK_FINISHED) {
                if (allStopsDeparted(currentShipment)) {
                    newStatus = startActionStatus
                    currentShipment?.shipmentStatusMasterData?.status = newStatus.name
                    // The order matters. submitStatusChange queues a job with the shipment JSON,
                    // persistShipmentList writes the same object into the stored list by id, and
                    // refreshShipment reloads that list. If the new status no longer passes
                    // toShipmentIsActive, the reload finds no active shipment and shows the empty
                    // layout.
                    submitStatusChange()
                    persistShipmentList()
                    refreshShipment()
                } else {
                    // The snackbar is attached through the screen root, and its own view then gets
                    // the app fonts, as the dialog does.
                    val snackBar = Snackbar.make(view!!.findViewById<PercentRelativeLayout>(ViewIds.vActiveScreen), getString(R.string.cant_finish_shipment), Snackbar.LENGTH_LONG)
                    snackBar.show()
                    val v = snackBar.view
                    applyFontsToView(requireContext(), v as ViewGroup)
                }
            } else {
                // Start actions other than finishing need no departure check.
                newStatus = startActionStatus
                currentShipment?.shipmentStatusMasterData?.status = newStatus.name
                submitStatusChange()
                persistShipmentList()
                refreshShipment()
            }
        } else if (actionView == view?.findViewById<AppCompatImageView>(ViewIds.mWorkInteruptedAllImg) || actionView == view?.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText)) {
            newStatus = interruptActionStatus
            currentShipment?.shipmentStatusMasterData?.status = newStatus.name
            submitStatusChange()
            persistShipmentList()
            refreshShipment()
        }
    }

    /**
     * Passes the shipment to ShipmentDetailActivity as a Gson JSON string under shipment, with
     * active set to true. Nothing happens when no shipment is shown.
     */
    private fun openShipmentDetail() {
        val current = currentShipment
        if (current == null) {
            return
        }

        val intent = Intent(requireContext(), ShipmentDetailActivity::class.java)
        intent.putExtra("shipment", gson.toJson(current))
        intent.putExtra("active", true)
        requireContext().startActivity(intent)
    }

    /**
     * vDate first gets the shipment date, then the first stop's planned arrival overwrites it.
     * mShipDateTo gets the last stop's planned arrival. With 3 stops the range is stops[0] to
     * stops[2], and with one stop both ends show the same arrival. With null or no stops, vDate
     * keeps the shipment date and mShipDateTo is left as it was. The method ends by rebinding the
     * status views, which read finishedStopCount, so bindStops has to run first.
     */
    private fun bindShipmentHeader(shipment: Shipment?) {
        if(shipment == null) return
        view!!.findViewById<FontFitTextView>(ViewIds.vId).setText(shipment.name)
        view!!.findViewById<TextView>(ViewIds.vDate).setText(shipment.date.toDate())

        val stops = shipment.stops
        if (stops != null) {
            if (stops.size > 0) {
                view!!.findViewById<TextView>(ViewIds.vDate).setText(stops[0].plannedArrival.toDate())
                view!!.findViewById<TextView>(ViewIds.mShipDateTo).setText(stops[stops.size - 1].plannedArrival.toDate())
            }
        }
        bindStatusViews(shipment)


    }


    /**
     * Writes currentShipment back in place of the stored entry with the same id, keeping every
     * other entry and the list order. A shipment whose id is not in the stored list is not added.
     * With no current shipment the list is saved unchanged. Skipped when detached, since
     * preferences need a context.
     */
    private fun persistShipmentList() {
        if (context == null) return

        val shipments = AppPreferences.getInstance(requireContext()).shipments ?: emptyList()
        val activeId = currentShipment?.id
        val updatedList = ArrayList<Shipment>()
        shipments.forEach {
            if (it.id == activeId) {
                updatedList.add(currentShipment ?: it)
            } else {
                updatedList.add(it)
            }
        }
        AppPreferences.getInstance(requireContext()).saveShipments(updatedList, requireContext())
    }

    /**
     * Builds a MessageRecord with the status name, a fresh random UUID, the device time and the
     * stored server time as ISO strings, and the full shipment JSON. It queues the record with
     * addLocalJob, posts the shipment on RxEventBus and starts LocServiceForeground. With no
     * current shipment, nothing is queued, posted or started.
     */
    private fun submitStatusChange() {
        val dateObj = Calendar.getInstance()
        val isoDateTime = formatIsoDateTime(dateObj.timeInMillis)
        // serverTime is read from preferences, so the record carries both clocks, and they can
        // differ.
        val serverDate = formatIsoDateTime(AppPreferences.getInstance(requireContext()).serverTime)

        // The status is set again here so that the JSON below carries newStatus even if the caller
        // did not set it.
        currentShipment?.shipmentStatusMasterData?.status = newStatus.name

        val shipment = currentShipment ?: return
        // A new random UUID on each call keeps the records of repeated changes distinct from one
        // another.
        val record = MessageRecord(newStatus.name, UUID.randomUUID().toString(), -2.0, -2.0, isoDateTime, serverDate, null, null, null, null, "", gson.toJson(shipment),null,null,null,false)
        AppPreferences.getInstance(requireContext()).addLocalJob(record)

        RxEventBus.instance.post(shipment)

        val serviceIntent = Intent(context, LocServiceForeground::class.java)
        // Runs on every change. Starting a service that is already running only delivers another
        // start command to it.
        requireContext().startService(serviceIntent)
    }


    /**
     * The scan keeps the last stored shipment whose status passes toShipmentIsActive. With two
     * active shipments the later one in the list is shown; with none, currentShipment stays null.
     * Returns early when detached.
     */
    fun refreshShipment() {
        if (context == null) return

        skipNextResume = true

        val shipmentList = AppPreferences.getInstance(requireContext()).shipments ?: emptyList()
        currentShipment = null
        shipmentList.forEach{
            if(it.shipmentStatusMasterData.status.toShipmentIsActive()){
                currentShipment = it
            }
        }

        // bindStops must run first because it computes finishedStopCount, which bindStatusViews
        // prints. With no active shipment, stops is null, so the empty layout is shown and
        // bindShipmentHeader returns at once, leaving the header and status views as they were.
        bindStops(currentShipment?.stops)
        bindShipmentHeader(currentShipment)

        writeLog(TAG, " SHIPMENT_ID:${currentShipment?.id}", getLogNone(), true)
    }

    /**
     * Every branch tints the shadow, the info label, the FAB and the status chip with its status's
     * colours and sets their text. The in-progress branches also show or hide the start and
     * interrupt buttons and record what those buttons apply. SENT_TO_DRIVER, REJECTED_BY_DRIVER,
     * CANCELLED and WORK_FINISHED leave the buttons and action statuses as they were. A status
     * string that matches no branch changes no views.
     */
    private fun bindStatusViews(shipment: Shipment) {
        val localizedStatusList =  AppPreferences.getInstance(requireContext()).getShipmentStatusMasterData()

        // Compared with enum names, so the stored string must match a name exactly.
        val statusText = shipment.shipmentStatusMasterData.status

        when (statusText) {
            ShipmentStatus.SENT_TO_DRIVER.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.SENT_TO_DRIVER.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.SENT_TO_DRIVER.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.SENT_TO_DRIVER,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.SENT_TO_DRIVER.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.SENT_TO_DRIVER.primaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.SENT_TO_DRIVER.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = ShipmentStatus.SENT_TO_DRIVER.getAppCounterpart(requireContext())
            }
            ShipmentStatus.CONFIRMED_BY_DRIVER.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.CONFIRMED_BY_DRIVER.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.CONFIRMED_BY_DRIVER.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.CONFIRMED_BY_DRIVER,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.CONFIRMED_BY_DRIVER.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.CONFIRMED_BY_DRIVER.primaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.CONFIRMED_BY_DRIVER.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = ShipmentStatus.CONFIRMED_BY_DRIVER.getAppCounterpart(requireContext())
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkInteruptedAllImg).setVisibility(View.GONE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).setVisibility(View.GONE)
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setVisibility(View.VISIBLE)
                // Unlike the other branches, the start button here keeps this status's own colour,
                // not the colour of the status it leads to.
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.CONFIRMED_BY_DRIVER.primaryColor))
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).setVisibility(View.VISIBLE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).text =  getLocalizedStatusName(ShipmentStatus.WORK_STARTED,localizedStatusList)
                startActionStatus = ShipmentStatus.WORK_STARTED
            }
            ShipmentStatus.ON_THE_WAY.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.ON_THE_WAY.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.ON_THE_WAY.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.ON_THE_WAY,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.ON_THE_WAY.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.ON_THE_WAY.primaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.ON_THE_WAY.primaryColor))
                var statusName = ShipmentStatus.ON_THE_WAY.getAppCounterpart(requireContext())

                // The progress text is finishedStopCount over the stop count, then the status
                // name. With 4 stops and 1 departed, bindStops leaves the count at 2 and this
                // reads 2/4; with all 4 departed it reads 4/4. This branch needs stops to be
                // non-null.
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = "${finishedStopCount}/${shipment.stops!!.size}\n"+statusName
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setVisibility(View.VISIBLE)
                // The start button takes the colour of WORK_FINISHED, the status it applies here,
                // and allStopsDeparted still gates that change.
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_FINISHED.primaryColor))
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).setVisibility(View.VISIBLE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).text =  getLocalizedStatusName(ShipmentStatus.WORK_FINISHED,localizedStatusList)
                view!!.findViewById<ImageView>(ViewIds.mWorkInteruptedAllImg).setVisibility(View.VISIBLE)
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkInteruptedAllImg).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_INTERRUPTED.primaryColor))
                view!!.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).setVisibility(View.VISIBLE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).text =  getLocalizedStatusName(ShipmentStatus.WORK_INTERRUPTED,localizedStatusList)
                startActionStatus =  ShipmentStatus.WORK_FINISHED
                interruptActionStatus =  ShipmentStatus.WORK_INTERRUPTED
            }
            ShipmentStatus.WORK_RESUMED.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_RESUMED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_RESUMED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.WORK_RESUMED,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.WORK_RESUMED.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.WORK_RESUMED.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.WORK_RESUMED.primaryColor))
                var statusName = ShipmentStatus.WORK_RESUMED.getAppCounterpart(requireContext())
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = "${finishedStopCount}/${shipment.stops!!.size}\n"+statusName
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setVisibility(View.VISIBLE)
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.ON_THE_WAY.primaryColor))
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).setVisibility(View.VISIBLE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).text =  getLocalizedStatusName(ShipmentStatus.ON_THE_WAY,localizedStatusList)
                view!!.findViewById<ImageView>(ViewIds.mWorkInteruptedAllImg).setVisibility(View.GONE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).setVisibility(View.GONE)
                startActionStatus =  ShipmentStatus.ON_THE_WAY
            }
            ShipmentStatus.WORK_STARTED.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_STARTED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_STARTED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.WORK_STARTED,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.WORK_STARTED.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.WORK_STARTED.primaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.WORK_STARTED.primaryColor))
                var statusName = ShipmentStatus.WORK_STARTED.getAppCounterpart(requireContext())
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = "${finishedStopCount}/${shipment.stops!!.size}\n"+statusName
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setVisibility(View.VISIBLE)
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.ON_THE_WAY.primaryColor))
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).setVisibility(View.VISIBLE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).text =  getLocalizedStatusName(ShipmentStatus.ON_THE_WAY,localizedStatusList)
                view!!.findViewById<ImageView>(ViewIds.mWorkInteruptedAllImg).setVisibility(View.VISIBLE)
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkInteruptedAllImg).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_INTERRUPTED.primaryColor))
                view!!.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).setVisibility(View.VISIBLE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).text =  getLocalizedStatusName(ShipmentStatus.WORK_INTERRUPTED,localizedStatusList)
                startActionStatus =  ShipmentStatus.ON_THE_WAY
                interruptActionStatus =  ShipmentStatus.WORK_INTERRUPTED
            }
            ShipmentStatus.REJECTED_BY_DRIVER.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.REJECTED_BY_DRIVER.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.REJECTED_BY_DRIVER.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.REJECTED_BY_DRIVER,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.REJECTED_BY_DRIVER.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.REJECTED_BY_DRIVER.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.REJECTED_BY_DRIVER.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = ShipmentStatus.REJECTED_BY_DRIVER.getAppCounterpart(requireContext())
            }
            ShipmentStatus.WORK_INTERRUPTED.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_INTERRUPTED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_INTERRUPTED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.WORK_INTERRUPTED,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.WORK_INTERRUPTED.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.WORK_INTERRUPTED.primaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.WORK_INTERRUPTED.primaryColor))
                var statusName = ShipmentStatus.WORK_INTERRUPTED.getAppCounterpart(requireContext())
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = "${finishedStopCount}/${shipment.stops!!.size}\n"+statusName
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setVisibility(View.VISIBLE)
                view!!.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_RESUMED.primaryColor))
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).setVisibility(View.VISIBLE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).text =  getLocalizedStatusName(ShipmentStatus.WORK_RESUMED,localizedStatusList)
                view!!.findViewById<ImageView>(ViewIds.mWorkInteruptedAllImg).setVisibility(View.GONE)
                view!!.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).setVisibility(View.GONE)
                startActionStatus =  ShipmentStatus.WORK_RESUMED
            }
            ShipmentStatus.CANCELLED.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.CANCELLED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.CANCELLED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.CANCELLED,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.CANCELLED.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.CANCELLED.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.CANCELLED.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = ShipmentStatus.CANCELLED.getAppCounterpart(requireContext())
            }
            ShipmentStatus.WORK_FINISHED.name -> {
                view!!.findViewById<AppCompatTextView>(ViewIds.mShadowHalf).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_FINISHED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),ShipmentStatus.WORK_FINISHED.secondaryColor))
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).text = getLocalizedStatusName(ShipmentStatus.WORK_FINISHED,localizedStatusList)
                view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel).setTextColor(ContextCompat.getColor(requireContext(),
                        ShipmentStatus.WORK_FINISHED.primaryColor))

                view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.WORK_FINISHED.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).setSupportBackgroundTintList(ContextCompat.getColorStateList(requireContext(),
                        ShipmentStatus.WORK_FINISHED.primaryColor))

                view!!.findViewById<AppCompatTextView>(ViewIds.vStatus).text = ShipmentStatus.WORK_FINISHED.getAppCounterpart(requireContext())
            }
        }
        AnimatedToolbarHost.ToolbarAnimations.initSearchLayout(this)

    }


    /**
     * finishedStopCount starts at 1 and adds one per departed stop, which gives the position of
     * the current stop. When no stop remains, it is set to the stop count instead. Example: 5
     * stops with 2 departed gives 3 and lists 3 stops. With all 5 departed the count is 5, the
     * finished label shows and the action bar fades in. A non-null empty list gives 0 and also
     * shows the finished label. A null list shows only the empty layout and leaves the count
     * alone.
     */
    private fun bindStops(stops: ArrayList<RouteStop>?) {
        if (stops != null) {
            view!!.findViewById<RelativeLayout>(ViewIds.mNotEmptyRL).setVisibility(View.VISIBLE)
            view!!.findViewById<PercentRelativeLayout>(ViewIds.vActions).setVisibility(View.VISIBLE)
            view!!.findViewById<RelativeLayout>(ViewIds.mEmptyRL).visibility = View.GONE
            finishedStopCount = 1
            val remainingStops = ArrayList<RouteStop>()
            stops.forEach {
                if (it.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE.name || it.stopStatusMasterDataRecord.stopStatus == StopStatus.DEPARTURE_FROM_DESTINATION.name) {
                    finishedStopCount++
                } else {
                    remainingStops.add(it)
                }
            }
            if(remainingStops.size>0){

                // Marks the first stop still to be served. The adapter receives only the remaining
                // stops, so this stop is the top row.
                remainingStops[0].active = 1
                view!!.findViewById<TextView>(ViewIds.mFinishedTV).setVisibility(View.GONE)
                view!!.findViewById<View>(ViewIds.mFinishedTVLine).setVisibility(View.GONE)
            }else{
                finishedStopCount = stops.size

                view!!.findViewById<TextView>(ViewIds.mFinishedTV).setVisibility(View.VISIBLE)
                view!!.findViewById<View>(ViewIds.mFinishedTVLine).setVisibility(View.VISIBLE)


                val animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
                view!!.findViewById<PercentRelativeLayout>(ViewIds.vActions).startAnimation(animation)

            }
            // toList() hands the adapter a separate read-only copy, so later changes to
            // remainingStops do not reach it.
            stopsAdapter.setItems(remainingStops.toList());
        }else{
            view!!.findViewById<RelativeLayout>(ViewIds.mNotEmptyRL).setVisibility(View.GONE)
            view!!.findViewById<PercentRelativeLayout>(ViewIds.vActions).setVisibility(View.GONE)
            view!!.findViewById<RelativeLayout>(ViewIds.mEmptyRL).visibility = View.VISIBLE

        }
    }


    /**
     * Stores the activity for getHostActivity before inflating. Inflation goes through the inflate
     * extension on the container, so a null container gives no view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                          savedInstanceState: Bundle?): View? {
        setHostActivity(activity)

        return container?.inflate(R.layout.fragment_active_shipment)

    }

    /**
     * Reloads when the page becomes visible, except right after a reload. A hint that arrives
     * while skipNextResume is set, or one that hides the page, only clears the flag. Example:
     * onResume reloads and sets the flag, the next visible hint clears it without reloading, and a
     * later visible hint reloads again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !skipNextResume) {
            refreshShipment()
        } else {
            skipNextResume = false
        }
    }

    /**
     * Wires the stop list, the FAB that opens the status panel, the screen root whose tap closes
     * it, the four action views, and the header that opens the detail screen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<RecyclerView>(ViewIds.vStops) .setAdapter(stopsAdapter);
        view.findViewById<RecyclerView>(ViewIds.vStops).setLayoutManager(LinearLayoutManager(requireContext()));
        view.findViewById<RecyclerView>(ViewIds.vStops).setTag("tag");

        view.findViewById<FloatingActionButton>(ViewIds.mFabStatus).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AnimatedToolbarHost.ToolbarAnimations.showSearch(this@ActiveShipmentFragment)
            }
        })

        alignToBottomPreLollipop(view.findViewById<FloatingActionButton>(ViewIds.mFabStatus))
        view.findViewById<PercentRelativeLayout>(ViewIds.vActiveScreen).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@ActiveShipmentFragment.hideBar()
            }
        })

        // Each action view passes itself so handleStatusAction can tell start from interrupt. It
        // also passes its action label's text for the confirmation dialog, so the image and the
        // text of one action show the same wording.
        view.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleStatusAction(view.findViewById<AppCompatImageView>(ViewIds.mWorkStartedAllImg), false, view.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).text.toString())
            }
        })

        view.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleStatusAction(view.findViewById<TextView>(ViewIds.mAllWorkStartedAllText), false, view.findViewById<TextView>(ViewIds.mAllWorkStartedAllText).text.toString())
            }
        })

        view.findViewById<AppCompatImageView>(ViewIds.mWorkInteruptedAllImg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleStatusAction(view.findViewById<AppCompatImageView>(ViewIds.mWorkInteruptedAllImg), false, view.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).text.toString())
            }
        })

        view.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleStatusAction(view.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText), false, view.findViewById<TextView>(ViewIds.mAllWorkInteruptedAllText).text.toString())
            }
        })
        view.findViewById<PercentRelativeLayout>(ViewIds.mShipHeader).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openShipmentDetail()
            }
        })

        // Sets up the status panel for the toolbar helpers once the views exist.
        AnimatedToolbarHost.ToolbarAnimations.initSearchLayout(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Applies the app fonts to the view tree built in onViewCreated. Dialogs and snackbars get
        // their fonts separately where they are created.
        applyFontsToView(requireContext(), view as ViewGroup)
        super.onActivityCreated(savedInstanceState)

    }


    /**
     * Reloads on every resume and listens for the heartbeat refresh key on the main thread. A new
     * subscription is made each time, the previous one released first, and released in onStop.
     */
    override fun onResume() {
        super.onResume()
        animateDetailButton()
        // Runs on every resume, so changes stored while the screen was away are shown.
        refreshShipment()

        writeLog(TAG, "onResume", getLogInfo())
        heartbeatSubscription?.unsubscribe()
        heartbeatSubscription = ObjectEventBus
                .instance
                .bufferedEvents.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Any?> {
                    override fun call(event: Any?) {
                        // Only the refresh key triggers a reload, and every other event on the bus
                        // is ignored. The test uses equals, so an equal key object also matches.
                        if (event == HeartbeatService.shipmentRefreshKey) {
                            refreshShipment()
                        }
                    }
                })
    }

    /**
     * Listening ends at onStop, not onPause, so refresh events still reload the screen while it is
     * paused but visible.
     */
    override fun onStop() {
        super.onStop()
        writeLog(TAG, "onStop", getLogInfo())
        heartbeatSubscription?.unsubscribe()

        subscription?.unsubscribe()
    }


    /**
     * Set in onCreateView and returned by getHostActivity. It is null until the first view is
     * created.
     */
    private var attachedActivity: Activity? = null

    override fun getHostActivity(): Activity? {
        return attachedActivity
    }

    fun setHostActivity(activity: Activity?) {
        this.attachedActivity = activity
    }

    /**
     * Storage for the AnimatedToolbarHost setters. searchHeight is returned by getFabHeight, and
     * filterOffset, set as the filter bottom margin, by getFilterOffset.
     */
    private var searchOffset   = 0.0f
    private var searchHeight    = 0.0f
    private var filterOffset   = 0.0f

    override fun setFilterBottomMargin(y: Float) {
        filterOffset = y
    }

    /**
     * isBarShown reads this back.
     */
    override fun setSearchVisible(visible: Boolean) {
        searchVisible = visible
    }

    /**
     * getSearchOffset and getActionsOffset both read this back.
     */
    override fun setSearchBottomOffset(y: Float) {
        searchOffset = y
    }

    /**
     * The translation is kept in searchTranslation and returned by getBottomMargin.
     */
    override fun setSearchTranslation(y: Int) {
        searchTranslation = y
    }

    override fun setSearchHeight(height: Float) {
        searchHeight = height
    }

    /**
     * Returns the same vStatusActions view as getFilterLayout but attaches StatusActionsNoOpClick.
     * Each call replaces the listener, so whichever getter ran last decides which no-op object is
     * attached. Any click listener makes the panel clickable, so taps land on the panel instead of
     * passing to the views behind it.
     */
    override fun getSearchLayout(): PercentRelativeLayout {
        val  actions = view!!.findViewById<PercentRelativeLayout>(ViewIds.vStatusActions)

        actions.setOnClickListener(StatusActionsNoOpClick)
        return actions
    }

    override fun getSearchOffset(): Float {
        return searchOffset
    }

    override fun getFabHeight(): Float {
        return searchHeight
    }


    /**
     * A no-argument Handler uses the Looper of the thread that constructs the fragment, so work
     * posted to it runs on that thread.
     */
    private val actionsHandler = Handler()
    override fun getActionsHandler(): Handler {
        return actionsHandler
    }

    override fun getSearchHandler(): Handler {
        return searchHandler
    }

    override fun getSearchLabel(): TextView {
        return view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel)
    }

    override fun getBottomMargin(): Int {
        return searchTranslation
    }

    /**
     * Returns the same view as getActionsLayout.
     */
    override fun getFilterActionsLayout(): PercentRelativeLayout {
        return view!!.findViewById<PercentRelativeLayout>(ViewIds.vActions)
    }

    override fun isBarShown(): Boolean {
        return searchVisible
    }

    override fun getActionsLayout(): PercentRelativeLayout? {
        return view?.findViewById<PercentRelativeLayout>(ViewIds.vActions)
    }

    /**
     * getFab and getFilterFab return the same status FAB.
     */
    override fun getFab(): FloatingActionButton {
        return view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus)
    }

    override fun getFilterFab(): FloatingActionButton {
        return view!!.findViewById<FloatingActionButton>(ViewIds.mFabStatus)
    }

    /**
     * Same panel as getSearchLayout, but with ActionsNoOpClick attached.
     */
    override  fun getFilterLayout(): PercentRelativeLayout{
        val  actions = view!!.findViewById<PercentRelativeLayout>(ViewIds.vStatusActions)

        actions.setOnClickListener(ActionsNoOpClick)
        return actions
    }

    override fun getFilterOffset(): Float {
        return filterOffset
    }

    override fun getFilterLabel(): TextView {
        return view!!.findViewById<AppCompatTextView>(ViewIds.vStatusInfoLabel)
    }

    override fun isFilterVisible(): Boolean {
        return filterVisible
    }

    /**
     * setFilterVisible and setActionsVisible both write filterVisible, which isFilterVisible
     * reads.
     */
    override fun setFilterVisible(visible: Boolean) {
        filterVisible = visible
    }

    override fun setFilterHeight(height: Float) {

    }

    /**
     * The translation is kept in filterTranslation and returned by getFilterMargin.
     */
    override fun setFilterTranslation(y: Int) {
        filterTranslation = y
    }

    override fun getFilterMargin(): Int {
        return filterTranslation
    }

    /**
     * The actions offset is the search offset; no separate value is kept.
     */
    override fun getActionsOffset() = searchOffset
    override fun setActionsVisible(visible: Boolean) { filterVisible = visible }
    override fun notifySearchShown() {}
    override fun notifyFilterShown() {}
    /**
     * hideBar and toDp delegate to the shared toolbar helpers with this fragment as host. Taps on
     * the screen root and every confirmed status change call hideBar.
     */
    override fun hideBar() = AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)
    override fun toDp(px: Int) = AnimatedToolbarHost.ToolbarAnimations.convertToDp(this, px)

    /**
     * The toolbar helpers write these flags and translations through the setters above. The flags
     * start false and the translations start at 0.
     */
    private var searchVisible         = false
    private var filterVisible         =  false
    private var subscription: Subscription? = null
    private var heartbeatSubscription: Subscription? = null
    private var searchTranslation     = 0
    private var filterTranslation      = 0

    private val   TAG           : String  =  ActiveShipmentFragment::class.java.canonicalName
    /**
     * One adapter serves the fragment's whole life. onViewCreated attaches it to each new view,
     * and bindStops replaces its items on every reload.
     */
    private val   stopsAdapter  =  TrackItemAdapter(TrackItemAdapter.activeStopsType)

    /**
     * Serialises the shipment for both the detail screen extra and the queued record.
     */
    private val   gson            = Gson()
    /**
     * Recomputed by bindStops and read by the progress text in bindStatusViews.
     */
    private var finishedStopCount = 1

    /**
     * getSearchHandler returns it. It is bound to the constructing thread's Looper like
     * actionsHandler.
     */
    private val     searchHandler     = Handler()
}
