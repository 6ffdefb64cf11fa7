/*
 * Shows the cached route stops in a vertical list, in the same way as the orders screen but
 * without sorting. The RecyclerView gets the fragment-level adapter and a linear layout manager.
 * The stops from AppPreferences are then passed straight to the adapter.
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
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytruck.R

class StopsFragment: Fragment() {
    private val adapter = TrackItemAdapter(TrackItemAdapter.stopsType)

    // подготоваливаем данные для вставки в наш адаптер через этот метод
    private fun updateStops(stops : ArrayList<RouteStop>) {
        // The list is handed over exactly as stored, with no ordering applied.
        this.adapter.setItems(stops)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns null when there is no container to inflate into.
        return container?.inflate(R.layout.fragment_stops)
    }

    /**
     * Attaches the adapter and layout manager, then loads the stored stops. A null value skips the
     * update. Unlike the orders screen, an empty list is still passed to the adapter and clears
     * it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // инитим RecycleView
        view.findViewById<RecyclerView>(ViewIds.vStops).apply {
            this.adapter = this@StopsFragment.adapter
        }
        view.findViewById<RecyclerView>(ViewIds.vStops).apply {
            this.layoutManager = LinearLayoutManager(requireContext())
        }
        // заполняем его данными
        AppPreferences.getInstance(requireContext()).stops?.let { updateStops(it) }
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
