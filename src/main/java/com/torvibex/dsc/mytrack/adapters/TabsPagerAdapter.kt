/*
 * Chooses a fixed set of tabs from tabType at construction. Delivery gives stops, orders and new
 * messages; shipments gives active and all shipments; messages gives new messages, archive and
 * system log. Any other value gives stops, orders and the plain messages list. Count, titles and
 * fragments are all read from that single tabs array.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import com.torvibex.dsc.mytrack.fragments.ActiveShipmentFragment
import com.torvibex.dsc.mytrack.fragments.AllShipmentsFragment
import com.torvibex.dsc.mytrack.fragments.ArchiveFragment
import com.torvibex.dsc.mytrack.fragments.FragmentTab
import com.torvibex.dsc.mytrack.fragments.MessagesFragment
import com.torvibex.dsc.mytrack.fragments.NewMessagesFragment
import com.torvibex.dsc.mytrack.fragments.OrdersFragment
import com.torvibex.dsc.mytrack.fragments.StopsFragment
import com.torvibex.dsc.mytrack.fragments.SysLogFragment
import com.torvibex.dsc.mytruck.R

class TabsPagerAdapter(private val context: Context, fm: FragmentManager, private val tabType: Int) : android.support.v4.app.FragmentPagerAdapter(fm) {
    /**
     * Set once in init and never reassigned, so getCount stays the same for this adapter's whole
     * life.
     */
    private val tabs: Array<FragmentTab>

    companion object {
        private val TYPE_DELIVERY = 0
        private val TYPE_SHIPMENTS = 1
        private val TYPE_MESSAGES = 2

        // Callers read these getters to pass a valid tabType, since the constants behind them are
        // private.
        val shipmentsType: Int
            get() = TYPE_SHIPMENTS
        val messagesType: Int
            get() = TYPE_MESSAGES
        val deliveryType: Int
            get() = TYPE_DELIVERY
    }

    init {
        // For example, tabType 1 yields two tabs, so getCount returns 2, while an unknown value
        // such as 5 falls through to the final default set.
        this.tabs = if (tabType == TYPE_DELIVERY)
            arrayOf(FragmentTab(StopsFragment::class.java, R.string.stops), FragmentTab(OrdersFragment::class.java, R.string.orders), FragmentTab(NewMessagesFragment::class.java, R.string.messages))
        else if (tabType == TYPE_SHIPMENTS)
            arrayOf(FragmentTab(ActiveShipmentFragment::class.java, R.string.active), FragmentTab(AllShipmentsFragment::class.java, R.string.all_shipments))
        else if (tabType == TYPE_MESSAGES)
            arrayOf(FragmentTab(NewMessagesFragment::class.java, R.string.new_msgs), FragmentTab(ArchiveFragment::class.java, R.string.archive), FragmentTab(SysLogFragment::class.java, R.string.sys_log))
        else
            arrayOf(FragmentTab(StopsFragment::class.java, R.string.stops), FragmentTab(OrdersFragment::class.java, R.string.orders), FragmentTab(MessagesFragment::class.java, R.string.messages))

    }

    override fun getCount(): Int {
        return tabs.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // The title is resolved from its string resource through the context each time it is asked
        // for.
        return context.getString(tabs[position].titleResId)
    }

    override fun getItem(position: Int): Fragment {
        // Built by reflection, so each fragment class needs a public no-argument constructor.
        // FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for that
        // position.
        return tabs[position].fragmentClass.newInstance()
    }
}
