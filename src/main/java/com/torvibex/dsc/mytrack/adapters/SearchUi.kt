/*
 * Searches the shipments, stops and orders held by AppPreferences for a query and shows the
 * matches in a RecyclerView placed just below a SearchView. The SearchUi implementer supplies the
 * menu items and the search view, while SearchHelper holds the logic and the interface's default
 * methods delegate to it. updateSearchResults collects matches into three per-kind lists and calls
 * showResults after each match. It then merges the lists under header items into one flat list for
 * a new TrackItemAdapter, and places and sizes the recycler. SearchHelper keeps no state of its
 * own; everything it touches is passed in or read from AppPreferences.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.MenuItem
import android.view.View
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.font.normalizeUnicode
import com.torvibex.dsc.mytrack.model.BaseItem
import com.torvibex.dsc.mytrack.model.TrackingItem
import com.torvibex.dsc.mytruck.R

/**
 * Implemented by a screen that hosts the search menu; its two default methods forward to
 * SearchHelper with the implementer as the ui argument.
 */
interface SearchUi {
    /**
     * Stateless holder, so the same helper serves any number of SearchUi implementers.
     */
    object SearchHelper {

        /**
         * Rebuilds the whole result list on every call, so it can be invoked for each query
         * change. Nothing is kept from earlier calls except the recycler's own views.
         */
        fun updateSearchResults(ui: SearchUi, query: String, context: Context, searchRecycler: RecyclerView, searchView: SearchView?) {
            // Each searched field is also passed through normalizeUnicode before a
            // case-insensitive contains, so query and text are compared in the same form. Every
            // match test first checks that the query is not empty, so an empty query matches
            // nothing and ends with the list hidden.
            val currentQueryText: String = query.normalizeUnicode()

            val params = searchRecycler.layoutParams

            // The width is only set when a search view exists; it is made 50 px narrower than the
            // search view, e.g. 600 px gives 550 px.
            val windowWidth = searchView?.width
            if (windowWidth != null) {
                params.width = windowWidth - 50
            }

            // Assigning layoutParams back is what applies the new width to the view.
            searchRecycler.layoutParams = params

            // One list per result kind keeps the kinds apart so each can get its own header;
            // searchItems is the flat list handed to the adapter.
            val resultsShipment = ArrayList<TrackingItem>()
            val resultsStop = ArrayList<TrackingItem>()
            val resultsOrder = ArrayList<TrackingItem>()
            val searchItems = ArrayList<BaseItem>()

            // A null shipment list is treated as empty, as are null stop and order lists further
            // down.
            for (shipment in AppPreferences.getInstance(context).shipments ?: emptyList()) {
                if (currentQueryText.isNotEmpty() && shipment.name.normalizeUnicode().contains(currentQueryText, true)) {
                    val trackingItem = TrackingItem()
                    trackingItem.name = shipment.name
                    trackingItem.id = shipment.id
                    trackingItem.key = currentQueryText
                    trackingItem.itemType = TrackingItem.SHIPMENT

                    resultsShipment.add(trackingItem)

                    // showResults gets the whole list so far after each match. The default
                    // implementation appends a "line" item, so with it the list alternates match
                    // and line.
                    ui.showResults(resultsShipment)
                }
                // Stops are searched whether or not their shipment matched, so one shipment can
                // yield both a shipment entry and stop entries.
                for (stop in shipment.stops ?: emptyList()) {
                    if (currentQueryText.isNotEmpty() && stop.name.normalizeUnicode().contains(currentQueryText, true)) {
                        val trackingItem = TrackingItem()
                        trackingItem.name = context.getString(R.string.shipment_name) + "${shipment.name}" + "\n" +
                                context.getString(R.string.stop_name) + "${stop.name}"
                        trackingItem.key = currentQueryText
                        trackingItem.id = stop.id
                        trackingItem.itemType = TrackingItem.STOP

                        resultsStop.add(trackingItem)

                        ui.showResults(resultsStop)
                    }
                    // Name and city are tested separately, so a stop matching on both gives two
                    // entries, the second with an extra city line.
                    if (currentQueryText.isNotEmpty() && stop.city.normalizeUnicode().contains(currentQueryText, true)) {
                        val trackingItem = TrackingItem()
                        trackingItem.name = context.getString(R.string.shipment_name) + "${shipment.name}" + "\n" +
                                context.getString(R.string.stop_name) + "${stop.name}" + "\n" +
                                context.getString(R.string.stop_city) + "${stop.city}"
                        trackingItem.key = currentQueryText
                        trackingItem.id = stop.id
                        trackingItem.itemType = TrackingItem.STOP

                        resultsStop.add(trackingItem)

                        ui.showResults(resultsStop)
                    }
                    // All matches on one order are merged into a single entry whose label shows
                    // every field that matched.
                    for (order in stop.orders ?: emptyList()) {
                        // Kept as var because a match in any delivery note below also sets it,
                        // which makes the label start with the shipment, stop and order lines.
                        var matchName = currentQueryText.isNotEmpty() && order.name != null && order.name!!.normalizeUnicode().contains(currentQueryText, true)
                        val matchClientName = currentQueryText.isNotEmpty() && order.clientName != null && order.clientName!!.normalizeUnicode().contains(currentQueryText, true)
                        val matchCustomerName = currentQueryText.isNotEmpty() && order.customerName != null && order.customerName!!.normalizeUnicode().contains(currentQueryText, true)
                        var matchNotes = false
                        var matchPackageItemNotes = false
                        var matchPackageNotes = false

                        // Every matching note is recorded here only as a flag; the matching note
                        // texts are collected again when the label is built.
                        if (currentQueryText.isNotEmpty() && order.deliveryNotes != null && order.deliveryNotes!!.isNotEmpty()) {
                            for (dNote in order.deliveryNotes!!) {
                                if (dNote.normalizeUnicode().contains(currentQueryText, true)) {
                                    matchNotes = true
                                    matchName = true
                                }
                            }
                        }

                        // Both master-package notes and their item notes are checked; a match in
                        // either sets the matching flag plus matchName.
                        if (currentQueryText.isNotEmpty() && order.masterPackages != null && order.masterPackages!!.isNotEmpty()) {
                            for (packageDef in order.masterPackages ?: emptyList()) {
                                if (packageDef.deliveryNote != null && packageDef.deliveryNote!!.normalizeUnicode().contains(currentQueryText, true)) {
                                    matchPackageNotes = true
                                    matchName = true
                                }
                                if (packageDef.masterPackageItem != null) {
                                    for (packageItem in packageDef.masterPackageItem ?: emptyList()) {
                                        if (packageItem.deliveryNote != null && packageItem.deliveryNote!!.normalizeUnicode().contains(currentQueryText, true)) {
                                            matchPackageItemNotes = true
                                            matchName = true
                                        }
                                    }
                                }
                            }
                        }

                        // Reached when any field matched; since every note match also set
                        // matchName, the name block below always runs for note matches.
                        if (matchName || matchClientName || matchCustomerName || matchNotes || matchPackageNotes || matchPackageItemNotes) {
                            val trackingItem = TrackingItem()
                            // Each later block either appends to this label or rebuilds it from
                            // the shipment and stop lines.
                            if (matchName) {
                                trackingItem.name = context.getString(R.string.shipment_name) + "${shipment.name}" + "\n" +
                                        context.getString(R.string.stop_name) + "${stop.name}" + "\n" +
                                        context.getString(R.string.order_name) + "${order.name}"
                            }
                            // Without an order name match, the label skips the order line and goes
                            // straight from the stop line to the client line.
                            if (matchClientName) {
                                if (matchName) {
                                    trackingItem.name += "\n" + context.getString(R.string.client) + ":" + order.clientName
                                } else {
                                    trackingItem.name = context.getString(R.string.shipment_name) + "${shipment.name}" + "\n" +
                                            context.getString(R.string.stop_name) + "${stop.name}"
                                    trackingItem.name += "\n" + context.getString(R.string.client) + ":" + order.clientName
                                }
                            }
                            if (matchCustomerName) {
                                // When client and customer both match, the label is rebuilt from
                                // the shipment and stop lines plus one combined client / customer
                                // line. This replaces the text set by the two blocks above,
                                // including any order line.
                                if (matchClientName) {
                                    trackingItem.name = context.getString(R.string.shipment_name) + "${shipment.name}" + "\n" +
                                            context.getString(R.string.stop_name) + "${stop.name}"
                                    trackingItem.name += "\n" + context.getString(R.string.client) + " / " + context.getString(R.string.customer) + ":"

                                    trackingItem.name += order.clientName + " / " + order.customerName
                                } else {
                                    if (matchName) {
                                        trackingItem.name = context.getString(R.string.shipment_name) + "${shipment.name}" + "\n" +
                                                context.getString(R.string.stop_name) + "${stop.name}" + "\n" +
                                                context.getString(R.string.order_name) + "${order.name}"
                                        trackingItem.name += "\n" + context.getString(R.string.customer) + ":" + order.customerName

                                    } else {
                                        trackingItem.name = context.getString(R.string.shipment_name) + "${shipment.name}" + "\n" +
                                                context.getString(R.string.stop_name) + "${stop.name}"
                                        trackingItem.name += "\n" + context.getString(R.string.customer) + ":" + order.customerName
                                    }
                                }
                            }
                            // Appends a line with every delivery note of the order that contains
                            // the query, each after a space.
                            if (matchNotes) {
                                var notes = context.getString(R.string.deliveryNotesBig) + " :"
                                for (dNote in order.deliveryNotes!!) {
                                    if (dNote.normalizeUnicode().contains(currentQueryText, true)) {
                                        notes += " " + dNote
                                    }
                                }
                                // Since matchNotes implies matchName, the label was already set
                                // above, so this path takes the else branch and adds the notes on
                                // a new line.
                                if (trackingItem.name == "N/A") {
                                    trackingItem.name = notes
                                } else {
                                    if (trackingItem.name!!.isNotEmpty()) {
                                        trackingItem.name += "\n"
                                    }
                                    trackingItem.name += notes
                                }
                            }
                            // The non-short-circuit or evaluates both flags but gives the same
                            // result as ||.
                            if (matchPackageNotes or matchPackageItemNotes) {
                                var packageNotes = context.getString(R.string.deliveryNotesMP) + ":"
                                var packageItemNotes = context.getString(R.string.deliveryNotesMPItem) + ":"
                                // Only tracks item notes; the master-package label is always
                                // appended, even when only item notes matched, in which case it
                                // ends at its colon.
                                var empty = true
                                for (packageDef in order.masterPackages!!) {
                                    if (packageDef.deliveryNote != null && packageDef.deliveryNote!!.normalizeUnicode().contains(currentQueryText, true)) {
                                        packageNotes += " " + packageDef.deliveryNote
                                    }
                                    for (pckgItem in packageDef.masterPackageItem ?: emptyList()) {
                                        if (pckgItem.deliveryNote != null && pckgItem.deliveryNote!!.normalizeUnicode().contains(currentQueryText, true)) {
                                            packageItemNotes += " " + pckgItem.deliveryNote
                                            empty = false
                                        }
                                    }
                                }
                                // With no matching item note, the item-notes label is dropped so
                                // no bare label is shown.
                                if (empty) {
                                    packageItemNotes = ""
                                }
                                if (trackingItem.name == "N/A") {
                                    trackingItem.name = packageNotes
                                    if (packageItemNotes.isNotEmpty()) trackingItem.name += "\n" + packageItemNotes
                                } else {
                                    if (trackingItem.name!!.isNotEmpty()) {
                                        trackingItem.name += "\n"
                                    }
                                    trackingItem.name += packageNotes
                                    if (packageItemNotes.isNotEmpty()) trackingItem.name += "\n" + packageItemNotes
                                }
                            }
                            // The key stores the normalized query, not the text the user typed.
                            trackingItem.key = currentQueryText
                            trackingItem.id = order.id
                            trackingItem.itemType = TrackingItem.ORDER
                            resultsOrder.add(trackingItem)

                            ui.showResults(resultsOrder)
                        }
                    }
                }
            }

            // Each non-empty kind gets a header item with id "header" followed by its matches,
            // shipments first, then stops, then orders.
            if (resultsShipment.isNotEmpty()) {

                val shipment = TrackingItem()
                shipment.id = "header"
                shipment.name = context.resources.getString(R.string.shipments)

                searchItems.add(shipment)

                var skipLastLine = false
                for (elem in resultsShipment) {
                    // contains relies on TrackingItem equality, so entries equal to one already in
                    // searchItems are skipped.
                    if (!searchItems.contains(elem)) {
                        searchItems.add(elem)
                        skipLastLine = true
                    }
                }
                // The last element added is removed; with the default showResults that is the
                // trailing line item, so no separator sits under the last match.
                if (skipLastLine) {
                    searchItems.removeAt(searchItems.lastIndex)
                }
            }

            if (resultsStop.isNotEmpty()) {

                val stop = TrackingItem()
                stop.id = "header"
                stop.name = context.resources.getString(R.string.stops)

                searchItems.add(stop)

                var skipLastLine = false
                for (elem in resultsStop) {
                    if (!searchItems.contains(elem)) {
                        searchItems.add(elem)
                        skipLastLine = true
                    }
                }
                if (skipLastLine) {
                    searchItems.removeAt(searchItems.lastIndex)
                }
            }

            if (resultsOrder.isNotEmpty()) {

                val order = TrackingItem()
                order.id = "header"
                order.name = context.resources.getString(R.string.orders)

                searchItems.add(order)

                var skipLastLine = false
                for (elem in resultsOrder) {
                    if (!searchItems.contains(elem)) {
                        searchItems.add(elem)
                        skipLastLine = true
                    }
                }
                if (skipLastLine) {
                    searchItems.removeAt(searchItems.lastIndex)
                }
            }

            // A "no_result" item is added only for a non-empty query with no matches; an empty
            // query leaves the list empty, which hides the recycler below.
            if (currentQueryText.isNotEmpty() && searchItems.isEmpty()) {
                val noResult = TrackingItem()
                noResult.id = "no_result"
                noResult.name = context.resources.getString(R.string.no_results)
                searchItems.add(noResult)
            }

            // A new layout manager and adapter are created on each call instead of reusing the old
            // ones.
            searchRecycler.layoutManager = LinearLayoutManager(context)

            val adapter = TrackItemAdapter(TrackItemAdapter.searchResultsType)
            searchRecycler.adapter = adapter

            // If the search view is null the array keeps its zeros, so the list is placed from the
            // screen origin.
            val searchViewPosition = IntArray(2)
            searchView?.getLocationOnScreen(searchViewPosition)

            // place the results list right below the search view
            searchRecycler.x = searchViewPosition[0] + 30f
            // Screen y includes what lies above the list's parent (a status bar, or nothing), so the
            // parent's screen y is taken off. Example: search view at y 100 with height 56 and the
            // parent at y 24 gives y = 132.
            val parentPosition = IntArray(2)
            (searchRecycler.parent as View).getLocationOnScreen(parentPosition)
            searchRecycler.y = (searchViewPosition[1] + (searchView?.height as Int) - parentPosition[1]).toFloat()

            // notifyDataSetChanged makes the new adapter draw the merged list.
            adapter.setItems(searchItems)
            adapter.notifyDataSetChanged()

            if (searchItems.isNotEmpty()) {
                searchRecycler.visibility = View.VISIBLE

                // The height allows one row more than the items, e.g. a 40 px row and 4 items give
                // 40 × 5 = 200 px, before clamping.
                var recyclerViewHeight = context.resources.getDimension(R.dimen.search_item_height) * (searchItems.size + 1)
                val paramsSearch = searchRecycler.layoutParams

                paramsSearch.height = recyclerViewHeight.toInt()

                // Clamped to the max first, then raised to the min, so the min wins if the min is
                // set above the max.
                if (paramsSearch.height > context.resources.getDimensionPixelSize(R.dimen.max_search_size)) {
                    paramsSearch.height = context.resources.getDimensionPixelSize(R.dimen.max_search_size)
                }

                if (paramsSearch.height < context.resources.getDimensionPixelSize(R.dimen.min_search_size)) {
                    paramsSearch.height = context.resources.getDimensionPixelSize(R.dimen.min_search_size)
                }
            } else {
                // With no items, e.g. for an empty query, the list is hidden instead of shown
                // empty.
                searchRecycler.visibility = View.GONE
            }
        }

        /**
         * With expanded true, the camera item is shown, the messages item is hidden and the search
         * view gets focus. With false, the two items swap visibility.
         */
        fun setExpanded(ui: SearchUi, expanded: Boolean) {
            // Expanding shows the camera item in place of the messages item and moves focus into
            // the search view.
            if (expanded) {
                ui.cameraItem?.isVisible = true
                ui.messagesItem?.isVisible = false
                ui.searchView?.requestFocusFromTouch()
            } else {
                ui.cameraItem?.isVisible = false
                ui.messagesItem?.isVisible = true
                // The search view is collapsed only when it is not iconified, so an already
                // collapsed view is left alone.
                if (ui.searchView != null) {
                    if (!ui.searchView?.isIconified!!)
                        ui.searchView?.onActionViewCollapsed()
                }
            }
        }

        /**
         * Appends a separator entry with id "line"; SHIPMENT is set as its item type and it
         * carries no name or key.
         */
        fun addLineItem(ui: SearchUi, results: ArrayList<TrackingItem>) {
            val line = TrackingItem()
            line.id = "line"
            line.itemType = TrackingItem.SHIPMENT
            results.add(line)
        }

    }

    /**
     * Default lets implementers toggle the search state without calling SearchHelper themselves.
     */
    fun setExpanded(expanded: Boolean) = SearchHelper.setExpanded(this, expanded)

    /**
     * May be null, e.g. before the menu exists; every use goes through a safe call, so a null item
     * is skipped.
     */
    val cameraItem: MenuItem?

    val messagesItem: MenuItem?

    val searchView: SearchView?

    fun showResults(results: ArrayList<TrackingItem>) = SearchHelper.addLineItem(this, results)
}
