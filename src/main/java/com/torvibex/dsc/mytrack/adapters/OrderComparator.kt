/*
 * Sorts by name ascending whatever the flag says, with a null name compared as "n/a". The
 * ascending flag only orders name ties by orderType.
 */
package com.torvibex.dsc.mytrack.adapters

import com.torvibex.dsc.mytrack.model.DeliveryOrder

class OrderComparator(private val ascending: Boolean) : Comparator<DeliveryOrder> {

    override fun compare(o1: DeliveryOrder, o2: DeliveryOrder): Int {
        val comparatorValue = (o1.name ?: "n/a").compareTo(o2.name ?: "n/a")
        return if (comparatorValue == 0) {
            if (ascending)
                // Tied names require a non-null orderType on both orders, or !! throws.
                o1.orderType!!.compareTo(o2.orderType!!)
            else
                o2.orderType!!.compareTo(o1.orderType!!)
        } else comparatorValue
    }
}
