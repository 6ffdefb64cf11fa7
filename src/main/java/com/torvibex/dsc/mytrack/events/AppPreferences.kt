/*
 * Persists the app's state in one private SharedPreferences file: tokens, login and lock data,
 * shipments, master-data lists, messages, local jobs, per-stop notes and returnable packages,
 * alarm timing and a server clock offset. Structured values are written as Gson JSON strings and
 * read back through the TypeToken subclasses at the end, passed through resolveType. A missing or
 * empty stored string becomes null, an empty list or a fixed default, depending on the getter.
 * Some members have side effects: saving messages runs checkNewMessages, saving shipments
 * schedules departure alarms, job-count changes post events on StringEventBus, and reading
 * isLocked first runs the alarm repair check.
 */
package com.torvibex.dsc.mytrack.events

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.torvibex.dsc.mytrack.font.getLogNone
import com.torvibex.dsc.mytrack.font.checkNewMessages
import com.torvibex.dsc.mytrack.font.toShipmentIsOnRoad
import com.torvibex.dsc.mytrack.font.scheduleDepartureAlarm
import com.torvibex.dsc.mytrack.font.updateShipmentHeartbeat
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.jobs.MessageRecord
import com.torvibex.dsc.mytrack.model.DeliveryChecklist
import com.torvibex.dsc.mytrack.model.DeliveryOrder
import com.torvibex.dsc.mytrack.model.GeoPoint
import com.torvibex.dsc.mytrack.model.Message
import com.torvibex.dsc.mytrack.model.OrderStatusItem
import com.torvibex.dsc.mytrack.model.PackageRecord
import com.torvibex.dsc.mytrack.model.PackageType
import com.torvibex.dsc.mytrack.model.Reference
import com.torvibex.dsc.mytrack.model.RouteStop
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytrack.model.ShipmentStatusInfo
import com.torvibex.dsc.mytrack.model.StatusReasonEntry
import com.torvibex.dsc.mytrack.model.StopStatusMasterData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Instances are created only through getInstance. Every instance opens the same preferences file
 * by name, so they all see the same data.
 */
class AppPreferences private constructor(private val context: Context) {
    /**
     * The file name comes from the class's canonical name. Renaming or moving the class points it
     * at a new, empty file.
     */
    private val prefsName = AppPreferences::class.java.canonicalName + "_preferences"
    private val accessTokenKey = "access_token"
    private val shipmentKey = "shipment"
    private val allShipmentsKey = "all_shipments"
    private val shipmentStatusMasterKey = "shipment_status_master_data"
    private val stopStatusMasterKey = "stop_status_master_data"
    private val orderReasonCodeKey = "order_reason_cod_master_data"
    private val defaultMasterKey = "default_master_data"
    private val returnablePackageTypeKey = "returnable_package_type_master_data_type"
    private val orderCheckboxesKey = "order_checkboxes_data"
    /**
     * This key, the next one and deliveryNotesKey are prefixes. The stop id is appended to them,
     * so each stop gets its own entry.
     */
    private val returnablePackagesUpdateKey = "returnable_packages_update_data"
    private val returnablePackagesNewKey = "returnable_packages_new_data"
    private val allMessagesKey = "all_messages"
    private val fcmTokenKey = "fcm_token"
    private val loginNameKey = "login_name"
    private val pinHashKey = "pin_hash"
    private val lockedKey = "locked"
    private val userKey = "user"
    private val loginKey = "login"
    private val carrierKey = "carrier"
    private val alarmDsKey = "alarm_ds"
    private val delayDialogKey = "delay_dialog"
    private val delayDialogUsedKey = "delay_dialog_used"
    private val serverTimeDiffKey = "server_time_diff"
    private val languageKey = "language"
    private val pinTryKey = "pin_try"
    private val sigNameKey = "sig_name"
    private val sysLogsKey = "sys_logs"
    private val heartbeatReceiveAlarmTimeKey = "heartbeat_receive_alarm_time"
    private val gpsCoordinatesKey = "gps_last_known_coordinates"
    private val jobsNumKey = "jobs_num"
    private val refreshTokenKey = "ref_token"
    private val refreshShipmentsKey = "refresh_shipments"
    private val discardedHeartbeatsKey = "discarded_heartbeats"
    private val localJobsKey = "local_jobs"
    private val alarmIntervalKey = "alarm_interval"
    private val alarmTimeKey = "alarm_time"
    private val deliveryNotesKey = "delivery_notes"

    private val gson: Gson = Gson()
    /**
     * This single SharedPreferences handle backs every getter. Writes go through edit().
     */
    private var preferences: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    // A parameterized type whose arguments are all wildcards bounded by Object is reduced to its raw type
    private fun resolveType(tokenType: Type): Type {
        var type = tokenType
        if (type is ParameterizedType) {
            // Example: a type whose arguments are all unbounded wildcards becomes its raw class. A
            // type that mixes a wildcard argument with a concrete argument is rejected below.
            val hasObjectWildcard = type.actualTypeArguments.any { it is WildcardType && it.upperBounds.contains(Any::class.java) }
            if (hasObjectWildcard) {
                if (!type.actualTypeArguments.all { it is WildcardType }) {
                    throw IllegalArgumentException("Either none or all type parameters can be wildcard in $type")
                }
                type = type.rawType
            }
        }
        return type
    }

    /**
     * Runs only when isAlarmValid is false. In that case it calls updateShipmentHeartbeat(…, true)
     * for every stored shipment whose status toShipmentIsOnRoad accepts. It does nothing when no
     * shipment list is stored.
     */
    fun repairAlarmIfNeeded() {
        val isValid = isAlarmValid
        writeLog("RepairAlarm", "checkAlarmProps() =$isValid", getLogNone(), true)
        if (!isValid) {
            // getInstance builds a new instance over the same file, so this reads the same stored
            // shipments as this object would.
            val shipmentsList = getInstance(context).shipments
            if (shipmentsList != null) {
                for (shipment in shipmentsList) {
                    val isOnRoad = shipment.shipmentStatusMasterData.status.toShipmentIsOnRoad()
                    if (isOnRoad) {
                        writeLog("RepairAlarm", "going to repair alarm ", getLogNone(), true)
                        updateShipmentHeartbeat(shipment, context, true)
                    }
                }
            }
        }
    }

    fun getOrderCheckboxes(): ArrayList<DeliveryChecklist> {
        val data: String = preferences.getString(orderCheckboxesKey, "") ?: ""
        // An absent value gives an empty list, not null. Callers can iterate the result without a
        // null check.
        return if (data == "") ArrayList() else gson.fromJson(data, resolveType(OrderCheckboxListType().type))
    }

    fun setShipmentStatusMasterData(recordsList: ArrayList<ShipmentStatusInfo>) {
        // apply writes to memory at once and to disk in the background. Getters in this process
        // see the new value immediately.
        edit().putString(shipmentStatusMasterKey, Gson().toJson(recordsList)).apply()
    }

    fun getOrderReasonCodes(): ArrayList<StatusReasonEntry>? {
        val data: String = preferences.getString(orderReasonCodeKey, "") ?: ""
        // Unlike the checkbox list, a missing reason-code list is reported as null.
        return if (data == "") null else gson.fromJson(data, resolveType(OrderReasonListType().type))
    }

    fun setSigName(name: String) {
        // commit writes synchronously and blocks until the disk write finishes. The same holds for
        // setLanguage, setLocked, clearAll and saveMessages without an activity.
        edit().putString(sigNameKey, name).commit()
    }

    /**
     * Collects the orders of every stop of the current shipment, in stop order. It returns null
     * when there is no shipment or the shipment has no stop list. It returns an empty list when
     * the stop list is empty.
     */
    val allOrders: ArrayList<DeliveryOrder>? get() {
        val shipmentLocal: Shipment? = shipment
        val allStops: List<RouteStop>? = shipmentLocal?.stops
        if (allStops == null) return null
        val orders = ArrayList<DeliveryOrder>()

        for (stop in allStops) {
            orders.addAll(stop.orders)
        }
        return orders
    }

    fun setStopStatusMasterData(recordsList: ArrayList<StopStatusMasterData>) {
        edit().putString(stopStatusMasterKey, Gson().toJson(recordsList)).apply()
    }

    val pinHash: String? get() {
        val res: String? = preferences.getString(pinHashKey, "")
        // A stored empty string counts as "no PIN set" and is returned as null.
        return if (res == "") null else res
    }

    fun setSysLogs(sysLogsList: ArrayList<OrderStatusItem>) {
        edit().putString(sysLogsKey, Gson().toJson(sysLogsList)).apply()
    }

    val pinTry: Int get() {
        return preferences.getInt(pinTryKey, 0)
    }

    fun setAccessToken(token: String) {
        edit().putString(accessTokenKey, token).apply()
    }

    fun setUser(user: String) {
        edit().putString(userKey, user).apply()
    }

    fun resetJobsNum() {
        // The event is posted before the count is written. A listener that reads jobsNum
        // synchronously during the post still sees the old value.
        StringEventBus.instance.post(messageJobsEmpty)
        edit().putInt(jobsNumKey, 0).apply()
    }
    val discardedHeartbeats: Int get() {
        return preferences.getInt(discardedHeartbeatsKey, 0)
    }
    fun setAlarmDs(alarmTime: Long) {
        edit().putLong(alarmDsKey, alarmTime).apply()
    }

    fun setAlarmInterval(interval: Long) {
        // The current time is stored as the start of the interval. isAlarmValid measures from it.
        // Each value is written through its own editor.
        edit().putLong(alarmIntervalKey, interval).apply()
        edit().putLong(alarmTimeKey, System.currentTimeMillis()).apply()
    }
    fun saveMessages(messagesList: ArrayList<Message>, activity: Activity? = null) {
        // With no activity, the list is written with commit, so it is on disk before
        // checkNewMessages runs. With an activity, apply is used.
        if (activity == null) {
            edit().putString(allMessagesKey, Gson().toJson(messagesList)).commit()
        } else {
            edit().putString(allMessagesKey, Gson().toJson(messagesList)).apply()
        }
        checkNewMessages(context)
    }

    val serverTime: Long get() {
        // The offset is 0 until setServerTime has stored one. Before that, this returns the local
        // clock.
        val diff = preferences.getLong(serverTimeDiffKey, 0)
        return System.currentTimeMillis() + diff
    }
    fun saveShipments(shipmentsList: ArrayList<Shipment>, context: Context) {
        edit().putString(allShipmentsKey, Gson().toJson(shipmentsList)).apply()
        // Alarms are scheduled from the list passed in, not read back from storage.
        scheduleDepartureAlarm(context, shipmentsList)
    }

    fun setCarrier(carrier: String) {
        edit().putString(carrierKey, carrier).apply()
    }

    fun setDefaultMasterData(recordsList: ArrayList<Reference>) {
        edit().putString(defaultMasterKey, Gson().toJson(recordsList)).apply()
    }

    fun setDelayDialog(isDelayDialog: Boolean) {
        edit().putBoolean(delayDialogKey, isDelayDialog).apply()
    }
    fun isRefreshShipments(): Boolean {
        return preferences.getBoolean(refreshShipmentsKey, false)
    }

    /**
     * The single current shipment, stored apart from the full list saved by saveShipments.
     * setShipment never clears it.
     */
    val shipment: Shipment? get() {
        val data: String = preferences.getString(shipmentKey, "") ?: ""
        return if (data == "") null else gson.fromJson(data, resolveType(ShipmentType().type))
    }

    fun getShipmentStatusMasterData(): ArrayList<ShipmentStatusInfo>? {
        val data: String = preferences.getString(shipmentStatusMasterKey, "") ?: ""
        return if (data == "") null else gson.fromJson(data, resolveType(ShipmentStatusListType().type))
    }

    fun getStopStatusMasterData(): ArrayList<StopStatusMasterData>? {
        val data: String = preferences.getString(stopStatusMasterKey, "") ?: ""
        return if (data == "") null else gson.fromJson(data, resolveType(StopStatusListType().type))
    }

    val stops: ArrayList<RouteStop>? get() {
        return shipment?.stops
    }

    fun getSysLogs(): ArrayList<OrderStatusItem>? {
        val data: String = preferences.getString(sysLogsKey, "") ?: ""
        return if (data == "") null else gson.fromJson(data, resolveType(SysLogListType().type))
    }

    val accessToken: String get() {
        return preferences.getString(accessTokenKey, "") ?: ""
    }

    val user: String get() {
        return preferences.getString(userKey, "") ?: ""
    }

    fun addLocalJob(localJob: MessageRecord) {
        // Reads, extends and rewrites the whole list. Two callers doing this at the same time can
        // each write a list without the other's job.
        val localJobs = getLocalJobs()
        localJobs.add(localJob)
        setLocalJobs(localJobs)
    }

    /**
     * Returns true if stopId was already recorded and false the first time it is seen. In both
     * cases the stop is recorded afterwards, and the method never removes ids. Example: with ["A"]
     * stored, "B" returns false and stores ["A","B"]; then "A" returns true.
     */
    fun toggleDelayedStop(stopId: String): Boolean {
        var used: Boolean
        val storedStops = preferences.getString(delayDialogUsedKey, "") ?: ""
        val delayedStops = ArrayList<String>()
        if (!storedStops.isEmpty()) {
            delayedStops.addAll(Gson().fromJson<ArrayList<String>>(storedStops, resolveType(StopIdListType().type)))
        }
        if (delayedStops.contains(stopId)) {
            used = true
        } else {
            delayedStops.add(stopId)
            used = false
        }
        // The list is rewritten even when it did not change.
        edit().putString(delayDialogUsedKey, Gson().toJson(delayedStops)).apply()
        return used
    }
    /*
        static methods
     */
    companion object {
        private lateinit var sInstance: AppPreferences

        /**
         * Each call creates a new instance with the given context and replaces sInstance, under a
         * lock on the class. Only the creation is serialized; reads and writes are not.
         */
        fun getInstance(context: Context): AppPreferences {
            synchronized(AppPreferences::class.java) {
                sInstance = AppPreferences(context)
                return sInstance
            }
        }
        /**
         * The strings posted on StringEventBus when the job count becomes empty or non-empty.
         * Subscribers compare against these values.
         */
        public val msgJobsEmpty get() = messageJobsEmpty
        private const val messageJobsEmpty = "MSG_JOBS_EMPTY"
        public val msgJobsNoEmpty get() = messageJobsNoEmpty
        private const val messageJobsNoEmpty = "MSG_JOBS_NOEMPTY"

    }
    /**
     * Adjusts the stored job count by one and posts the empty or non-empty event. ctx is used only
     * to read the local job list.
     */
    fun updateJobsNum(increase: Boolean, ctx: Context) {
        val eventBus = StringEventBus.instance
        val prevNum = jobsNum
        var newNum: Int
        if (increase) {
            newNum = prevNum + 1
        } else {
            newNum = prevNum - 1
        }
        // The count is clamped to 0 and "empty" is posted only when there are also no local jobs.
        // Example: prev 0, decrease, one local job: -1 is stored and "non-empty" is posted.
        // jobsNum then reads that value back as 0.
        if (newNum <= 0 &&  getInstance(ctx).getLocalJobs().size == 0) {
            newNum = 0
            eventBus.post(messageJobsEmpty)
        }
        else {
            eventBus.post(messageJobsNoEmpty)
        }

        edit().putInt(jobsNumKey, newNum).apply()
    }

    fun setDeliveryNotes(stopId: String, delNotesList: List<String>) {
        edit().putString(deliveryNotesKey + stopId, Gson().toJson(delNotesList)).apply()
    }

    /**
     * The alarm counts as valid when no interval or start time is recorded. Otherwise it stays
     * valid until 60000 ms after the interval should have elapsed. Example: interval 300000 and
     * start T give valid through T+360000.
     */
    val isAlarmValid: Boolean get() {
        val alarmInterval = preferences.getLong(alarmIntervalKey, 0)
        val alarmTime = preferences.getLong(alarmTimeKey, 0)
        val currentTime = System.currentTimeMillis()
        return alarmInterval == 0L || alarmTime == 0L || (alarmTime + alarmInterval + 60000 >= currentTime)
    }
    fun setFcmToken(token: String?) {
        // A null token leaves the stored token unchanged.
        if (token != null) edit().putString(fcmTokenKey, token).apply()
    }

    fun clearAlarm() {
        // Zeroing both values makes isAlarmValid true until setAlarmInterval runs again.
        edit().putLong(alarmIntervalKey, 0).apply()
        edit().putLong(alarmTimeKey, 0).apply()
    }
    fun setHeartbeatReceiveAlarmTime() {
        edit().putLong(heartbeatReceiveAlarmTimeKey, System.currentTimeMillis()).apply()
    }

    fun clearAll() {
        // Removes every key in this file, including tokens, the PIN hash and all per-stop entries.
        edit().clear().commit()
    }

    fun setLanguage(language: String) {
        edit().putString(languageKey, language).commit()
    }

    val alarmDs: Long get() {
        return preferences.getLong(alarmDsKey, 0)
    }

    fun setGpsCoordinates(coordinates: GeoPoint) {
        edit().putString(gpsCoordinatesKey, Gson().toJson(coordinates)).apply()
    }

    val messages: ArrayList<Message>? get() {
        val data: String = preferences.getString(allMessagesKey, "") ?: ""
        // Returns null, not an empty list, when no messages are stored.
        return if (data == "") null else gson.fromJson(data, resolveType(MessageListType().type))
    }

    fun setLocalJobs(list: ArrayList<MessageRecord>) {
        edit().putString(localJobsKey, Gson().toJson(list)).apply()
    }

    val shipments: ArrayList<Shipment>? get() {
        val data: String = preferences.getString(allShipmentsKey, "") ?: ""
        return if (data == "") null else gson.fromJson(data, resolveType(ShipmentListType().type))
    }

    val isLocked: Boolean get() {
        // Reading this flag also runs repairAlarmIfNeeded, which may reschedule shipment
        // heartbeats and write logs.
        repairAlarmIfNeeded()
        return preferences.getBoolean(lockedKey, false)
    }

    fun setLocked(locked: Boolean) {
        edit().putBoolean(lockedKey, locked).commit()
    }

    val carrier: String get(){
        return preferences.getString(carrierKey, "") ?: ""
    }
    fun setLoginUser(user: String) {
        edit().putString(loginKey, user).apply()
    }

    fun getDefaultMasterData(): ArrayList<Reference>? {
        val data: String = preferences.getString(defaultMasterKey, "") ?: ""
        return if (data == "") null else gson.fromJson(data, resolveType(MasterDataListType().type))
    }

    fun setLoginName(loginName: String) {
        edit().putString(loginNameKey, loginName).apply()
    }

    fun isDelayDialog(): Boolean {
        return preferences.getBoolean(delayDialogKey, false)
    }

    fun setOrderCheckboxes(recordsList: ArrayList<DeliveryChecklist>) {
        edit().putString(orderCheckboxesKey, Gson().toJson(recordsList)).apply()
    }
    fun getDeliveryNotes(stopId: String): List<String> {
        val data: String = preferences.getString(deliveryNotesKey + stopId, "") ?: ""
        // A stop with no saved notes yields an empty list.
        return if (data == "") ArrayList() else gson.fromJson(data, resolveType(DeliveryNotesType().type))
    }
    fun setOrderReasonCodes(recordsList: ArrayList<StatusReasonEntry>) {
        edit().putString(orderReasonCodeKey, Gson().toJson(recordsList)).apply()
    }

    fun setPinHash(hash: String?) {
        // A null hash is ignored, so the stored hash cannot be cleared through this method.
        if (hash != null) edit().putString(pinHashKey, hash).apply()
    }

    /**
     * Each call returns a new Editor. Changes made on one editor are applied only by that editor's
     * apply or commit.
     */
    fun edit(): SharedPreferences.Editor {
        return preferences.edit()
    }

    fun setPinTry(pinTry: Int) {
        edit().putInt(pinTryKey, pinTry).apply()
    }

    val fcmToken: String? get() {
        val res: String? = preferences.getString(fcmTokenKey, "")
        return if (res == "") null else res
    }

    val heartbeatReceiveAlarmTime: Long get() {
        return preferences.getLong(heartbeatReceiveAlarmTimeKey, 0)
    }

    fun setDiscardedHeartbeats(discardedHeartbeats: Int) {
        edit().putInt(discardedHeartbeatsKey, discardedHeartbeats).apply()
    }
    fun setRefreshShipments(refresh: Boolean) {
        edit().putBoolean(refreshShipmentsKey, refresh).apply()
    }

    val jobsNum: Int get() {
        val num  = preferences.getInt(jobsNumKey, 0)
        // Negative stored counts, which updateJobsNum can write, are reported as 0.
        return if (num >= 0) num else 0
    }
    fun setRefreshToken(refreshToken: String?) {
        // SharedPreferences treats a null value as removing the key. After that, refreshToken
        // returns an empty string.
        edit().putString(refreshTokenKey, refreshToken).apply()
    }
    val refreshToken: String get() {
        return preferences.getString(refreshTokenKey, "") ?: ""
    }
    val language: String get() {
        return preferences.getString(languageKey, "") ?: ""
    }

    fun getGpsCoordinates(): GeoPoint {
        val data: String = preferences.getString(gpsCoordinatesKey, "") ?: ""
        // With nothing stored, the fixed point (-1.0, -1.0) is returned instead of null.
        return if (data == "") GeoPoint(-1.0, -1.0) else gson.fromJson(data, resolveType(GpsCoordinatesType().type))
    }

    fun setReturnablePackageTypes(recordsList: ArrayList<PackageType>) {
        edit().putString(returnablePackageTypeKey, Gson().toJson(recordsList)).apply()
    }
    fun getLocalJobs(): ArrayList<MessageRecord> {
        val data: String = preferences.getString(localJobsKey, "") ?: ""
        // An absent list gives an empty list, which addLocalJob and updateJobsNum rely on.
        return if (data == "") ArrayList() else gson.fromJson(data, resolveType(LocalJobListType().type))
    }

    fun setNewReturnablePackages(stopId: String, recordsList: ArrayList<PackageRecord>) {
        edit().putString(returnablePackagesNewKey + stopId, Gson().toJson(recordsList)).apply()
    }
    fun getReturnablePackageTypes(): ArrayList<PackageType>?
    {
        val data: String = preferences.getString(returnablePackageTypeKey, "") ?: ""
        return if (data == "") null else gson.fromJson(data, resolveType(ReturnablePackageTypeListType().type))
    }

    fun getNewReturnablePackages(stopId: String): ArrayList<PackageRecord> {
        val data: String = preferences.getString(returnablePackagesNewKey + stopId, "") ?: ""
        // A stop with nothing saved yields an empty list, the same as
        // getUpdatedReturnablePackages.
        return if (data == "") ArrayList() else gson.fromJson(data, resolveType(NewReturnablePackageListType().type))
    }
    /**
     * Stored per stop under its own key prefix. A null list is stored as an empty one.
     */
    fun setUpdatedReturnablePackages(stopId: String, list: ArrayList<PackageRecord>?) {
        edit().putString(returnablePackagesUpdateKey + stopId, Gson().toJson(list ?: ArrayList<PackageRecord>())).apply()
    }
    fun getUpdatedReturnablePackages(stopId: String): ArrayList<PackageRecord> {
        val data: String = preferences.getString(returnablePackagesUpdateKey + stopId, "") ?: ""
        return if (data == "") ArrayList() else gson.fromJson(data, resolveType(UpdatedReturnablePackageListType().type))
    }

    fun getLogin(): String {
        return preferences.getString(loginKey, "") ?: ""
    }

    fun setServerTime(serverTime: String) {
        // Expects a date such as "Mon, 01 Jan 2024 10:00:05 GMT" and parses it in US locale and
        // GMT. A malformed string makes parse throw ParseException, and no offset is stored.
        val serverFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        serverFormat.timeZone = TimeZone.getTimeZone("GMT")
        val date = serverFormat.parse(serverTime)
        // Stores server time minus local time. Example: server 10:00:05 and local 10:00:00 store
        // 5000, which serverTime then adds to the local clock.
        val serverTimeDiff = date.time - System.currentTimeMillis()
        edit().putLong(serverTimeDiffKey, serverTimeDiff).apply()
    }

    val loginName: String get(){
        return preferences.getString(loginNameKey, "") ?: ""
    }

    fun setShipment(shipment: Shipment?) {
        // A null shipment is ignored, so the stored shipment is kept.
        if (shipment != null) {
            edit().putString(shipmentKey, Gson().toJson(shipment)).apply()
        }
    }

    val sigName: String get(){
        return preferences.getString(sigNameKey, "") ?: ""
    }

    /**
     * Each subclass captures its full generic type for Gson. The first two capture the same type
     * but are kept as separate classes.
     */
    class NewReturnablePackageListType : TypeToken<ArrayList<PackageRecord>>()
    class UpdatedReturnablePackageListType : TypeToken<ArrayList<PackageRecord>>()
    class ShipmentType : TypeToken<Shipment>()
    class OrderCheckboxListType : TypeToken<ArrayList<DeliveryChecklist>>()
    class MessageListType : TypeToken<ArrayList<Message>>()
    class ShipmentListType : TypeToken<ArrayList<Shipment>>()
    class MasterDataListType : TypeToken<ArrayList<Reference>>()
    class ReturnablePackageTypeListType : TypeToken<ArrayList<PackageType>>()
    class OrderReasonListType : TypeToken<ArrayList<StatusReasonEntry>>()
    class SysLogListType : TypeToken<ArrayList<OrderStatusItem>>()
    class LocalJobListType : TypeToken<ArrayList<MessageRecord>>()
    class GpsCoordinatesType : TypeToken<GeoPoint>()
    class DeliveryNotesType : TypeToken<List<String>>()
    class StopIdListType : TypeToken<ArrayList<String>>()
    class ShipmentStatusListType : TypeToken<ArrayList<ShipmentStatusInfo>>()
    class StopStatusListType : TypeToken<ArrayList<StopStatusMasterData>>()
}
