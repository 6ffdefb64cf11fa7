/*
 * Shows and extends the list of delivery notes kept for one stop. onCreate loads the list saved in
 * AppPreferences under the "stopId" extra and binds it to a RecyclerView. The button opens a
 * dialog, and its OK appends the typed text, refreshes the list and saves the whole list back
 * under the same stop id. Without a stop id the list starts empty and nothing is saved.
 */
package com.torvibex.dsc.mytrack.activities

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.percent.PercentRelativeLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.EditText
import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.adapters.DeliveryNotesAdapter
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytruck.R

class DeliveryNotesActivity : AppCompatActivity() {

    private var stopId: String? = null

    /**
     * onCreate reassigns this list. The adapter must not be created before that, or it would hold
     * this empty list instead of the loaded one.
     */
    private var notes: MutableList<String> = ArrayList()

    /**
     * Lazy, so the adapter takes whichever list notes refers to on first access, which is the
     * RecyclerView binding after loading.
     */
    private val  notesAdapter by  lazy {
        DeliveryNotesAdapter(notes)
    }

    /**
     * Wraps the base context in the saved language before the activity uses it; an empty language
     * keeps the system one.
     */
    override fun attachBaseContext(base: Context) {

        val pref = AppPreferences.getInstance(base)
        val language =  pref.language
        if (language.isNotEmpty()){
            super.attachBaseContext(LocaleHelper.wrap(base, language))
        } else
            super.attachBaseContext(base)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        // The font scale is corrected before the superclass applies the new configuration.
        fixFontScale(this,newConfig)
        super.onConfigurationChanged(newConfig)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.delivery_notes_activity_label)

        //get the stop id

        stopId = intent.getStringExtra("stopId")

        stopId?.let {
            notes = AppPreferences.getInstance(this).getDeliveryNotes(it).toMutableList()
        }


        setContentView(R.layout.activity_delivery_notes)
        /**Toolbar*/
        val mToolbar = findViewById<Toolbar>(ViewIds.mToolbarDelNotes)
        setSupportActionBar(mToolbar)

        mToolbar.setNavigationIcon(R.drawable.ic_back)
        mToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // A tap anywhere on the toolbar, not only on its navigation icon, also goes back.
        mToolbar.setOnClickListener {
            onBackPressed()
        }



        /**Fab status*/
        val mFab = findViewById<FloatingActionButton>(ViewIds.mFabStatus)
        mFab.setOnClickListener { showAddNoteDialog() }

        val layoutManager = LinearLayoutManager(this)


        findViewById<RecyclerView>(ViewIds.DelNotesRecyclerView).let {
            it.layoutManager = layoutManager
            it.adapter = notesAdapter
        }

        Snackbar.make(findViewById<PercentRelativeLayout>(ViewIds.activity_del_notes),getString(R.string.fill_all_delivery_notes),Snackbar.LENGTH_LONG).show()

    }


    private fun showAddNoteDialog(){
        AlertDialog.Builder(this).let { builder ->
            builder.setTitle(getString(R.string.add_delivery_note_number))
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.dialog_add_delivery_note, null)
            builder.setView(view)
            val input: EditText = view.findViewById(ViewIds.dialog_del_note_et)
            builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                val deliveryNote = input.text.toString()
                // The text is stored as typed. notifyDataSetChanged redraws the whole list, and
                // then the full list is written out.
                notes.add(deliveryNote)
                notesAdapter.notifyDataSetChanged()
                savePendingNotes()
            }
            builder.setNegativeButton(getString(R.string.cancel),CancelClickListener)

            builder.setOnDismissListener(ClearFocusOnDismissListener(input))
            input.setOnFocusChangeListener(KeyboardFocusListener)
            builder.show()
        }
    }

    private fun savePendingNotes() {
        stopId?.let {
            AppPreferences.getInstance(this).setDeliveryNotes(it,notes)
        }
    }

}
