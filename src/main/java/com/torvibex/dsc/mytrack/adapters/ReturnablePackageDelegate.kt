/*
 * Shows one returnable package per row in a RecyclerView. It hides the client header on any row
 * whose client matches the row bound just before it. ReturnablePackageDelegate creates
 * ReturnablePackageHolder instances. On bind it resets the shared lastClientName at position 0,
 * then passes the PackageRecord to bindItem. The state lives in companion fields and in
 * StopRecordHolder, so every delegate and holder sees the same lastClientName, editableMode and
 * stop record. updateStopRecord should run before rows bind, because bindItem reads the stop
 * status to decide whether the set-actual button shows.
 */
package com.torvibex.dsc.mytrack.adapters

import android.support.percent.PercentRelativeLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.extendedViews.FontFitTextView
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.PackageRecord
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.model.ViewTyped
import com.torvibex.dsc.mytruck.R

class ReturnablePackageDelegate : ItemViewDelegate {
    override fun createHolder(viewGroup: ViewGroup): RecyclerView.ViewHolder {
        return ReturnablePackageHolder(viewGroup)
    }

    override fun bindHolder(viewHolder: RecyclerView.ViewHolder, item: ViewTyped) {
        val holder = viewHolder as ReturnablePackageHolder
        // The first row starts a new run of clients, so its header always shows.
        if (holder.layoutPosition == 0) lastClientName = ""

        holder.bindItem(item as PackageRecord)
    }

    /**
     * Writes to the process-wide StopRecordHolder, so every holder of every adapter sees this stop
     * on its next bind.
     */
    fun updateStopRecord(currStop: RouteStop?) {
        StopRecordHolder.stopRecord = currStop
    }

    companion object {
        /**
         * Client of the last bound row, so header visibility depends on bind order; for example,
         * clients A, A, B bound from position 0 give headers visible, invisible, visible.
         */
        var lastClientName: String = ""
        /**
         * Shared by all delegates; when true, bindItem makes the actual-count field focusable and
         * may leave the set-actual button visible.
         */
        var editableMode: Boolean = false
    }

    class ReturnablePackageHolder(
            parent: ViewGroup
    ) : RecyclerView.ViewHolder(
            parent.inflate(R.layout.returne_package_item)
    ) {
        fun bindItem(item: PackageRecord) {
            val context = itemView.context
            itemView.let { view ->
                applyFontsToView(context, view as ViewGroup)
            }
            if (ReturnablePackageDelegate.editableMode) {
                itemView.findViewById<EditText>(ViewIds.mReturnableAvtualET).apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                }
            }
            // Pressing the button copies the planned count into the actual field; for example, a
            // planned count of 12 writes "12".
            itemView.findViewById<ImageButton>(ViewIds.mReturnableSetActualIB).setOnClickListener {
                itemView.findViewById<EditText>(ViewIds.mReturnableAvtualET).setText("" + item.packageCountPlanned)

            }

            // With no actual count, the field is emptied, so it shows no other package's count.
            if (item.packageCountActual != null)
                itemView.findViewById<EditText>(ViewIds.mReturnableAvtualET).setText("" + item.packageCountActual)
            else
                itemView.findViewById<EditText>(ViewIds.mReturnableAvtualET).setText("")

            itemView.findViewById<TextView>(ViewIds.mReturnableClientName).text = item.clientName
            // A null or blank packageName falls back to packageTypeId.
            if (item.packageName.isNullOrBlank()) {
                itemView.findViewById<FontFitTextView>(ViewIds.mReturnableTypeIdTV).text = item.packageTypeId
            } else {
                itemView.findViewById<FontFitTextView>(ViewIds.mReturnableTypeIdTV).text = item.packageName
            }
            itemView.findViewById<TextView>(ViewIds.mReturnablePlannedValue).text = "" + item.packageCountPlanned

            if (item.totalDebt != null)
                itemView.findViewById<TextView>(ViewIds.mReturnableTotalValueTV).text = "" + item.totalDebt
            else
                itemView.findViewById<TextView>(ViewIds.mReturnableTotalValueTV).text = "N/A"


            // Null client names become "N/A" before the comparison below, so consecutive rows with
            // no client share one header.
            if (item.clientName == null) item.clientName = "N/A"
            writeLog("lastClient: ", lastClientName, getLogInfo())
            writeLog("client: ", item.clientName, getLogInfo())

            // The client header is shown only for the first package of each client
            if (ReturnablePackageDelegate.lastClientName == item.clientName) {
                itemView.findViewById<PercentRelativeLayout>(ViewIds.mReturnableClientHeader).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<PercentRelativeLayout>(ViewIds.mReturnableClientHeader).visibility = View.VISIBLE
            }
            ReturnablePackageDelegate.lastClientName = item.clientName

            if (ReturnablePackageDelegate.editableMode) {
                // The set-actual button is hidden when the stop status is DEPARTURE or
                // DEPARTURE_FROM_DESTINATION; otherwise its visibility is left as it was. With no
                // stop record, the null-safe equals returns false against both names, so the empty
                // branch runs.
                if (!StopRecordHolder.stopRecord?.stopStatusMasterDataRecord?.stopStatus.equals(StopStatus.DEPARTURE_FROM_DESTINATION.name)
                        && !StopRecordHolder.stopRecord?.stopStatusMasterDataRecord?.stopStatus.equals(StopStatus.DEPARTURE.name)) {
                } else {
                    itemView.findViewById<ImageButton>(ViewIds.mReturnableSetActualIB).visibility = View.GONE
                }
            } else {
                // Outside editable mode the button is always hidden.
                itemView.findViewById<ImageButton>(ViewIds.mReturnableSetActualIB).visibility = View.GONE
            }
        }


    }
}
