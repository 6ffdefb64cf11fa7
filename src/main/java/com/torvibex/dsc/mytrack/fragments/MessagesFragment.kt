/*
 * Inflates fragment_messages into its container and applies the app fonts to that view tree once
 * the activity is created. It keeps no state of its own.
 */
package com.torvibex.dsc.mytrack.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytruck.R

class MessagesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Returns null when there is no container, leaving the fragment without a view.
        return container?.inflate(R.layout.fragment_messages)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Fonts are applied to the view tree before super.onActivityCreated runs.
        applyFontsToView(requireContext(), view as ViewGroup)

        super.onActivityCreated(savedInstanceState)
    }
}
