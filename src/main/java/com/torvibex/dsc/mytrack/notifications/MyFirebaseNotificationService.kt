/*
 * Handles incoming Firebase push messages for the driver app and turns them into background work
 * and system notifications. onMessageReceived first drops a push whose "id" matches a message
 * already stored as read. For a push with a "pushNotificationType", it queues shipment and message
 * fetch jobs and shows a notification for shipment and message types. Master-data types instead
 * queue the matching master-data job. Shipment-type checks use substring matching, while
 * showNotification and the master-data dispatch compare names exactly. The notificationId field is
 * shared state that showNotification resets on every call.
 */
package com.torvibex.dsc.mytrack.notifications

import android.content.Context
import android.content.Intent
import com.torvibex.dsc.mytrack.App
import com.torvibex.dsc.mytrack.activities.MainActivity
import com.torvibex.dsc.mytrack.activities.MessagesActivity
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.NewMessagesCheckTask
import com.torvibex.dsc.mytrack.font.addGetJobInBackground
import com.torvibex.dsc.mytrack.font.getImportantChannel
import com.torvibex.dsc.mytrack.font.getNotIdKey
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.GetDefaultMasterDataJob
import com.torvibex.dsc.mytrack.jobs.GetMessagesJob
import com.torvibex.dsc.mytrack.jobs.GetOrderReasonCodeMasterDataJob
import com.torvibex.dsc.mytrack.jobs.GetReturnablePackageTypeMasterDataJob
import com.torvibex.dsc.mytrack.jobs.GetShipmentStatusMasterDataJob
import com.torvibex.dsc.mytrack.jobs.GetShipmentsJob
import com.torvibex.dsc.mytrack.jobs.GetStopStatusMasterDataJob
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.model.NotificationType
import com.torvibex.dsc.mytrack.services.CheckGetJobService
import com.torvibex.dsc.mytruck.R
import com.google.firebase.messaging.RemoteMessage
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

class MyFirebaseNotificationService : com.google.firebase.messaging.FirebaseMessagingService() {

    private val logTag = MyFirebaseNotificationService::class.java.canonicalName

    private val notificationGroup = "update_group"
    private val eventBus: ObjectEventBus = ObjectEventBus.instance

    /**
     * Holds the notification slot chosen by showNotification. Each type maps to a fixed id, so a
     * newer notification of the same type replaces the older one.
     */
    private var notificationId = 0
    private fun startCheckJobService(context: Context) {
        val intent = Intent(context, CheckGetJobService::class.java)
        context.startService(intent)
    }

    /**
     * Besides building the intent, this sets the refresh-shipments preference, so merely showing
     * the notification makes MainActivity refresh shipments.
     */
    private fun buildMainIntent(notId: Int): Intent {
        val intent = Intent(getBaseContext(), MainActivity::class.java)
        intent.putExtra(getNotIdKey(), notId)
        AppPreferences.getInstance(baseContext).setRefreshShipments(true)
        return intent
    }

    /**
     * Only exact enum names match; any other type string, including shipment and message types,
     * falls through with no effect.
     */
    private fun dispatchMasterDataPush(type: String?) {
        when (type) {
            NotificationType.DEFAULT_MASTER_DATA.name -> applicationContext.scheduleDefaultMasterData()
            NotificationType.ORDER_REASON_CODE_MASTER_DATA.name -> applicationContext.scheduleOrderReasonCodes()
            NotificationType.RETURNABLE_PACKAGE_TYPE_MASTER_DATA.name -> applicationContext.scheduleReturnablePackageTypes()
            NotificationType.SHIPMENT_STATUS_MASTER_DATA.name -> applicationContext.scheduleShipmentStatuses()
            NotificationType.STOP_STATUS_MASTER_DATA.name -> applicationContext.scheduleStopStatuses()
        }
    }

    private fun Context.scheduleDefaultMasterData() {
        JobManagerProvider.getJobManager(this).addGetJobInBackground(GetDefaultMasterDataJob(), this)
    }

    private fun Context.scheduleOrderReasonCodes() {
        JobManagerProvider.getJobManager(this).addGetJobInBackground(GetOrderReasonCodeMasterDataJob(), this)
    }

    private fun Context.scheduleReturnablePackageTypes() {
        JobManagerProvider.getJobManager(this).addGetJobInBackground(GetReturnablePackageTypeMasterDataJob(), this)
    }

    private fun Context.scheduleShipmentStatuses() {
        JobManagerProvider.getJobManager(this).addGetJobInBackground(GetShipmentStatusMasterDataJob(), this)
    }

    private fun Context.scheduleStopStatuses() {
        JobManagerProvider.getJobManager(this).addGetJobInBackground(GetStopStatusMasterDataJob(), this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        var exists = false
        if (remoteMessage?.data != null) {
            val data: Map<String, String> = remoteMessage.data
            // Skip pushes for messages that are already stored as read
            if (data.containsKey("id")) {
                // id is null-checked inside the block, so an "id" key mapped to null or empty
                // skips the read-message lookup.
                data["id"].let { id ->
                    if (id.isNullOrEmpty().not()) {
                        val messages = AppPreferences.getInstance(applicationContext).messages
                        if (messages != null) {
                            // The loop does not stop at the first match. Any stored message with
                            // this id and read set to true marks the push as already handled.
                            for (message in messages) {
                                if (message.id == id && message.read) {
                                    exists = true
                                }
                            }
                        }
                    }
                }
            }

            if (!exists) {
                if (data.containsKey("pushNotificationType")) {
                    data["pushNotificationType"].let { type ->
                        data["id"]?.split("-")?.let {
                            val manager = JobManagerProvider.getJobManager(applicationContext)
                            writeLog("pele", "type of notification=${type}")
                            // contains is used, so a type such as "SHIPMENT_CANCELLED" starts
                            // CheckGetJobService and queues GetShipmentsJob. The same type then
                            // passes the next check as well.
                            if (type?.contains(NotificationType.SHIPMENT_CHANGE_SET.name) == true || type?.contains(NotificationType.SHIPMENT_SENT_TO_DRIVER.name) == true || type?.contains(NotificationType.SHIPMENT_CANCELLED.name) == true) {
                                startCheckJobService(this@MyFirebaseNotificationService)
                                manager.addGetJobInBackground(GetShipmentsJob(), applicationContext)
                            }
                            // Example: for type "MESSAGE" with id "a-b", this block marks the App
                            // initialized, posts "messageLoading", queues GetMessagesJob and shows
                            // notification id 1. dispatchMasterDataPush then matches nothing.
                            if (type?.contains(NotificationType.SHIPMENT_CHANGE_SET.name) == true || type?.contains(NotificationType.SHIPMENT_SENT_TO_DRIVER.name) == true || type?.contains(NotificationType.SHIPMENT_CANCELLED.name) == true || type?.contains(NotificationType.MESSAGE.name) == true) {

                                (application as App).initialized = true
                                eventBus.post("messageLoading")
                                manager.addGetJobInBackground(GetMessagesJob(), applicationContext)
                                showNotification(type)
                            }

                            type?.let {
                                dispatchMasterDataPush(it)
                            }

                        } ?: run {
                            type?.let {
                                dispatchMasterDataPush(it)
                            }
                        }
                    }
                }
            }
        }


        writeLog(logTag, "onMessageReceived: " + remoteMessage?.from)
        writeLog(logTag, "onNotificationData: " + remoteMessage?.data)
    }

    fun showNotification(messageType: String?) {

        val channelId = getImportantChannel(this)
        val builder = NotificationCompat.Builder(applicationContext, channelId)
        // This intent to MessagesActivity is the default target. The two cancellation-type and
        // new-shipment branches replace it with an intent to MainActivity.
        var notificationIntent = Intent(getBaseContext(), MessagesActivity::class.java)
        notificationIntent.putExtra("mainOnBack", true)

        var notificationTitle: String = ""
        var notificationMessage: String = ""
        var notificationIcon: Int = R.drawable.ic_shipment_white

        // Exact comparison means a type that only contains a known name, for example "MESSAGE_X",
        // reaches the final else and is shown as a generic update with id 4.
        if (messageType == NotificationType.SHIPMENT_CHANGE_SET.name) {
            notificationTitle = getString(R.string.shipment_update)
            notificationMessage = getString(R.string.shipment_updated)
            notificationId = 0
            AppPreferences.getInstance(this.baseContext).setRefreshShipments(true)
        }
        else if (messageType == NotificationType.MESSAGE.name) {
            notificationIcon = R.drawable.envelope_push
            notificationTitle = getString(R.string.new_message)
            notificationMessage = getString(R.string.you_have_new_mess)
            eventBus.post(NewMessagesCheckTask.newMessagesKey)
            notificationId = 1
        }
        else if (messageType == NotificationType.SHIPMENT_SENT_TO_DRIVER.name) {
            notificationTitle = getString(R.string.new_shipment)
            notificationMessage = getString(R.string.new_ship_assigned)
            notificationIntent.putExtra("sysLog", true)
            notificationId = 2
            notificationIntent = buildMainIntent(2)
        }
        else if (messageType == NotificationType.SHIPMENT_CANCELLED.name) {
            notificationTitle = getString(R.string.cancell_ship)
            notificationMessage = getString(R.string.cancelled_ship)
            notificationIntent.putExtra("sysLog", true)
            notificationId = 3
            notificationIntent = buildMainIntent(3)
        } else {

            notificationIcon = R.mipmap.ic_launcher
            notificationTitle = "update"
            notificationMessage = "item has been updated"
            notificationId = 4

        }

        // Every notification uses request code 0. FLAG_UPDATE_CURRENT therefore rewrites the
        // extras of an existing PendingIntent for the same target activity instead of creating a
        // second one.
        val pendingIntent = android.app.PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT)

        // With autoCancel off, tapping the notification does not remove it.
        builder.setAutoCancel(false)
        builder.setColor(android.graphics.Color.WHITE)
        builder.setSmallIcon(notificationIcon)
        builder.setGroup(notificationGroup)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        // Each notification is posted as the summary of the shared group, so each one stands on
        // its own rather than being bundled under a separate summary.
        builder.setGroupSummary(true)
        builder.setContentTitle(notificationTitle)
        builder.setContentIntent(pendingIntent)
        builder.setContentText(notificationMessage)

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // Reposting with the same id updates the existing notification in place.
        notificationManager.notify(notificationId, builder.build())
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
