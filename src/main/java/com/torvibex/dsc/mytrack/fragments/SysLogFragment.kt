/*
 * Shows the system log list and keeps it in step with events from ObjectEventBus. A
 * swipe-to-refresh queues GetMessagesJob in the background. updateLogList reloads the logs from
 * AppPreferences and stops the refresh spinner. Two subscriptions listen to the bus. One lives
 * from onViewCreated to onDestroyView and reloads the list on every event. The other lives from
 * onResume to onPause and switches between the progress bar and the list on the loading signals.
 */
package com.torvibex.dsc.mytrack.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.torvibex.dsc.mytrack.ViewIds
import com.torvibex.dsc.mytrack.adapters.TrackItemAdapter
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addGetJobInBackground
import com.torvibex.dsc.mytrack.font.applyFontsToView
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getLogInfo
import com.torvibex.dsc.mytrack.font.inflate
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetMessagesJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytruck.R
import rx.Subscription
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * A simple [Fragment] subclass.
 */
class SysLogFragment : Fragment(){
    /**
     * Held by the fragment, so its items survive a rebuilt view and reappear as soon as the new
     * RecyclerView gets this adapter.
     */
    private val adapter = TrackItemAdapter(TrackItemAdapter.syslogType)
    private var subscription: Subscription? = null
    private var viewSubscription: Subscription? = null
    private val logTag: String = SysLogFragment::class.java.canonicalName // берем стандартный TAG


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // инит шаблона
        return container?.inflate(R.layout.fragment_sys_log)
    }

    /**
     * Only queues the job and returns. Updating the list and ending the spinner are left to
     * updateLogList, which the bus subscribers call.
     */
    private fun loadLogs() {
        writeLog(logTag, "getData", getLogInfo()) // пишем в сис. лог
        JobManagerProvider.getJobManager(this.context).addGetJobInBackground(GetMessagesJob(), this.requireContext())
    }

    fun updateLogList() {
        // A null result leaves the current items as they are. The stored logs are copied into a
        // new List before going to the adapter.
        AppPreferences.getInstance(requireContext()).getSysLogs()?.let { this.adapter.setItems(it.toList())}

        // The safe calls turn this into a no-op on the view once it is gone, while the adapter
        // update above still runs.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout)?.isRefreshing = false
    }

    override fun onResume() {
        super.onResume()
        writeLog(logTag, "onResume", getLogInfo()) // пишем в сис. лог

        // The list is reloaded on every resume, before the resume-scoped subscription below is
        // created.
        updateLogList()

        // Released in onPause; onViewCreated's subscription is kept apart in viewSubscription.
        subscription = ObjectEventBus.instance.bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(
                {
                    // если пришел сигнал о начале загрузки ->
                    if (it == "messageLoading") {

                        // Events are observed on the main thread, so these visibility changes run
                        // there. Event values other than the two checked strings are ignored by
                        // this handler.
                        view?.findViewById<ProgressBar>(ViewIds.mProgress)!!.visibility = View.VISIBLE
                        view?.findViewById <RecyclerView>(ViewIds.mSysLogs)!!.visibility = View.GONE
                    }
                    // если пришел сигнал о там что загрузилось ->
                    if (it == "messagesLoaded") {
                        view?.findViewById <ProgressBar>(ViewIds.mProgress)!!.visibility = View.GONE
                        view?.findViewById<RecyclerView>(ViewIds.mSysLogs)!!.visibility = View.VISIBLE
                        // While the fragment is resumed, "messagesLoaded" also reaches the view
                        // subscription, so both handlers reload the list.
                        updateLogList()
                    }
                }, { e ->
                    writeLog("MainActivity", "mSubscription onError "+e.message, getLogError())
                }) // получаем с прописаной нам шины - создаем тут обсервер и определяем что он должен сделать
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the subscribe in onResume, so each resume/pause cycle holds one such
        // subscription.
        subscription?.unsubscribe()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // вешаем сваер и по даунам
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            // Swiping down starts a background load through loadLogs. The spinner keeps turning
            // until updateLogList clears it.
            override fun onRefresh() {
                writeLog(getLogTag(), "swipeToRefreshsYSlOG", getLogInfo())
                loadLogs()
            }

        })
        // кидаем RW наш адаптер для отображеня настроенной на него разметки
        view.findViewById<RecyclerView>(ViewIds.mSysLogs).apply {
            this.adapter = this@SysLogFragment.adapter
        }
        // настраиваем RW что бы элеметы росли сверху вниз
        view.findViewById<RecyclerView>(ViewIds.mSysLogs).apply {
            // reverseLayout = false keeps the first item at the top of the list.
            this.layoutManager = LinearLayoutManager(this@SysLogFragment.context, LinearLayoutManager.VERTICAL, false)
        }
        // выводим количество строк со слогами
        writeLog("itemsCount:", this.adapter.itemCount.toString(), getLogInfo())

        // подписываемся на шину и обновляем список при каждом пришедшем сообщении
        viewSubscription = ObjectEventBus.instance.bufferedEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(object : Subscriber<Any>() {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable?) {
                        writeLog("RxBus", " error in subsribe of Syslog fragment")
                    }

                    // Every event, whatever its value, reloads the list from AppPreferences.
                    override fun onNext(s: Any?) {
                        updateLogList()
                        writeLog("RxBus", "message sent")
                    }



                })
    }

    fun getLogTag(): String {
        return logTag
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // подключаем шрифты
        applyFontsToView(requireContext(), view as ViewGroup)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        // Unsubscribed before the view is torn down, so onNext no longer runs against this view.
        viewSubscription?.unsubscribe()
        super.onDestroyView()
    }

}
