/*
 * Shows the returnable packages of one route stop and lets the user record actual returned counts
 * and add new package entries. onResume finds the stop by the "stopID" extra among stored
 * shipments, builds one clickable row per distinct client/customer pair and loads the packages
 * into the list adapter; a row opens a picker of package types, and choosing a type leads to
 * showAddPackageDialog. Counts typed into the list are written to AppPreferences through
 * saveQuantities, either into the stop's new-packages list or into its updated-packages list. The
 * class also holds the offsets and flags that the AnimatedToolbarHost setters write and its
 * getters return, and it listens to the event bus only between onResume and onPause.
 */
package com.torvibex.dsc.mytrack.activities

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NavUtils
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.Editable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.torvibex.dsc.mytrack.LocaleHelper
import com.torvibex.dsc.mytrack.adapters.ReturnablePackagesAdapter
import com.torvibex.dsc.mytrack.adapters.ReturnablePackageDelegate
import com.torvibex.dsc.mytrack.adapters.SearchUi
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.NewMessagesCheckTask
import com.torvibex.dsc.mytrack.font.applyFontsToActivity
import com.torvibex.dsc.mytrack.font.applyFontsToTextView
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.fixFontScale
import com.torvibex.dsc.mytrack.font.getMinPlayServicesVersion
import com.torvibex.dsc.mytrack.font.getLanguageCode
import com.torvibex.dsc.mytrack.font.loadReturnablePackages
import com.torvibex.dsc.mytrack.font.isAutoTimeEnabled
import com.torvibex.dsc.mytrack.font.isSamePackage
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.notifyDelayedStop
import com.torvibex.dsc.mytrack.font.alignToBottomPreLollipop
import com.torvibex.dsc.mytrack.font.checkNewMessages
import com.torvibex.dsc.mytrack.font.toggleSoftKeyboard
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.PackageRecord
import com.torvibex.dsc.mytrack.model.PackageType
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.StopStatus
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver
import com.torvibex.dsc.mytruck.R
import com.github.salomonbrys.kotson.get
import kotlinx.android.synthetic.main.activity_return_packages.*

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class ReturnablePackagesActivity :  AppCompatActivity(), SearchUi, AnimatedToolbarHost {
    /**
     * Query restored into the search view when the menu is built; it is set from a scan result,
     * and it is cleared when the search closes or on a pause that is not marked as an external
     * launch.
     */
    private var searchQuery:String?=null
    /**
     * Stop matched in onResume; several methods dereference it with !!, so they depend on onResume
     * having found the stopID.
     */
    var currentStop:RouteStop?=null
    var packageDialog: AlertDialog?=null
    var addDialog: AlertDialog?=null
    /**
     * Looks first in the stored new-packages list for this stop, then in the stop's own
     * returnablePackages, and returns true on the first isSamePackage match.
     */
    private fun packageExists(record:PackageRecord,list: ArrayList<PackageRecord>):Boolean{
        val prefs=AppPreferences.getInstance(this)
        for (existing in prefs.getNewReturnablePackages(currentStop!!.id) ?: emptyList<PackageRecord>()) {
            if(isSamePackage(existing , record))return true
        }
        if(currentStop?.returnablePackages!=null) {
            for (existing in currentStop?.returnablePackages ?: emptyList<PackageRecord>()) {
                if(isSamePackage(existing , record))return true
            }
        }
    return  false
    }
    private val requestCode = 6688
    /**
     * Adapter of the main package list, filled by refreshStop through loadReturnablePackages.
     */
    val adapter = TrackItemAdapter(TrackItemAdapter.returnablePackagesType)
    override fun isBarShown(): Boolean = searchShown
    override fun getFilterFab(): FloatingActionButton = mFabStatus
    override fun getSearchOffset():Float = searchOffset
    override fun getFilterLabel(): TextView = vStatusInfoLabel
    override fun getSearchLabel(): TextView = vStatusInfoLabel
    override fun isFilterVisible(): Boolean = actionsVisible
    /**
     * The empty click listener makes the panel clickable, so taps on it are consumed there rather
     * than reaching views behind it.
     */
    override fun getSearchLayout(): PercentRelativeLayout = mAllStatusPanel.apply { setOnClickListener {} }
    override fun getFilterLayout(): PercentRelativeLayout = mAllStatusPanel
    override fun getFilterOffset(): Float = filterOffset
    override fun getFabHeight(): Float = fabHeight
    /**
     * Non-cancelable dialog shown from onResume when automatic time is off: OK finishes the
     * activity, while the other button opens the system date settings and leaves the activity
     * open, so the check runs again on the next resume.
     */
    private fun showBadTimeSettingDialog() {
        val mBuilder=AlertDialog.Builder(this)
        mBuilder.setCancelable(false)
        mBuilder.setTitle(getText(R.string.bad_time_setting_title))
        mBuilder.setMessage(getText(R.string.bad_time_setting_msg))
        mBuilder.setPositiveButton(getText(R.string.ok), { _, _ -> finish() })
        mBuilder.setNegativeButton(getText(R.string.change_settings), { _, _ ->
            val intent = Intent(Settings.ACTION_DATE_SETTINGS)
            startActivity(intent)
        })
        val dialog = mBuilder.create()
        dialog.show()
        applyFontsToView(this, dialog.findViewById<View>(android.R.id.content) as ViewGroup)
    }
    /**
     * Rows are matched to packages by index, so the adapter must list them in the same order as
     * loadReturnablePackages. A row with no bound view holder gives null text, which
     * saveReality parses as -1 and skips.
     */
    fun saveQuantities (){
        // A null result becomes an empty list, so nothing is saved; counter is the adapter
        // position of the row that belongs to the package at the same index.
        val listOfPackages= loadReturnablePackages(this, currentStop) ?: emptyList<PackageRecord>()
        var counter =0
        for (it:PackageRecord in listOfPackages){
            val itemView=mReturnablePackages.findViewHolderForAdapterPosition(counter)
            val et= itemView?.itemView?.findViewById<EditText>(R.id.mReturnableAvtualET)
            writeLog("pele","et=${et?.text}")
            saveReality(et?.text,it)
            counter++}
    }
    /**
     * If the item is in the stop's new-packages list, the count is set there; otherwise it is set
     * on the matching updated-packages entry, or the item itself gets the count and is appended.
     * Example: typing 5 for a package that is only in the stop's original list adds it to
     * updated-packages with packageCountActual 5, and typing 7 later changes that entry instead of
     * adding a second one.
     */
    fun saveReality(text:Editable?,item:PackageRecord){
        val packageCount=try{text.toString().toInt()}catch (e:NumberFormatException) {writeLog("saveRealityVal", "NumberFormatException = " + e);-1}
        //DO not save if NumberFormatException
        if(packageCount!=-1){

            var itemInOldList=false
            val list=AppPreferences.getInstance(this).getNewReturnablePackages(currentStop!!.id)
            list.forEach {
                if(isSamePackage(it,item)) {it.packageCountActual=packageCount; itemInOldList=true }
            }
            // The new-packages list is written back even when nothing matched, which stores it
            // unchanged.
            AppPreferences.getInstance(this).setNewReturnablePackages(currentStop!!.id,list)
            if(!itemInOldList){
                val updatedList = AppPreferences.getInstance(this).getUpdatedReturnablePackages(currentStop!!.id)
                var addToUpdated=true
                updatedList.forEach {
                    if(isSamePackage(it,item)) {it.packageCountActual=packageCount; addToUpdated=false }
                }
                if(addToUpdated){
                    item.packageCountActual=packageCount
                    updatedList.add(item)
                }
                AppPreferences.getInstance(this).setUpdatedReturnablePackages(currentStop!!.id,updatedList)
            }
        }

    }


    /**
     * Offers the package types that apply to this order's client and have a name, in a dialog
     * whose rows are handled by a ReturnablePackagesAdapter delegate that holds the order and this
     * activity.
     */
    private fun showPackagePicker(order: DeliveryOrder) {
        val list=AppPreferences.getInstance(this).getReturnablePackageTypes() ?: emptyList<PackageType>()
        val regularReturnableList= list.filter {
            val clientId = if (it.client != null) it.client?.get("clientId")?.asString else null
            // Types without a client id are offered for every client
            if (clientId != null && !clientId.contains(order.clientId)) return@filter false
            // The name lookup tries the app's language code, then the "CZ" entry, then an empty
            // string; a type with neither name is left out of the picker.
            val serverLocName = getLanguageCode(this)
            val packageName: String = try {
                it.packageTypeNameByLanguage.get(serverLocName).asString
            } catch (e: Exception) {
                try {
                    it.packageTypeNameByLanguage.get("CZ").asString
                } catch (e: Exception) {
                    ""
                }
            }
            packageName.length != 0
        }

        val mBuilder=AlertDialog.Builder(this)
        mBuilder.setTitle(getString(R.string.choose_the_package)+" - "+order.clientName)
        mBuilder.setView(R.layout.package_dialog)
        packageDialog= mBuilder.create()

        // The dialog is shown before its views are looked up, because an AlertDialog inflates the
        // views given to setView only when it is shown.
        with(packageDialog) {
            if (this?.isShowing == false) {
                this?.show()
                applyFontsToView(this@ReturnablePackagesActivity, this?.findViewById<View>(android.R.id.content) as ViewGroup)
            }
        }
        //Final custom adapter setup
        with(packageDialog) {
            val mPackagesRecycler = this?.findViewById<View>(R.id.mPackagesRecycler) as RecyclerView
            val mEmptyTV = this?.findViewById<View>(R.id.mEmptyTV) as TextView
            mPackagesRecycler.layoutManager= LinearLayoutManager(this@ReturnablePackagesActivity)
            val adapter = TrackItemAdapter(TrackItemAdapter.packageTypesType)
            // The delegate for package-type rows gets the order and this activity before the items
            // are set.
            val delegate = adapter.findDelegateByType(TrackItemAdapter.packageTypesType) as ReturnablePackagesAdapter
            delegate.order=order
            delegate.setActivity(this@ReturnablePackagesActivity)
            mPackagesRecycler.adapter = adapter
            // With no matching types, the empty-text view takes the list's place; the adapter
            // still receives the empty list.
            if(regularReturnableList.isEmpty()){mEmptyTV.visibility= View.VISIBLE ;mPackagesRecycler.visibility= View.GONE }
            adapter.setItems(regularReturnableList.toList())
            adapter.notifyDataSetChanged()


        }
    }
    /**
     * Reloads the current stop's packages into the main adapter; it runs on every resume and after
     * a new package is stored.
     */
    private fun refreshStop() = loadReturnablePackages(this,  currentStop,adapter)
    /**
     * Opens the scanner only if the installed Google Play services version code is at least
     * getMinPlayServicesVersion(); otherwise it opens the Play Store page for Play services.
     * Setting isExternalLaunch first makes onPause keep the search state while the scanner is in
     * front.
     */
    private fun launchBarcodeScanner() {
        val info = packageManager.getPackageInfo("com.google.android.gms", 0)
        writeLog("GooglePlayServices ver:"," "+info.versionCode, getLogInfo())
        if (info.versionCode >= getMinPlayServicesVersion()) {
            val intent= Intent(this, SearchCodeActivity::class.java)
            isExternalLaunch=true
            startActivityForResult(intent, SearchCodeActivity.requestCodeOther)
        } else startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")))
    }

    /**
     * True once the bus reports new messages after the last resume; onCreateOptionsMenu uses it to
     * choose the envelope icon.
     */
    var messagesUnread: Boolean = false
    override fun getActionsLayout(): PercentRelativeLayout = vActions
    override fun getFab(): FloatingActionButton = mFabStatus
    override fun getFilterActionsLayout(): PercentRelativeLayout = vActions
    /**
     * These handlers are bound to the looper of the thread that constructs the activity and are
     * returned to the toolbar animation helpers.
     */
    private val actionsHandler= Handler()
    private val searchHandler= Handler()
    override fun getActionsHandler() = actionsHandler
    override fun getSearchHandler() = searchHandler
    override fun getActivity(): Activity = this
    /**
     * The actions panel reuses the search offset rather than an offset of its own.
     */
    override fun getActionsOffset() = searchOffset
    override fun setActionsVisible(visible: Boolean) { actionsVisible = visible }
    override fun notifySearchShown() {}
    override fun notifyFilterShown() {}
    override fun hideBar() = AnimatedToolbarHost.ToolbarAnimations.hideSearch(this)
    override fun toDp(px: Int) = AnimatedToolbarHost.ToolbarAnimations.convertToDp(this, px)

    override var searchView: SearchView? = null
    override var cameraItem: MenuItem? = null
    override var messagesItem: MenuItem? = null

    override fun getFilterMargin(): Int = filterBottomMargin
    override fun getBottomMargin(): Int = searchBottomMargin
    /**
     * Set before starting the scanner or requesting camera permission, so that onPause keeps the
     * search expanded with its query; onStart resets it.
     */
    private var isExternalLaunch: Boolean = false
    private val eventBus = ObjectEventBus.instance
    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(this, Array(1) { Manifest.permission.CAMERA }, requestCode)
}
    /**
     * Event-bus subscriptions, each unsubscribed in onPause so that bus events stop reaching the
     * activity while it is paused.
     */
    private var messageSubscription: Subscription? = null
    private var errorSubscription: Subscription? = null
    private var stopSubscription: Subscription? = null
    /**
     * State for AnimatedToolbarHost: the overridden setters write these fields and the overridden
     * getters return them.
     */
    private var fabHeight = 0f
    private var searchOffset = 0f
    private var filterOffset = 0f
    private var searchShown = false
    private var actionsVisible = false
    private var searchBottomMargin = 0
    private var filterBottomMargin = 0
    private var isActive =false

    override fun setSearchTranslation(y: Int) {
        searchBottomMargin = y
    }

    override fun setFilterBottomMargin(y: Float) {
        filterOffset = y
    }

    override fun setSearchVisible(b: Boolean) {
        searchShown = b
    }

    /**
     * Wraps the base context with the saved language before any resources load, so the screen uses
     * that locale; an empty setting keeps the system locale.
     */
    override fun attachBaseContext(base: Context) {

        val lang = AppPreferences.getInstance(base).language
        if (lang.isNotEmpty()) super.attachBaseContext(LocaleHelper.wrap(base, lang))
        else super.attachBaseContext(base)

    }

    override fun setSearchHeight(h: Float) {
        fabHeight = h
    }

    override fun setSearchBottomOffset(y: Float) {
        searchOffset = y
    }
    override fun onStart() {
        // The reset happens here so that, on return from the scanner, the flag is cleared only
        // after onPause has already acted on it.
        this.isExternalLaunch =false
        super.onStart()
    }

    override fun setFilterVisible(b: Boolean) {
        actionsVisible = b
    }

    override fun setFilterTranslation(y: Int) {
        filterBottomMargin = y
    }

    override fun setFilterHeight(h: Float) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_return_packages)
        // The actions panel stays hidden until onResume sees the "active" extra.
        vActions.visibility= View.INVISIBLE
        setSupportActionBar(mToolbarReturnables)
        mToolbarReturnables.setNavigationIcon(R.drawable.ic_back)
        mToolbarReturnables.setNavigationOnClickListener { onBackPressed() }
        // A tap anywhere on the toolbar also goes back, which saves typed quantities through
        // onBackPressed.
        mToolbarReturnables.setOnClickListener { onBackPressed() }

        mReturnablePackages.adapter = adapter
        mReturnablePackages.layoutManager = LinearLayoutManager(applicationContext)
        mFabStatus.setOnClickListener { AnimatedToolbarHost.ToolbarAnimations.showSearch(this)  }

        alignToBottomPreLollipop(mFabStatus)
        AnimatedToolbarHost.ToolbarAnimations.initSearchLayout(this)
        applyFontsToActivity(this, mToolbarReturnables)
    }

    override fun onPause() {
        // The search is collapsed and its query dropped only when the pause was not caused by the
        // scanner or the permission request; open dialogs are always dismissed and all
        // subscriptions ended.
        if (!isExternalLaunch) {
            setExpanded(false)
            searchQuery=null
        }

        with(addDialog) {if(this?.isShowing == true)this?.dismiss() }
        with(packageDialog) {if(this?.isShowing == true)this?.dismiss() }
        errorSubscription?.unsubscribe()
        messageSubscription?.unsubscribe()
        stopSubscription?.unsubscribe()
        super.onPause()
    }
    override fun onResume() {
        // Stop setup runs on every resume, not only at creation: the client rows are rebuilt, the
        // packages reloaded and the bus resubscribed.
        super.onResume()
        if (!isAutoTimeEnabled(this)) showBadTimeSettingDialog()
        // When the app is locked, LockActivity receives the current intent under "callIntent" and
        // this activity finishes; finish() does not return early, so the rest of this method still
        // runs once.
        if (AppPreferences.getInstance(this).isLocked) {
            val intent= Intent(this, LockActivity::class.java)
            intent.putExtra("callIntent", getIntent())
            startActivity(intent)
            finish()
        }

        val stopID=intent.getStringExtra("stopID")

        // The "active" extra decides whether the actions panel shows and whether package rows can
        // be edited; editableMode is set on ReturnablePackageDelegate itself, not on this
        // activity's adapter.
        isActive =intent.getBooleanExtra("active",false)

        if(isActive)vActions.visibility= View.VISIBLE

        ReturnablePackageDelegate.editableMode = isActive

        // Every stop of every stored shipment is checked; if several share the id, the last one
        // wins, because each match overwrites currentStop and clears the client rows.
        if ( stopID!=null) {
            (AppPreferences.getInstance(this).shipments ?: emptyList()).forEach {
                (it.stops ?: emptyList()).forEach {
                    if(it.id==stopID) {

                        currentStop=it
                        mClients.removeAllViews()
                        val manyOrdersNotMerged = ArrayList<DeliveryOrder>()
                        val mergedOrderNames = ArrayList<String>()


                        //Merge different orders for the same client
                        (it.orders ?: emptyList()).forEach {
                            // Orders are merged by their display text "clientName / customerName":
                            // the first order with a given text gets a row, and later ones are
                            // skipped. Example: two orders for A / B and one for A / C give two
                            // rows, and the A / B row uses the first A / B order.
                            if (!mergedOrderNames.contains(it.clientName +" / "+it.customerName)){
                                mergedOrderNames.add(it.clientName +" / "+it.customerName)
                                manyOrdersNotMerged.add(it)
                            }
                        }

                        //Generate UI for merged orders
                        manyOrdersNotMerged.forEach { order ->
                            val textView = TextView(this)
                            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            // These margins are in pixels, so the spacing varies with screen
                            // density.
                            layoutParams.setMargins(40, 20, 20, 20)
                            textView.layoutParams = layoutParams
                            textView.text = order.clientName +" / "+order.customerName
                            textView.setTextColor(ContextCompat.getColor(this, R.color.white))
                            textView.textSize = 20f
                            // Tapping a client row opens the package-type picker for that row's
                            // order.
                            textView.setOnClickListener { showPackagePicker(order) }
                            applyFontsToTextView(this, textView)
                            this.mClients.addView(textView)
                        }
                    }
                }
            }
        } else finish()
        refreshStop()

        // A stop whose status contains the departure-from-destination name, or equals the
        // departure name, hides the actions panel even when the "active" extra is set.
        if(currentStop?.stopStatusMasterDataRecord?.stopStatus?.contains(StopStatus.DEPARTURE_FROM_DESTINATION.name)==true){vActions.visibility= View.INVISIBLE}
        else
            if(currentStop?.stopStatusMasterDataRecord?.stopStatus == StopStatus.DEPARTURE.name){vActions.visibility= View.INVISIBLE}


        // Both subscriptions read bufferedEvents and are delivered on the main thread; this one
        // only logs update results, and the next one reacts to alarm and new-message events.
        errorSubscription= eventBus.bufferedEvents.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(UpdateStatusObserver, PackageErrorHandler)
        messageSubscription= eventBus.bufferedEvents.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe (Action1<Any> {
            // An alarm action from AlarmDSReceiver triggers notifyDelayedStop; the new-messages
            // key marks messages unread and switches the menu icon.
            if(it== AlarmDSReceiver.getAction()){notifyDelayedStop(this)}
            if (it== NewMessagesCheckTask.newMessagesKey) {messagesUnread=true
                messagesItem?.setIcon(R.drawable.ic_envelope_notif)
            }
        },MessagesErrorHandler)
        // The unread state is reset on each resume before a fresh check is requested; a later
        // new-messages event sets it again.
        messagesUnread=false
        messagesItem?.setIcon(R.drawable.ic_envelope)
        checkNewMessages(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        fixFontScale(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }
    /**
     * cameraItem and messagesItem are kept for later icon and visibility changes; if a scanned
     * query survives, the search is reopened with it, the camera item shown and the messages item
     * hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_and_message, menu)
        cameraItem = menu.findItem(R.id.mCameraImg)
        messagesItem = menu.findItem(R.id.mMessagesIcon)
        if (messagesUnread) menu.findItem(R.id.mMessagesIcon).setIcon(R.drawable.ic_envelope_notif)
        val mSearch = menu.findItem(R.id.action_search)
        searchView = mSearch.actionView as SearchView
        applyFontsToView(this, searchView as ViewGroup)
        (searchView?.findViewById<View>(R.id.search_plate))?.setBackgroundResource(R.drawable.search_line)
        //Select keybord type
        searchView?.imeOptions=EditorInfo.IME_ACTION_SEARCH
        searchView?.queryHint=getText(R.string.search)

        val searchManager =  getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Links the search view to this activity's searchable configuration from the system
        // SearchManager.
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))


        searchView?.setOnQueryTextListener(object :SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Each text change goes to onQueryTextSubmit, so the search runs as the user types.
                onQueryTextSubmit(newText)

                return false}

            override fun onQueryTextSubmit(query: String): Boolean {
                // Results are shown in mSearchRecycler through the SearchUi helper; returning
                // false leaves the SearchView's default submit handling in place.
                SearchUi.SearchHelper.updateSearchResults(this@ReturnablePackagesActivity, query, this@ReturnablePackagesActivity, mSearchRecycler, searchView)
                return false
            }

        })

        //Search view options
        searchView?.setOnSearchClickListener { setExpanded(true) }

        searchView?.setOnCloseListener(object: SearchView.OnCloseListener {
            override fun onClose():Boolean {
                setExpanded(false)
                searchQuery=null
                return false
            }

        }
        )
        if(searchQuery!=null){
            cameraItem?.isVisible=true
            messagesItem?.isVisible=false
            searchView?.callOnClick()
            searchView?.requestFocusFromTouch()
            // Passing false for submit only fills in the text, which still reaches
            // onQueryTextChange and so runs the search.
            searchView?.setQuery(searchQuery,false)}

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> NavUtils.navigateUpFromSameTask(this)
            // With camera permission the scanner opens directly; otherwise permission is
            // requested, and the pause it causes is marked as external.
            R.id.mCameraImg -> if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)launchBarcodeScanner()
            else {
                isExternalLaunch = true
                requestCameraPermission()
            }
            R.id.mMessagesIcon -> {  val intent = Intent(this, MessagesActivity::class.java); intent.putExtra("id", "N/A"); startActivity(intent) }
        }


        return super.onOptionsItemSelected(item)
    }
    /**
     * Quantities typed into the list are saved before leaving; both toolbar listeners also end up
     * here.
     */
    override fun onBackPressed() {
        saveQuantities()

        super.onBackPressed() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A successful scan submits the code to the search view and keeps it in searchQuery, so
        // onCreateOptionsMenu can restore it when the menu is built again.
        if(requestCode== SearchCodeActivity.requestCodeOther&&resultCode== Activity.RESULT_OK){
            val barcode= data?.getStringExtra(SearchCodeActivity.scannedCodeKey)
            searchView?.setQuery(barcode ,true)

            searchQuery=barcode
        }

    }
    /**
     * Asks for a quantity of the chosen package type; on OK, it stores a new PackageRecord for the
     * order in the stop's new-packages list unless an equal package already exists.
     */
    fun showAddPackageDialog(returnablePackageTypeRecord: PackageType, deliveryOrder: DeliveryOrder?) {

        val mBuilder=AlertDialog.Builder(this)
        mBuilder.setTitle(getString(R.string.addReality))
        mBuilder.setView(R.layout.package_dialog_add)
        mBuilder.setPositiveButton(getText(R.string.ok),{ _, _ ->

            with(packageDialog) {if(this?.isShowing == true)this?.dismiss() }
            addDialog?.dismiss()
            // Typed list counts are saved before the list is reloaded below, since saveQuantities
            // reads them from the visible rows.
            saveQuantities()
            val list=AppPreferences.getInstance(this).getNewReturnablePackages(currentStop!!.id)
            val textView=addDialog?.findViewById<View>(R.id.editTextAdd) as EditText
            //Parse selected value and construct the package record
            if(deliveryOrder !=null&&currentStop!=null&&textView.text.toString().length>0){
                val quantity= textView.text.toString().toInt()
                val serverLocName = getLanguageCode(this)
                // The name comes from the app's language code and falls back to the "CZ" entry.
                val packageName: String = try {
                    returnablePackageTypeRecord.packageTypeNameByLanguage.get(serverLocName).asString }
                         catch(e:Exception){
                    returnablePackageTypeRecord.packageTypeNameByLanguage.get("CZ").asString
}

                // The record is built from the order's client and customer ids, the chosen type's
                // name and id, the entered quantity and this stop's id.
                val packRecord= PackageRecord(deliveryOrder.clientId, deliveryOrder.clientName, deliveryOrder.customerId,
                        0, packageName,
                        returnablePackageTypeRecord.packageTypeId,"",quantity, null, currentStop?.id,"")
                // Duplicates by isSamePackage, checked against both the stored new packages and
                // the stop's original list, get a toast instead of being added; the stop's
                // returnablePackages is set to an empty list if it was null.
                if(!packageExists(packRecord,list)){list.add(packRecord)
                    if(currentStop?.returnablePackages==null)currentStop?.returnablePackages=ArrayList<PackageRecord>()
                    AppPreferences.getInstance(this).setNewReturnablePackages(currentStop!!.id,list)
                    refreshStop()}

                else Toast.makeText(this, getText(R.string.package_already_there),Toast.LENGTH_LONG).show()

                //Final clean up
                toggleSoftKeyboard(this, false)

            }  else Toast.makeText(this, getText(R.string.Error),Toast.LENGTH_LONG).show()
                         }
    )
        addDialog=mBuilder.create()
        // The dialog is shown before its field is looked up, as in showPackagePicker.
        with(addDialog) {
            if (this?.isShowing == false) {
                this?.show()
                applyFontsToView(this@ReturnablePackagesActivity, this?.findViewById<View>(android.R.id.content) as ViewGroup)
        }
        }
        val editText=addDialog?.findViewById<View>(R.id.editTextAdd) as EditText

        // The field is cleared and the keyboard requested each time this dialog opens.
        editText.setText("")

        //Try to launch keyboard
        toggleSoftKeyboard(this, true)
    }
}
