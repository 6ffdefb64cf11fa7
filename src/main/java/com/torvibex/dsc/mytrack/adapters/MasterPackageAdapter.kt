/*
 * Feeds an ExpandableListView with one header row per PackageDefinition and one item row per entry
 * of that definition's masterPackageItem list. A row view is inflated only when the list offers no
 * recycled view. Every field that is shown or hidden is set on each bind, so a reused view keeps
 * nothing from the row it showed before. getGroupView also expands its own group each time it
 * runs, which keeps every group that is drawn open. Ids are bare positions, and hasStableIds
 * returns false.
 */
package com.torvibex.dsc.mytrack.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.model.PackageDefinition
import com.torvibex.dsc.mytrack.model.MasterPackageItem
import com.torvibex.dsc.mytruck.R

/**
 * One group per PackageDefinition; its children are that package's masterPackageItem entries, in list
 * order.
 */
class MasterPackageAdapter(private val context: Context, private val masterPackages: List<PackageDefinition>) : BaseExpandableListAdapter() {

    /**
     * Plain list indexing, so a position outside masterPackages or outside that group's items
     * throws instead of returning null.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return masterPackages[groupPosition].masterPackageItem[childPosition]
    }

    /**
     * The id is only the position inside the group, so ids repeat across groups: child 0 of every
     * group gets id 0.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
        val child = getChild(groupPosition, childPosition) as MasterPackageItem
        var v = convertView
        if (v == null) {
            v = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.master_packages_item, parent, false)
        }
        applyFontsToView(context, v as ViewGroup)
        val note = v.findViewById<TextView>(R.id.mNoteValue)
        // "N/A" is written first and replaced only by a note that is neither null nor blank, so a
        // reused view never shows an earlier row's note.
        note.text = "N/A"
        if (child.deliveryNote != null && !child.deliveryNote.isBlank()) {
            note.text = child.deliveryNote
        }
        val nameSize = v.findViewById<TextView>(R.id.mNameSize)
        // The size view starts hidden and is shown only when the name splits.
        nameSize.visibility = View.GONE
        // A literal "\n" in the name separates the name from its size
        if (child.name.contains("\\n")) {
            // For a name such as "Box \n 40x30", the parts trim to "Box" and "40x30". Only the
            // first two parts are used, so text after a second separator is dropped.
            val nameAndSize = child.name.split("\\n")
            v.findViewById<TextView>(R.id.mNameValue).text = nameAndSize[0].trim()
            nameSize.visibility = View.VISIBLE
            nameSize.text = nameAndSize[1].trim()
        } else
            v.findViewById<TextView>(R.id.mNameValue).text = child.name
        // The count is shown as its plain decimal string.
        v.findViewById<TextView>(R.id.mCountValue).text = child.count.toString()
        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return masterPackages[groupPosition].masterPackageItem.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return masterPackages[groupPosition]
    }

    override fun getGroupCount(): Int {
        return masterPackages.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // The parent must be an ExpandableListView, or this cast throws.
        val expLV = parent as ExpandableListView
        // Expanding here runs every time the header is bound, so a group the user collapsed opens
        // again the next time its header is drawn.
        expLV.expandGroup(groupPosition)

        val group = getGroup(groupPosition) as PackageDefinition
        // A recycled header is reused as is, so every field below is reset rather than relying on
        // the layout's defaults.
        val v = if (convertView == null) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.master_packages_header, parent, false) else convertView
        applyFontsToView(context, v as ViewGroup)
        val size = v.findViewById<TextView>(R.id.mMasterPackageSize)
        size.visibility = View.GONE
        if (group.name.contains("\\n")) {
            val nameAndSize = group.name.split("\\n")
            v.findViewById<TextView>(R.id.mMasterPackageName).text = nameAndSize[0].trim()
            size.visibility = View.VISIBLE
            size.text = nameAndSize[1].trim()
        } else
            (v.findViewById<TextView>(R.id.mMasterPackageName)).text = group.name
        val deliveryNote = v.findViewById<TextView>(R.id.mMasterPackageDeliveryNote)
        deliveryNote.text = "N/A"
        if (group.deliveryNote != null && !group.deliveryNote.isBlank()) {
            deliveryNote.text = group.deliveryNote
        }

        (v.findViewById<TextView>(R.id.mMasterPackageStackability)).text = group.stackability.toString()
        (v.findViewById<TextView>(R.id.mMasterPackageCount)).text = group.count.toString()
        // The masterPackageHeader view is shown only when the group has items. Both branches set
        // its visibility, so a recycled header matches its current group.
        if (!group.masterPackageItem.isEmpty()) {
            val masterPackageHeader = v.findViewById<View>(R.id.masterPackageHeader)
            masterPackageHeader.visibility = View.VISIBLE
        }
        else v.findViewById<View>(R.id.masterPackageHeader).visibility = View.GONE
        return v
    }

    /**
     * False, in line with ids that are positions rather than values tied to a package or item.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Every child row accepts selection.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
