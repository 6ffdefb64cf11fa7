/*
 * Handles the click that continues a stop. When bulk mode is off and the stop's still-unstatused
 * orders mix pickups and deliveries, it asks the user to choose an order type first; otherwise it
 * calls StopDetailActivity.proceedWithStop at once. The choice reaches the activity through its
 * orderType field: the field is set to "ALL" before the dialog opens, and the radio group listener
 * overwrites it. The OK listener then continues the stop. Cancel leaves orderType as "ALL" and
 * does not continue.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import com.torvibex.dsc.mytrack.adapters.OrderDetailAdapter
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.TrackingStatus
import com.torvibex.dsc.mytruck.R

internal class OrderTypeClickListener(private val activity: StopDetailActivity, private val adapter: OrderDetailAdapter, private val stop: RouteStop) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!adapter.isBulkActive()) {
            //if mixed order type - prompt user and capture order type trackingStatus NO_STATUS
            var deliveryCount = 0
            var pickupCount = 0
            // A null orders list is treated as empty, so both counts stay 0 and the stop continues
            // without a prompt.
            for (order in stop.orders ?: emptyList()) {
                // Only orders still at NO_STATUS are counted, and any type other than "PICKUP"
                // counts as a delivery. Example: one PICKUP and one DELIVERY, both at NO_STATUS,
                // bring up the prompt; if the pickup already has another status, counts are 0 and
                // 1 and there is no prompt.
                if (order.orderStatus == TrackingStatus.NO_STATUS.name) {
                    if (order.orderType == "PICKUP") {
                        pickupCount++
                    } else {
                        deliveryCount++
                    }
                }
            }
            if (pickupCount != 0 && deliveryCount != 0) {
                // have mixed order type need to prompt user for order type
                activity.orderType = "ALL"
                val alertDialogBuilder = AlertDialog.Builder(activity)
                alertDialogBuilder.setTitle(activity.getText(R.string.pls_choose_order_type))
                alertDialogBuilder.setView(R.layout.order_type_dialog)
                alertDialogBuilder.setPositiveButton(activity.getString(R.string.ok), OrderTypeConfirmListener())
                alertDialogBuilder.setNegativeButton(activity.getString(R.string.cancel), OrderTypeCancelListener)
                val myDialog = alertDialogBuilder.create()
                myDialog.show()
                // These lookups come after show() so that the dialog's content views exist to be
                // found.
                applyFontsToView(activity, myDialog.findViewById<View>(android.R.id.content) as ViewGroup)
                val orderTypeRadioGroup = myDialog.findViewById<View>(R.id.rg_order_type) as RadioGroup
                orderTypeRadioGroup.setOnCheckedChangeListener(OrderTypeCheckListener())
            } else {
                // this is not mixed order type
                StopDetailActivity.proceedWithStop(activity, adapter)
            }
        } else {
            // bulk mode, no order type prompt
            StopDetailActivity.proceedWithStop(activity, adapter)
        }
    }

    private inner class OrderTypeConfirmListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            StopDetailActivity.proceedWithStop(activity, adapter)
        }
    }

    private object OrderTypeCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    /**
     * Only the two known radio ids change orderType; any other id leaves the current value.
     */
    private inner class OrderTypeCheckListener : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(radioGroup: RadioGroup?, checkedId: Int) {
            when (checkedId) {
                R.id.radio_pickup -> activity.orderType = "PICKUP"
                R.id.radio_delivery -> activity.orderType = "DELIVERY"
            }
        }
    }
}
