/*
 * Shows the cached delivery orders in a vertical list. The view is inflated into the container,
 * and the RecyclerView gets the fragment's own adapter and a linear layout manager. The orders
 * stored in AppPreferences are then sorted and handed to that adapter. Fonts are applied once the
 * activity is created.
 */
package com.torvibex.dsc.mytrack.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.adapters.OrderComparator
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytruck.R
import java.util.Collections

class OrdersFragment: Fragment() {
    /**
     * Created with the fragment, not with its view, so a rebuilt view is given this same adapter
     * and the items it already holds.
     */
    private val adapter = TrackItemAdapter(TrackItemAdapter.ordersType)

    // готовим метод для заливания в адаптер
    private fun updateOrders(orders : ArrayList<DeliveryOrder>?) {
        if (orders != null) {
            // Collections.sort reorders the given list in place, so the list read from
            // AppPreferences is itself left in comparator order before the adapter receives it.
            Collections.sort(orders, OrderComparator(false))
            this.adapter.setItems(orders)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null container the safe call yields null, and no view is created.
        return container?.inflate(R.layout.fragment_orders)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // инитим RW и передаем в него адаптер
        view.findViewById<RecyclerView>(ViewIds.mOrders).apply {
            this.adapter = this@OrdersFragment.adapter
        }
        view.findViewById<RecyclerView>(ViewIds.mOrders).apply {
            this.layoutManager = LinearLayoutManager(requireContext())
        }
        // получаем данные об ордерах из кеша и подставлаяем их в адаптер через подготовленный метод
        val orders = AppPreferences.getInstance(requireContext()).allOrders
        // The size check guards orders[0] below. An empty cached list leaves the adapter
        // untouched, and so does a null one.
        if (orders != null && orders.size > 0) {
            updateOrders(orders)
            writeLog("orders:", orders[0].id, getLogInfo())
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // подключаем шрифты
        applyFontsToView(requireContext(), view as ViewGroup)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
