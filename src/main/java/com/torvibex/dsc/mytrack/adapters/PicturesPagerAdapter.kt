/*
 * Pages through pictures, one PictureFragment per entry; the list is copied at construction, so
 * later changes to the caller's list do not alter the pages.
 */
package com.torvibex.dsc.mytrack.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.torvibex.dsc.mytrack.fragments.PictureFragment
import java.util.ArrayList

class PicturesPagerAdapter(fm: FragmentManager, pictures: List<String>) : FragmentStatePagerAdapter(fm) {
    private val pictures = ArrayList<String>(pictures)
    override fun getCount(): Int = pictures.size
    override fun getItem(position: Int): Fragment {
        return PictureFragment.newInstance(pictures[position])
    }
}
