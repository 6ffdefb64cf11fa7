/*
 * A tab that lists every shipment kept in AppPreferences through one TrackItemAdapter. The adapter
 * lives as long as the fragment, and each new view attaches to it. refreshShipments reads the
 * stored list again and hands it to the adapter. A visibility change, onResume, or a refresh event
 * from the bus can trigger it. The bus subscription opens in onResume and closes in onStop.
 */
package com.torvibex.dsc.mytrack.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.services.HeartbeatService
import com.torvibex.dsc.mytruck.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Tab with every stored shipment; ShipmentDelegate opens a tapped one in ShipmentDetailActivity.
 * Like the active tab, the list is reloaded on resume, when the tab becomes visible and when
 * HeartbeatService.shipmentRefreshKey arrives on the ObjectEventBus.
 */
class AllShipmentsFragment : Fragment() {
    /**
     * Created with the fragment, not the view, so it keeps its items while the view is rebuilt.
     */
    private val adapter = TrackItemAdapter(TrackItemAdapter.shipmentsType)
    /**
     * Held so onStop can end the bus listener that onResume started.
     */
    private var subscription: Subscription? = null

    /**
     * Does nothing once the fragment is detached. A missing stored list empties the adapter.
     */
    fun refreshShipments() {
        // setUserVisibleHint can arrive while the fragment has no context. Without this check,
        // requireContext would throw.
        if (context == null) return
        adapter.setItems(AppPreferences.getInstance(requireContext()).shipments ?: arrayListOf<Shipment>())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container there is no view, so onViewCreated and the font step never run.
        return container?.inflate(R.layout.fragment_all_shipments)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.mAllShipments).apply {
            this.adapter = this@AllShipmentsFragment.adapter
            this.layoutManager = LinearLayoutManager(requireContext())
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) refreshShipments()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The layout root must be a ViewGroup for this cast. Fonts are applied before the base
        // call.
        applyFontsToView(requireContext(), view as ViewGroup)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        refreshShipments()
        // Events are moved to the main thread, because the adapter may only change there. Only an
        // event equal to shipmentRefreshKey reloads the list.
        subscription = ObjectEventBus.instance.bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { if (it == HeartbeatService.shipmentRefreshKey) refreshShipments() }
    }

    override fun onStop() {
        super.onStop()
        subscription?.unsubscribe()
    }
}
