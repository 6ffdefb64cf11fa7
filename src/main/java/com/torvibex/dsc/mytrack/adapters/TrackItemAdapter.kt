/*
 * Drives a RecyclerView whose rows are drawn by ItemViewDelegate instances chosen once, in init,
 * from the constructor's viewType. init stores one or two delegates in a SparseArrayCompat under
 * keys 0 and 1. Creating and binding then look up the delegate by each item's getViewType result,
 * so items must report those keys rather than the TYPE_ constants. The item list is replaced or
 * extended through addItem, setItems, setRecords and clearItems, and each of them calls
 * notifyDataSetChanged. The companion exposes the private type ids so callers can pick the
 * constructor argument.
 */
package com.torvibex.dsc.mytrack.adapters

import android.support.v4.util.SparseArrayCompat
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.model.BaseItem
import com.torvibex.dsc.mytrack.model.DeliveryOrder

/**
 * viewType only selects the delegate set in init and is not stored.
 */
class TrackItemAdapter(viewType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_ORDERS: Int = 0
        private const val TYPE_ACTIVE_STOPS: Int = 1
        private const val TYPE_SHIPMENTS: Int = 2
        private const val TYPE_STOPS: Int = 3
        private const val TYPE_MESSAGES: Int = 4
        private const val TYPE_RETURNABLE_PACKAGES: Int = 5
        private const val TYPE_ORDER_DETAILS: Int = 6
        private const val TYPE_REASON_CODES: Int = 7
        private const val TYPE_SEARCH_RESULTS: Int = 8
        private const val TYPE_PACKAGE_TYPES: Int = 9
        private const val TYPE_SYSLOG: Int = 10

        /**
         * Read-only getters for the private ids, used as the constructor argument, as in
         * TrackItemAdapter(TrackItemAdapter.returnablePackagesType).
         */
        val searchResultsType
            get() = TYPE_SEARCH_RESULTS

        val activeStopsType
            get() = TYPE_ACTIVE_STOPS

        val syslogType
            get() = TYPE_SYSLOG

        val packageTypesType
            get() = TYPE_PACKAGE_TYPES

        val shipmentsType
            get() = TYPE_SHIPMENTS

        val messagesType
            get() = TYPE_MESSAGES

        val stopsType
            get() = TYPE_STOPS

        val ordersType
            get() = TYPE_ORDERS

        val orderDetailsType
            get() = TYPE_ORDER_DETAILS

        val reasonCodesType
            get() = TYPE_REASON_CODES

        val returnablePackagesType
            get() = TYPE_RETURNABLE_PACKAGES
    }

    private val items = arrayListOf<BaseItem>()
    /**
     * Keys are the values items return from getViewType, 0 or 1 as filled by init, not the TYPE_
     * ids.
     */
    private val delegates = SparseArrayCompat<ItemViewDelegate>()

    /**
     * Appends and redraws the whole list instead of notifying a single insertion.
     */
    fun addItem(baseItem: BaseItem) {
        items.add(baseItem)
        notifyDataSetChanged()
    }

    /**
     * Replaces the contents; a null list leaves the adapter empty.
     */
    fun setItems(baseItems: List<BaseItem>?) {
        if (baseItems != null) {
            items.clear()
            items.addAll(baseItems)
            notifyDataSetChanged()
        } else {
            items.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * Same as setItems, typed to DeliveryOrder, which addAll into a BaseItem list requires to be a
     * BaseItem.
     */
    fun setRecords(deliveryOrders: List<DeliveryOrder>?) {
        if (deliveryOrders != null) {
            items.clear()
            items.addAll(deliveryOrders)
            notifyDataSetChanged()
        } else {
            items.clear()
            notifyDataSetChanged()
        }
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Find view holder delegate by view type id
     */
    fun findDelegateByType(viewTypeId: Int): ItemViewDelegate? {
        // Returns the first registered delegate whose class matches viewTypeId. TYPE_ACTIVE_STOPS
        // accepts either StopViewDelegate or ActiveStopDelegate. Ids with no branch here return
        // null.
        for (i in 0..delegates.size()) {
            // delegates.get looks up by key, so i serves as a key here; a missing key gives null,
            // which matches no branch, and the loop moves on.
            val delegate = delegates.get(i)
            if (viewTypeId == TYPE_ORDERS) {
                if (delegate is OrderItemDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_ACTIVE_STOPS) {
                if (delegate is StopViewDelegate || delegate is ActiveStopDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_SHIPMENTS) {
                if (delegate is ShipmentDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_STOPS) {
                if (delegate is StopViewDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_MESSAGES) {
                if (delegate is MessageItemDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_RETURNABLE_PACKAGES) {
                if (delegate is ReturnablePackageDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_ORDER_DETAILS) {
                if (delegate is OrderDetailAdapter) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_REASON_CODES) {
                if (delegate is ReasonCodeAdapter) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_PACKAGE_TYPES) {
                if (delegate is ReturnablePackagesAdapter) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_SYSLOG) {
                if (delegate is SyslogViewDelegate) {
                    return delegate
                }
            }

        }
        return null
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * This value is what onBindViewHolder and onCreateViewHolder pass to delegates.get.
     */
    override fun getItemViewType(position: Int): Int {
        // Throws IndexOutOfBoundsException for a position outside items.
        return items[position].getViewType()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // If no delegate is stored under the item's view type, the row is left unbound rather than
        // throwing.
        val delegate = delegates.get(getItemViewType(position))
        delegate?.bindHolder(holder, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The !! throws NullPointerException if delegates.get returns null for this viewType.
        return delegates.get(viewType)!!.createHolder(parent)
    }

    /**
     * Only the branch matching the constructor's viewType runs. An unknown value registers no
     * delegate, so onCreateViewHolder would throw. TYPE_ACTIVE_STOPS and TYPE_STOPS pass both 0 and
     * 1 to delegates.put.
     */
    init {
        // Example: TYPE_ACTIVE_STOPS stores StopViewDelegate at key 0 and ActiveStopDelegate at
        // key 1, so an item whose getViewType returns 1 is drawn by ActiveStopDelegate.
        if (viewType == TYPE_ORDERS) {
            OrderItemDelegate().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_ACTIVE_STOPS) {
            StopViewDelegate().apply {
                delegates.put(0, this)
            }
            ActiveStopDelegate().apply {
                delegates.put(1, this)
            }
        } else if (viewType == TYPE_SHIPMENTS) {
            ShipmentDelegate().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_STOPS) {
            // TYPE_STOPS stores a separate StopViewDelegate instance under each key, so items
            // reporting 0 or 1 render the same way.
            StopViewDelegate().apply {
                delegates.put(0, this)
            }
            StopViewDelegate().apply {
                delegates.put(1, this)
            }
        } else if (viewType == TYPE_MESSAGES) {
            MessageItemDelegate().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_RETURNABLE_PACKAGES) {
            ReturnablePackageDelegate().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_ORDER_DETAILS) {
            OrderDetailAdapter().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_REASON_CODES) {
            ReasonCodeAdapter().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_SEARCH_RESULTS) {
            // findDelegateByType has no branch for searchResultsType and returns null for it, even
            // though onCreateViewHolder finds this delegate under key 0.
            SearchResultAdapter().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_PACKAGE_TYPES) {
            ReturnablePackagesAdapter().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_SYSLOG) {
            SyslogViewDelegate().apply {
                delegates.put(0, this)
            }
        }
    }
}
