/*
 * Lists messages stored in AppPreferences through a TrackItemAdapter, filtered by the host
 * activity. In ShipmentDetailActivity it shows only messages for shipmentId. Elsewhere it shows
 * only unread incoming messages, the complement of ArchiveFragment's list. onViewCreated resolves
 * shipmentId from the host activity or from the first active stored shipment, and it decides
 * whether the new-message button shows. That button opens NewMessageActivity for the id. Bus
 * events "messageLoading" and "messagesLoaded" switch between the progress bar and the list, and
 * the second one also rebuilds the list.
 */
package com.torvibex.dsc.mytrack.fragments

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.torvibex.dsc.mytrack.App
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.activities.MessagesActivity
import com.torvibex.dsc.mytrack.activities.NewMessageActivity
import com.torvibex.dsc.mytrack.activities.ShipmentDetailActivity
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addGetJobInBackground
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.toShipmentIsActive
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetMessagesJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.model.Message
import com.torvibex.dsc.mytruck.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Locale

class NewMessagesFragment : Fragment() {

    val logTag: String = NewMessagesFragment::class.java.canonicalName

    private val rxBus = ObjectEventBus.instance
    private var subscription: Subscription? = null
    /**
     * Kept across view recreations; onViewCreated reattaches it to each new RecyclerView.
     */
    private var adapter = TrackItemAdapter(TrackItemAdapter.messagesType)

    private fun requestNewMessagesData() {
        writeLog(logTag, "getData", getLogInfo())
        JobManagerProvider.getJobManager(activity).addGetJobInBackground(GetMessagesJob(), this.requireContext())
    }

    private fun startNewMessageActivity(shipmentId: String?) {
        val intent = Intent(activity, NewMessageActivity::class.java)
        // NewMessageActivity receives the shipment id under the key "id", and the value may be
        // null.
        intent.putExtra("id", shipmentId)
        requireContext().startActivity(intent)
    }

    /**
     * Set in onViewCreated and read later by the list filter and the button click, so both use the
     * id resolved for the current view.
     */
    private var shipmentId: String? = null

    fun getShipmentId(): String? {
        return shipmentId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return container?.inflate(R.layout.fragment_new_messages)
    }

    /**
     * Returns the id of the first active shipment in stored order. Returns null when activity is
     * null, nothing is stored or none is active.
     */
    private fun findActiveShipmentId(): String? {
        // Skipping the lookup when detached avoids requireContext throwing.
        if (activity != null) {

            val storedShipments = AppPreferences.getInstance(requireContext()).shipments
            storedShipments?.forEach {
                // The first match wins. With stored shipments [inactive A, active B, active C],
                // the result is B.
                if (it.shipmentStatusMasterData.status.toShipmentIsActive()) {
                    return it.id
                }
            }
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        writeLog(logTag, "onResume", getLogInfo())
        val app = requireActivity().application as App
        // When the app is initialized, the list is hidden behind the progress bar and waits for a
        // "messagesLoaded" event. Only otherwise is it rebuilt from storage right away.
        if (app.initialized) {
            view!!.findViewById<ProgressBar>(ViewIds.mProgress).visibility = View.VISIBLE
            view!!.findViewById<RecyclerView>(ViewIds.mNewMessages).visibility = View.GONE
        } else {
            refreshNewMessagesList()
        }
    }

    fun refreshNewMessagesList() {

        val storedNewMessages = AppPreferences.getInstance(requireContext()).messages

        if (storedNewMessages != null) {
            val newMessages = mutableListOf<Message>()

            storedNewMessages.forEach {
                // Read state and direction are ignored here. The shipment id comes from
                // msgUpdateJson when that is present, otherwise from the message's own shipment.
                // For example, a message whose msgUpdateJson.shipment.id equals shipmentId is
                // listed even if its own shipment differs.
                if (activity is ShipmentDetailActivity) {
                    if (it.msgUpdateJson == null) {
                        if (it.shipment != null && (it.shipment?.id == shipmentId)) {
                            newMessages.add(it)
                        }
                    } else if (it.msgUpdateJson?.shipment != null && (it.msgUpdateJson?.shipment?.id == shipmentId)) {
                        newMessages.add(it)
                    }
                } else if (it.read || it.direction == "MOBILE_TO_BACKEND") {
                } else {
                    // Reached only outside ShipmentDetailActivity, for unread messages that were
                    // not sent from the device.
                    newMessages.add(it)
                }
            }

            newMessages.sortWith(MessageDateComparator())
            adapter.setItems(newMessages.toList())

        }

        // Stops the pull-to-refresh spinner even when nothing was stored.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)?.isRefreshing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
            .setOnRefreshListener {
                writeLog(logTag, "swipeToRefreshsYSlOG", getLogInfo())
                requestNewMessagesData()
            }
        // Outside MessagesActivity the shipment comes from the detail screen and the new-message button is hidden
        try {
            // The cast throws for any other host activity, and the !! throws when messageId
            // is null. Both cases land in the catch.
            val messagesActivity =
                activity as MessagesActivity
            shipmentId = messagesActivity.messageId!!
        } catch (e: Exception) {

            // For any other host activity, shipmentId keeps its previous value before the fallback
            // below.
            if (activity is ShipmentDetailActivity) {
                val detailActivity =
                    activity as ShipmentDetailActivity
                shipmentId = detailActivity.shipment.id


            }
            // This hiding is provisional; the check further down can show the button again.
            view.findViewById<FloatingActionButton>(ViewIds.mFabNewMessage).visibility =
                View.INVISIBLE
        }

        // isNullOrEmpty treats an empty id like a missing one, so either falls back to the stored
        // active shipment.
        if (shipmentId.isNullOrEmpty()) {
            shipmentId = findActiveShipmentId()
        }

        // This decides the final visibility. For example, in ShipmentDetailActivity with shipment
        // id "S1", the catch hides the button and this branch shows it again.
        if (shipmentId.isNullOrEmpty()) {
            view.findViewById<FloatingActionButton>(ViewIds.mFabNewMessage).visibility =
                View.INVISIBLE
        } else {
            view.findViewById<FloatingActionButton>(ViewIds.mFabNewMessage).visibility =
                View.VISIBLE
        }
        view.findViewById<RecyclerView>(ViewIds.mNewMessages).adapter = adapter
        view.findViewById<RecyclerView>(ViewIds.mNewMessages).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        view.findViewById<FloatingActionButton>(ViewIds.mFabNewMessage).setOnClickListener {

            // Reads shipmentId at click time, so it uses the value resolved in the latest
            // onViewCreated.
            startNewMessageActivity(shipmentId)

        }

        // Only the two string events below have an effect; every other event is ignored. observeOn
        // runs the handlers on the main thread because they change views.
        subscription =

            rxBus
                .bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                    {

                        if (it == "messageLoading") {

                            // The list stays hidden while messages are loading.
                            getView()!!.findViewById<ProgressBar>(ViewIds.mProgress).visibility = View.VISIBLE
                            getView()!!.findViewById<RecyclerView>(ViewIds.mNewMessages).visibility = View.GONE
                        }
                        if (it == "messagesLoaded") {

                            getView()!!.findViewById<ProgressBar>(ViewIds.mProgress).visibility = View.GONE
                            getView()!!.findViewById<RecyclerView>(ViewIds.mNewMessages).visibility = View.VISIBLE
                            // Rebuilds from storage once loading reports completion.
                            refreshNewMessagesList()
                        }
                    }, {
                        // After an error, RxJava delivers no more events to this subscription.
                        writeLog("MainActivity", "mSubscription onError " + it.message, getLogError())
                    }
                )

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        applyFontsToView(requireContext(), view as ViewGroup)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        // Stops bus events from reaching the view once it is destroyed.
        subscription?.unsubscribe()
        super.onDestroyView()
    }

    /**
     * Orders messages by timestampNetwork, newest first. If a is later than b, then dateB < dateA
     * gives -1 and a sorts ahead of b. Equal instants give 0.
     */
    class MessageDateComparator : Comparator<Message> {
        // Newest first
        override fun compare(a: Message, b: Message): Int {


            // A new formatter is built on each comparison. 'Z' expects an RFC 822 offset such as
            // +0100, and a timestamp that does not match makes parse throw, which aborts the sort.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
            val dateA = sdf.parse(a.timestampNetwork).time
            val dateB = sdf.parse(b.timestampNetwork).time

            return if (dateB < dateA) {
                -1
            } else if (dateB == dateA) {
                0
            } else {
                1
            }

        }
    }
}
