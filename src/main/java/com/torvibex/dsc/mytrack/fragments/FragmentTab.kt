/*
 * Pairs a Fragment class with the resource id of its tab title.
 */
package com.torvibex.dsc.mytrack.fragments

import android.support.v4.app.Fragment

class FragmentTab(val fragmentClass: Class<out Fragment>, val titleResId: Int)
