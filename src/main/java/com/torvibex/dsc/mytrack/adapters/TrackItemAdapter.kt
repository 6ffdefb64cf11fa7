package com.torvibex.dsc.mytrack.adapters

import android.support.v4.util.SparseArrayCompat
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.model.BaseItem
import com.torvibex.dsc.mytrack.model.DeliveryOrder

/**
 * The constructor's viewType decides which delegates are registered in init. It is unrelated to
 * the per-item view types used when binding.
 */
class TrackItemAdapter(viewType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val TYPE_HEADER: Int = 0
        private const val TYPE_PACKAGE: Int = 1
        private const val TYPE_BADGE: Int = 2
        private const val TYPE_DUAL_TEXT: Int = 3
        private const val TYPE_FORM: Int = 4
        private const val TYPE_PLAIN: Int = 5
        private const val TYPE_ROW: Int = 6
        private const val TYPE_SUMMARY: Int = 7
        private const val TYPE_TOTAL: Int = 8
        private const val TYPE_FOOTER: Int = 9
        private const val TYPE_RETURNABLE: Int = 10

        /**
         * These public getters expose the private TYPE_ constants so callers can use them for
         * viewType values and constructor arguments.
         */
        val totalType
            get() = TYPE_TOTAL

        val packageType
            get() = TYPE_PACKAGE

        val returnableType
            get() = TYPE_RETURNABLE

        val footerType
            get() = TYPE_FOOTER

        val badgeType
            get() = TYPE_BADGE

        val formType
            get() = TYPE_FORM

        val dualTextType
            get() = TYPE_DUAL_TEXT

        val headerType
            get() = TYPE_HEADER

        val rowType
            get() = TYPE_ROW

        val summaryType
            get() = TYPE_SUMMARY

        val plainType
            get() = TYPE_PLAIN
    }

    /**
     * Owned by this adapter. setItems and setRecords copy the elements in, so later changes to the
     * caller's list are not seen here.
     */
    private val items = arrayListOf<BaseItem>()
    private val delegates = SparseArrayCompat<ItemViewDelegate>()

    fun addItem(baseItem: BaseItem) {
        items.add(baseItem)
        notifyDataSetChanged()
    }

    /**
     * Replaces all contents. A null list only clears them.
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
     * Works like setItems. DeliveryOrder elements are stored as BaseItem.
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
        // Returns the first registered delegate whose class matches viewTypeId. TYPE_PACKAGE
        // accepts either StopViewDelegate or ActiveStopDelegate. Ids with no branch here return
        // null.
        for (ii in 0..delegates.size()) {
            val delegate = delegates.get(ii)
            if (viewTypeId == TYPE_HEADER) {
                if (delegate is OrderItemDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_PACKAGE) {
                if (delegate is StopViewDelegate || delegate is ActiveStopDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_BADGE) {
                if (delegate is ShipmentDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_DUAL_TEXT) {
                if (delegate is StopViewDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_FORM) {
                if (delegate is MessageItemDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_PLAIN) {
                if (delegate is ReturnablePackageDelegate) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_ROW) {
                if (delegate is OrderDetailAdapter) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_SUMMARY) {
                if (delegate is ReasonCodeAdapter) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_FOOTER) {
                if (delegate is ReturnablePackagesAdapter) {
                    return delegate
                }
            } else if (viewTypeId == TYPE_RETURNABLE) {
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
        return items[position].getViewType()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val delegate = delegates.get(getItemViewType(position))
        // If no delegate is returned, the holder is left unbound.
        delegate?.bindHolder(holder, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The !! throws NullPointerException if delegates.get returns null for this viewType.
        return delegates.get(viewType)!!.createHolder(parent)
    }

    /**
     * Only the branch matching the constructor's viewType runs. An unknown value registers no
     * delegate, so onCreateViewHolder would throw. TYPE_PACKAGE and TYPE_DUAL_TEXT pass both 0 and
     * 1 to delegates.put.
     */
    init {
        if (viewType == TYPE_HEADER) {
            OrderItemDelegate().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_PACKAGE) {
            StopViewDelegate().apply {
                delegates.put(0, this)
            }
            ActiveStopDelegate().apply {
                delegates.put(1, this)
            }
        } else if (viewType == TYPE_BADGE) {
            ShipmentDelegate().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_DUAL_TEXT) {
            StopViewDelegate().apply {
                delegates.put(0, this)
            }
            StopViewDelegate().apply {
                delegates.put(1, this)
            }
        } else if (viewType == TYPE_FORM) {
            MessageItemDelegate().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_PLAIN) {
            ReturnablePackageDelegate().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_ROW) {
            OrderDetailAdapter().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_SUMMARY) {
            ReasonCodeAdapter().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_TOTAL) {
            SearchResultAdapter().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_FOOTER) {
            ReturnablePackagesAdapter().apply {
                delegates.put(0, this)
            }
        } else if (viewType == TYPE_RETURNABLE) {
            SyslogViewDelegate().apply {
                delegates.put(0, this)
            }
        }
    }
}
