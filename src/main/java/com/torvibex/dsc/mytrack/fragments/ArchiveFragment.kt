/*
 * Shows the archive of messages: messages stored in AppPreferences are filtered to read ones plus
 * those sent from the device, sorted newest first with NewMessagesFragment's comparator, and shown
 * in a vertical list through a TrackItemAdapter. The list is rebuilt from storage on onResume and
 * on every ObjectEventBus event. Swipe-to-refresh only queues a GetMessagesJob. The bus
 * subscription is opened in onViewCreated and released in onDestroyView, and the new-message
 * button of the shared layout is hidden.
 */
package com.torvibex.dsc.mytrack.fragments

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addGetJobInBackground
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetMessagesJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.model.Message
import com.torvibex.dsc.mytruck.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.Observer
import rx.schedulers.Schedulers

class ArchiveFragment : Fragment() {

    val logTag: String = ArchiveFragment::class.java.canonicalName

    private var subscription: Subscription? = null
    /**
     * Belongs to the fragment rather than its view, so it keeps its items when the view is
     * recreated; onViewCreated attaches it to each new RecyclerView.
     */
    private var adapter = TrackItemAdapter(TrackItemAdapter.messagesType)

    private fun requestArchiveData() {
        writeLog(logTag, "getData", getLogInfo())
        // Only queues the job; the visible list changes when refreshArchiveList next runs, from
        // onResume or a bus event.
        JobManagerProvider.getJobManager(activity).addGetJobInBackground(GetMessagesJob(), this.requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Without a container this returns null, no view exists and onViewCreated is not called.
        return container?.inflate(R.layout.fragment_new_messages)
    }

    fun refreshArchiveList() {

        // When nothing is stored, the adapter keeps whatever items it already had.
        val storedArchiveMessages = AppPreferences.getInstance(requireContext()).messages

        if (storedArchiveMessages != null) {
            val archiveList = mutableListOf<Message>()

            // Archive holds read messages and those sent from the device
            storedArchiveMessages.forEach {
                // An unread message sent from the device is included, and so is a read incoming
                // one. An unread incoming message is left out; that is exactly the set
                // NewMessagesFragment shows outside ShipmentDetailActivity.
                if (it.read || it.direction == "MOBILE_TO_BACKEND") {
                    archiveList.add(it)
                }
            }
            // The comparator parses timestampNetwork on every comparison.
            archiveList.sortWith(NewMessagesFragment.MessageDateComparator())
            adapter.setItems(archiveList.toList())

        }
        // Stops the pull-to-refresh spinner whether or not anything was stored. It is skipped
        // without error if view is null.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)?.isRefreshing = false
    }

        override fun onResume() {
            super.onResume()
            writeLog(logTag, "onResume", getLogInfo())
            // Rebuilding on each resume picks up messages saved while the fragment was not
            // visible.
            refreshArchiveList()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<FloatingActionButton>(ViewIds.mFabNewMessage).visibility =
                View.GONE
            view.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)
                .setOnRefreshListener {
                    writeLog(logTag, "swipeToRefreshsYSlOG", getLogInfo())
                    requestArchiveData()
                }
            view.findViewById<RecyclerView>(ViewIds.mNewMessages).adapter = adapter
            view.findViewById<RecyclerView>(ViewIds.mNewMessages).layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            writeLog("itemsCount:", adapter.itemCount.toString(), getLogInfo())
            // The payload of every event is ignored, and any event triggers a rebuild. observeOn
            // keeps refreshArchiveList on the main thread, where it touches views.
            subscription =

                ObjectEventBus.instance
                    .bufferedEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(
                        object : Observer<Any> {
                            // After onError, RxJava delivers no more events, so the list stops
                            // auto-refreshing until the view is recreated.
                            override fun onError(e: Throwable?) {
                                writeLog("RxBus", " error in subsribe of Syslog fragment")

                            }

                            override fun onNext(t: Any?) {


                                refreshArchiveList()
                                writeLog("RxBus", "message sent")
                            }

                            override fun onCompleted() {

                            }
                        })

        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            applyFontsToView(requireContext(), view as ViewGroup)

            super.onActivityCreated(savedInstanceState)
        }

        override fun onDestroyView() {
            // Unsubscribing here keeps later events from calling refreshArchiveList after the view
            // is gone.
            subscription?.unsubscribe()
            super.onDestroyView()
        }
    }
