/*
 * Fetches the driver's message feed from the backend, stores it locally and announces when it has
 * been refreshed. onRun subscribes to MessageListFetcher and, on a successful response, splits the
 * "results" object into three parts: status updates are sorted and saved as system logs, shipment
 * change sets are rendered into HTML message bodies, and plain messages are parsed directly. Both
 * kinds of message are saved together through AppPreferences, and then "messagesLoaded" is posted
 * on ObjectEventBus. describeChange turns a single field change into one HTML fragment, and
 * TimestampComparator orders the status items. Errors and unsuccessful responses schedule a fresh
 * instance of this job.
 */
package com.torvibex.dsc.mytrack.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.torvibex.dsc.mytrack.App
import com.torvibex.dsc.mytrack.api.MessageListFetcher
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.events.ObjectEventBus
import com.torvibex.dsc.mytrack.font.addDelayedJobInBackground
import com.torvibex.dsc.mytrack.font.toDate
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.getTranslateResName
import com.torvibex.dsc.mytrack.font.writeLog
import com.torvibex.dsc.mytrack.model.AttachmentWrapper
import com.torvibex.dsc.mytrack.model.ChangeRecord
import com.torvibex.dsc.mytrack.model.Hyperlink
import com.torvibex.dsc.mytrack.model.Message
import com.torvibex.dsc.mytrack.model.OrderStatusItem
import com.torvibex.dsc.mytrack.model.Shipment
import com.torvibex.dsc.mytruck.R
import com.github.salomonbrys.kotson.contains
import com.github.salomonbrys.kotson.get
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Locale

/**
 * The job runs at priority 1000 and is tagged with the GET_MESSAGES job type name so it can be
 * found by tag. It waits for network and is persisted by the job queue, so it can outlive the
 * process that enqueued it.
 */
class GetMessagesJob : Job(Params(1000).apply { addTags(JobType.GET_MESSAGES.name); requireNetwork(); persist()}) {
    override fun onAdded() {
        writeLog("GetMessagesJob", "onAdded")
    }

    // All of the work happens in the subscriber callbacks. onNext parses and saves the whole
    // response, and the error and non-success paths hand off to enqueueNewJob instead of throwing.
    override fun onRun() {
        MessageListFetcher().getMessages(applicationContext)
            .subscribe(object : rx.Subscriber<retrofit2.Response<com.google.gson.JsonObject>>() {
                // A transport or parsing error does not fail this job. It logs the error and
                // schedules a new GetMessagesJob, passing false for the credentials flag.
                override fun onError(e: Throwable) {
                    writeLog("GetMessagesJob", "onError: " + e.message, getLogError())
                    enqueueNewJob(false)
                }

                // The success branch runs its stages in this order: status items first, then
                // change sets and messages, then the "messagesLoaded" event. On every response,
                // successful or not, the App's initialized flag is cleared at the end.
                override fun onNext(response: retrofit2.Response<com.google.gson.JsonObject>) {
                    writeLog("GetMessages", response.body().toString())
                    if (response.isSuccessful) {
                        val gson = Gson()
                        // The body is re-read through Gson as a JsonObject, and only its "results"
                        // member is used from here on.
                        val jsonObject = gson.fromJson(response.body(), com.google.gson.JsonObject::class.java).get("results")

                        val results = jsonObject.asJsonObject
                        val statusItems = ArrayList<OrderStatusItem>()

                        // The three update arrays are parsed the same way and differ only in the
                        // typ they stamp: 0 for shipmentUpdates, 1 for stopUpdates and 2 for
                        // orderUpdates. An element that fails to deserialize is logged with its
                        // JSON and skipped, so the rest of its array is still collected.
                        if (results.has("shipmentUpdates")) {
                            val shipmentUpdates = results.get("shipmentUpdates")
                            shipmentUpdates?.let {
                                val array = shipmentUpdates.asJsonArray
                                array.forEach {
                                    try {
                                        val statusItem = gson.fromJson(it, OrderStatusItem::class.java)
                                        statusItem.typ = 0 //shipment
                                        statusItems.add(statusItem)
                                    } catch (ex: Exception) {
                                        writeLog("GetMessagesJob", "exception : " + ex)
                                        writeLog("GetMessagesJob", "exception it : " + it)
                                    }

                                }
                            }
                        }
                        if (results.has("stopUpdates")) {
                            val stopUpdates = results.get("stopUpdates")
                            stopUpdates?.let {
                                val array = stopUpdates.asJsonArray
                                array.forEach {
                                    try {
                                        val statusItem = gson.fromJson(it, OrderStatusItem::class.java)
                                        statusItem.typ = 1 //stop
                                        statusItems.add(statusItem)
                                    } catch (ex: Exception) {
                                        writeLog("GetMessagesJob", "exception : " + ex)
                                        writeLog("GetMessagesJob", "exception it : " + it)
                                    }
                                }
                            }

                        }
                        if (results.has("orderUpdates")) {
                            val orderUpdates = results.get("orderUpdates")
                            orderUpdates?.let {
                                val array = orderUpdates.asJsonArray
                                array.forEach {
                                    try {
                                        val statusItem = gson.fromJson(it, OrderStatusItem::class.java)
                                        statusItem.typ = 2 //order
                                        statusItems.add(statusItem)

                                    } catch (ex: Exception) {
                                        writeLog("GetMessagesJob", "exception : " + ex)
                                        writeLog("GetMessagesJob", "exception it : " + it)
                                    }


                                }
                            }
                        }


                        // Status logs are written only when at least one item was parsed, which
                        // leaves the saved logs untouched when the response holds none. They are
                        // sorted newest first by device timestamp before being saved.
                        if (!statusItems.isEmpty())
                        {
                            Collections.sort(statusItems, TimestampComparator())
                            AppPreferences.getInstance(applicationContext).setSysLogs(statusItems)
                        }



                        // This block runs when either key is present. The absent array stays null
                        // and its loop is skipped, but saveMessages still runs with whatever the
                        // other array produced.
                        if (results.has("messages") || results.has("shipmentChangeSets")) {
                            val messages = if (results.contains("messages"))
                                results.get("messages").asJsonArray
                            else
                                null

                            val changeSets = if (results.contains("shipmentChangeSets"))
                                results.get("shipmentChangeSets").asJsonArray
                            else
                                null


                            val listOfMessages = ArrayList<Message>()
                            if (changeSets != null)

                            {

                                // Each change set becomes exactly one Message. Its body is HTML
                                // built from the change set's shipmentChangeObjects, and its id,
                                // date and read flag come from the change set itself.
                                changeSets.forEach {
                                    var shipment = gson.fromJson(it["shipment"], Shipment::class.java)
                                    var shipmentChangeObjects = it["shipmentChangeObjects"].asJsonArray
                                    var body = ""
                                    if (shipmentChangeObjects != null)
                                    {
                                        // These remember the heading last written at each level
                                        // (stop, order, master package, master item package). When
                                        // consecutive change objects fall under the same stop or
                                        // package, their headings are not repeated. They live for
                                        // a single change set only.
                                        var lastChangeType = ""
                                        var lastStopName = ""
                                        var lastOrderName = ""
                                        var lastMasterPackageId = ""
                                        var lastMasterItemPackageId = ""

                                        // The shipment heading is written only once, for the first
                                        // change object of the change set.
                                        var firstTime = true
                                        shipmentChangeObjects.forEach {
                                            body += "<div class=\"update\">"


                                            var shipmentChanges = it["shipmentChanges"].asJsonArray
                                            var transType: String
                                            var transName: String
                                            // Any changeType other than "ADD" first becomes
                                            // "change", and "REMOVE" then overrides it. So "ADD"
                                            // maps to add, "REMOVE" maps to remove, and every
                                            // other value maps to change.
                                            if (it["changeType"].asString.equals("ADD")) {
                                                transType = "add"
                                                transName = "translate_2131689472 "
                                            } else {
                                                transType = "change"
                                                transName = "translate_2131689474 "
                                            }
                                            if (it["changeType"].asString.equals("REMOVE")) {
                                                transType = "remove"
                                                transName = "translate_2131689476 "
                                            }


                                            // When the change type differs from the previous
                                            // object's, the remembered heading is cleared at the
                                            // deepest level this object carries an id for, which
                                            // forces that heading to be written again with the new
                                            // type. For example, a CHANGE followed by an ADD on
                                            // the same order that has no package ids clears
                                            // lastOrderName, so the order heading is repeated.
                                            if (!lastChangeType.equals(transType)) {
                                                if (it["masterItemPackageId"].isJsonNull && it["masterPackageId"].isJsonNull && it["orderId"].isJsonNull)
                                                {
                                                    lastStopName = ""
                                                } else if (it["masterItemPackageId"].isJsonNull && it["masterPackageId"].isJsonNull) {
                                                    lastOrderName = ""
                                                } else if (it["masterItemPackageId"].isJsonNull) {
                                                    lastMasterPackageId = ""
                                                } else {
                                                    lastMasterItemPackageId = ""
                                                }
                                            }

                                            lastChangeType = transType
                                            if (firstTime) {
                                                firstTime = false
                                                // The type tag goes on the shipment heading only
                                                // when this object has no field changes and carries
                                                // no stop, order or package id. In that case the
                                                // add, change or remove applies to the shipment
                                                // itself.
                                                if ((shipmentChanges.size() == 0 && it["masterItemPackageId"].isJsonNull && it["masterPackageId"].isJsonNull && it["orderId"].isJsonNull && it["stopId"].isJsonNull)) {
                                                    body += "<h2><span class=\"margin_shipment ico shipment\">&nbsp;</span><span class=\"val\">" + shipment.name + "</span><span class=\"type " + transType + "\"><span class=\"myspan\">" + transName + "</span></span><span class=\"clear\"></span></h2>"

                                                } else {
                                                    body += "<h2><span class=\"margin_shipment ico shipment\">&nbsp;</span><span class=\"val\">" + shipment.name + "</span><span class=\"clear\"></span></h2>"
                                                }
                                            }

                                            var stopName = ""

                                            if (!it["stopId"].isJsonNull) {
                                                stopName = it["stopName"].asString
                                            }
                                            var orderName = ""

                                            if (!it["returnablePackageId"].isJsonNull) {
                                                val returnablePackageName = shipment.name + "-\n- translate_2131689816 -" + it["returnablePackageId"]
                                            }
                                            var mpi = ""
                                            var mpiTransNameShort = ""
                                            var mpiName: String? = ""
                                            // The master item package label is the part of
                                            // masterItemPackageName before the first two-character
                                            // backslash-n sequence, trimmed. For example, "Crate
                                            // 12 \n blue" becomes "Crate 12". If no name can be
                                            // read, the label falls back to the basic id, and a
                                            // basic id that cannot be read as a string becomes
                                            // "n/a".
                                            if (!it["masterItemPackageBasicId"].isJsonNull) {
                                                mpi = try {
                                                    it["masterItemPackageBasicId"].asString
                                                } catch (ex: Exception) {
                                                    "n/a"
                                                }
                                                mpiName = try {
                                                    it["masterItemPackageName"].asString
                                                } catch (ex: Exception) {
                                                    null
                                                }
                                                mpiName?.let { name ->
                                                    mpi = try {
                                                        name.substringBefore("\\n").trim()
                                                    } catch (ex: Exception) {
                                                        name
                                                    }
                                                }
                                                mpiTransNameShort = "mpi"
                                            }

                                            if (!it["orderId"].isJsonNull) {
                                                orderName = try {
                                                    it["orderName"].asString
                                                } catch (ex: Exception) {
                                                    "n/a"
                                                }
                                            }

                                            var mpId = ""
                                            var transNameShort = ""
                                            var mpName: String? = ""

                                            // Master package labels follow the same rule as item
                                            // packages: the name up to the backslash-n sequence,
                                            // then the basic id, then "n/a". Setting
                                            // transNameShort to "mp" is what enables the master
                                            // package heading further down.
                                            if (!it["masterPackageBasicId"].isJsonNull) {
                                                mpId = try {
                                                    it["masterPackageBasicId"].asString
                                                } catch (ex: Exception) {
                                                    "n/a"
                                                }

                                                mpName = try {
                                                    it["masterPackageName"].asString
                                                } catch (ex: Exception) {
                                                    null
                                                }

                                                mpName?.let { name ->
                                                    mpId = try {
                                                        name.substringBefore("\\n").trim()
                                                    } catch (ex: Exception) {
                                                        name
                                                    }
                                                }
                                                transNameShort = "mp"
                                            }

                                            // A null stopId gives an empty stopName, and since
                                            // lastStopName also starts empty, no stop heading
                                            // appears for stopless objects at the start of a
                                            // change set. A new stop clears the order and package
                                            // memories, so their headings appear again under it.
                                            // The type tag is added only when the object has no
                                            // field changes and no order.
                                            if (!lastStopName.equals(stopName)) {
                                                if ((shipmentChanges.size() == 0 && it["orderId"].isJsonNull)) {
                                                    body += "<h2><span class=\"margin_stop ico stop\">&nbsp;</span><span class=\"val\">" + stopName + "</span><span class=\"type " + transType + "\"><span class=\"myspan\">" + transName + "</span></span><span class=\"clear\"></span></h2>"
                                                } else {
                                                    body += "<h2><span class=\"margin_stop ico stop\">&nbsp;</span><span class=\"val\">" + stopName + "</span><span class=\"clear\"></span></h2>"
                                                }
                                                lastStopName = stopName
                                                lastOrderName = ""
                                                lastMasterPackageId = ""
                                                lastMasterItemPackageId = ""
                                            }
                                            // The order heading follows the stop pattern. It is
                                            // tagged with the change type only when there are no
                                            // field changes and no master package beneath it.
                                            if (!lastOrderName.equals(orderName)) {
                                                if ((shipmentChanges.size() == 0 && it["masterPackageId"].isJsonNull)) {
                                                    body += "<h2><span class=\"margin_order ico order\">&nbsp;</span><span class=\"val\">" + orderName + "</span><span class=\"type " + transType + "\"><span class=\"myspan\">" + transName + "</span></span><span class=\"clear\"></span></h2>"
                                                } else {
                                                    body += "<h2><span class=\"margin_order ico order\">&nbsp;</span><span class=\"val\">" + orderName + "</span><span class=\"clear\"></span></h2>"
                                                }
                                                lastOrderName = orderName
                                            }


                                            // The package headings use the "val_small" class. The
                                            // item package heading is the deepest level, so it is
                                            // tagged whenever the object has no field changes,
                                            // without checking any further ids.
                                            if (transNameShort.equals("mp")) {
                                                if (!lastMasterPackageId.equals(mpId)) {
                                                    if ((shipmentChanges.size() == 0 && it["masterItemPackageId"].isJsonNull)) {
                                                        body += "<h2><span class=\"margin_" + transNameShort + " ico " + transNameShort + "\">&nbsp;</span><span class=\"val_small\">" + mpId + "</span><span class=\"type " + transType + "\"><span class=\"myspan\">" + transName + "</span></span><span class=\"clear\"></span></h2>"
                                                    } else {
                                                        body += "<h2><span class=\"margin_" + transNameShort + " ico " + transNameShort + "\">&nbsp;</span><span class=\"val_small\">" + mpId + "</span><span class=\"clear\"></span></h2>"
                                                    }
                                                    lastMasterPackageId = mpId
                                                }
                                            }

                                            if (mpiTransNameShort.equals("mpi")) {
                                                if (!lastMasterItemPackageId.equals(mpi)) {
                                                    if ((shipmentChanges.size() == 0)) {
                                                        body += "<h2><span class=\"margin_" + mpiTransNameShort + " ico " + mpiTransNameShort + "\">&nbsp;</span><span class=\"val_small\">" + mpi + "</span><span class=\"type " + transType + "\"><span class=\"myspan\">" + transName + "</span></span><span class=\"clear\"></span></h2>"
                                                    } else {
                                                        body += "<h2><span class=\"margin_" + mpiTransNameShort + " ico " + mpiTransNameShort + "\">&nbsp;</span><span class=\"val_small\">" + mpi + "</span><span class=\"clear\"></span></h2>"
                                                    }
                                                    lastMasterItemPackageId = mpi
                                                }

                                            }

                                            // Field changes on "orders" are held back and appended
                                            // after all other field entries of the same update, so
                                            // they come last inside this object's div.
                                            var afterOrderUpdates = ""

                                            if (shipmentChanges != null) {
                                                shipmentChanges.forEach {
                                                    var changeToDisplay = gson.fromJson(it, ChangeRecord::class.java)


                                                    val sEntry = describeChange(it, gson) + "\n"
                                                    if (changeToDisplay.propertyName.equals("orders"))
                                                        afterOrderUpdates += sEntry
                                                    else
                                                        body += sEntry


                                                }

                                            }

                                            // Every change object is wrapped in its own update
                                            // div, and the div is closed after its deferred order
                                            // entries have been added.
                                            body += afterOrderUpdates
                                            body += "</div>"
                                        }


                                    }
                                    // changeDate is used for both date arguments of the Message,
                                    // and the read flag is copied into both the Message and its
                                    // ChangeRecord.
                                    val id = it["id"].asString
                                    val msgCreateDate = it["changeDate"].asString
                                    val read = it["read"].asBoolean
                                    // This placeholder ChangeRecord exists to carry the shipment,
                                    // the read flag and the change set id into the Message. Its
                                    // numeric fields are filled with -1 and its text fields are
                                    // empty.
                                    val changeRecordForSubject = ChangeRecord("", "", "", shipment, "", "", "", "", "", "", "", "", "", "", "", "", -1.0, -1.0, read, "", "", -1, -1, "", "", "", "", "", "", "", "", "", "", "", "", id, null, null)

                                    val hyperlink = Hyperlink()
                                    val attachment = AttachmentWrapper(hyperlink)

                                    // Change set messages are marked "BACKEND_TO_MOBILE" and carry
                                    // an AttachmentWrapper around an empty Hyperlink.
                                    val newMessage = Message(id, msgCreateDate, msgCreateDate,
                                        body, null, null, null, null, "BACKEND_TO_MOBILE",
                                        attachment, read,
                                        changeRecordForSubject)


                                    listOfMessages.add(newMessage)
                                }

                            }

                            // Plain messages are deserialized as they arrive, and after the change
                            // set messages in the list, so in the saved list they follow the
                            // change set messages.
                            if (messages != null) {
                                messages.forEach {
                                    val item: Message = gson.fromJson(it, Message::class.java)
                                    try {
                                        // The stored copy of the message's attachment is deleted
                                        // under filesDir. Canonicalizing both paths resolves ".."
                                        // and links, and the prefix check, which includes the
                                        // separator, limits deletion to files strictly inside
                                        // filesDir. Any failure is ignored, and the message is
                                        // added either way.
                                        val attachmentPath = applicationContext.filesDir.absolutePath + "/" + item.attachFilename
                                        val baseDir = applicationContext.filesDir.canonicalFile
                                        val attachmentFile = File(attachmentPath).canonicalFile
                                        if (attachmentFile.path.startsWith(baseDir.path + File.separator)) {
                                            attachmentFile.delete()
                                        }
                                    } catch (e: Exception) {

                                    }

                                    listOfMessages.add(item)
                                }
                            }


                            // The combined list is saved in a single call, with change set
                            // messages first and then plain messages.
                            AppPreferences.getInstance(applicationContext).saveMessages(listOfMessages)
                        }

                        // This event is posted after every successful response, even when the
                        // response held no messages or updates.
                        ObjectEventBus.instance.post("messagesLoaded")

                    } else
                        enqueueNewJob(response.code() == 401)
                    // These last two steps run after both the success and the failure branch.
                    writeLog("GetMessagesJob", "t = " + response)
                    (applicationContext as App).initialized = false
                }

                override fun onCompleted() {
                }
            })
    }

    // When onRun throws, the job is rerun after a delay that grows exponentially with runCount
    // from a 1000 ms base.
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        writeLog("GetMessagesJob", "shouldReRun ")
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    // A brand-new GetMessagesJob instance is scheduled through the addDelayedJobInBackground
    // extension rather than retrying this one, so its run count starts over.
    private fun enqueueNewJob(updateCredentials: Boolean) {
        val job = GetMessagesJob()
        JobManagerProvider.getJobManager(applicationContext).addDelayedJobInBackground(job)
    }



    // Renders one shipmentChanges element as HTML. Orders, stops and package additions become h2
    // headings, and every other property becomes a paragraph of the form "label : old › new"
    // followed by a change-type tag. onRun calls it for each field change and appends the result
    // either to the body or to the deferred order entries.
    fun describeChange(change: JsonElement, gson : Gson) : String
    {

        var sEntry = ""


        val changeToDisplay = gson.fromJson(change, ChangeRecord::class.java)



        // transName starts as the raw changeType and is replaced by a localized string only for
        // CHANGE, ADD and REMOVE. An unknown type therefore matches none of the string checks
        // further down.
        var transName = ""
        // transResId begins as CHANGE and is corrected once the type is known. It ends as ADD,
        // DELETED or 0 for an unknown type, and is then written into the output as "translate_"
        // followed by the number.
        var transResId = R.string.CHANGE
        transName = changeToDisplay.changeType
        if (changeToDisplay.changeType.equals("CHANGE")) {
            transName = applicationContext.getString(R.string.CHANGE)
        }
        if (changeToDisplay.changeType.equals("ADD")) {
            transName = applicationContext.getString(R.string.ADD)
        }
        if (changeToDisplay.changeType.equals("REMOVE")) {
            transName = applicationContext.getString(R.string.DELETED)
        }
        // Each matching branch replaces propertyName with a "translate_" token. Because no token
        // equals a raw property name, at most one branch in the chain matches, except for "orders"
        // and "stops", which are never renamed and are checked later.
        var propertyName = changeToDisplay.propertyName
        // A property that no branch recognizes keeps "N/A" for both values. The displayValue rule
        // below treats an old value of "N/A" as missing.
        var oldValue: String? = "N/A"
        var newValue: String? = "N/A"

        if (propertyName.equals("distance")) {
            oldValue = changeToDisplay.oldBigDecimalValue.toString()
            newValue = changeToDisplay.bigDecimalValue.toString()
            propertyName = "translate_2131689641 "
        }
        // The "name" label gains a suffix for a master package, or for a master item package when
        // that id is present. The item package check runs last, so it wins when both ids are set.
        // Both values are cut at the backslash-n sequence and trimmed.
        if (propertyName.equals("name")) {
            propertyName = "translate_2131689728 "
            var title = ""
            if (changeToDisplay.masterPackageId?.isNullOrBlank() == false) {
                title = " translate_2131689752  translate_2131689702 "
            }
            if (changeToDisplay.masterItemPackageId?.isNullOrBlank() == false) {
                title = " translate_2131689752  translate_2131689701 "
            }
            if (title.length > 0) {
                propertyName = "translate_2131689728  " + title
            }

            oldValue = changeToDisplay.oldStringValue
            oldValue = oldValue.substringBefore("\\n")
            oldValue = oldValue.trim()
            newValue  = changeToDisplay.stringValue
            newValue = newValue.substringBefore("\\n")
            newValue = newValue.trim()

        }
        if (propertyName.equals("sequence")) {
            oldValue = changeToDisplay.oldIntegerValue.toString()
            newValue = changeToDisplay.integerValue.toString()
            propertyName = "translate_2131689828 "
        }
        if (propertyName.equals("street")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689858 "
        }
        if (propertyName.equals("city")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689580 "
        }
        if (propertyName.equals("country")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689615 "
        }
        if (propertyName.equals("postalCode")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689807 "
        }
        // The movement values are shown as they are, while signature, scan and picture values are
        // passed through getTranslateResName.
        if (propertyName.equals("movement")) {
            oldValue = changeToDisplay.oldBooleanValue
            newValue = changeToDisplay.booleanValue
            propertyName = "translate_2131689723 "
        }
        // Every date property (planned times, from, to and date) is formatted through the toDate
        // extension.
        if (propertyName.equals("plannedArrival")) {
            oldValue = changeToDisplay.oldDateValue.toDate()
            newValue = changeToDisplay.dateValue.toDate()
            propertyName = "translate_2131689793 "
        }
        if (propertyName.equals("plannedDeparture")) {
            oldValue = changeToDisplay.oldDateValue.toDate()
            newValue = changeToDisplay.dateValue.toDate()
            propertyName = "translate_2131689794 "
        }

        if (propertyName.equals("latitude")) {
            oldValue = changeToDisplay.oldBigDecimalValue.toString()
            newValue = changeToDisplay.bigDecimalValue.toString()
            propertyName = "translate_2131689690 "
        }
        if (propertyName.equals("longitude")) {
            oldValue = changeToDisplay.oldBigDecimalValue.toString()
            newValue = changeToDisplay.bigDecimalValue.toString()
            propertyName = "translate_2131689696 "
        }

        if (propertyName.equals("heartbeatInterval")) {
            oldValue = changeToDisplay.oldIntegerValue.toString()
            newValue = changeToDisplay.integerValue.toString()
            propertyName = "translate_2131689675 "
        }
        if (propertyName.equals("notificationRadius")) {
            oldValue = changeToDisplay.oldIntegerValue.toString()
            newValue = changeToDisplay.integerValue.toString()
            propertyName = "translate_2131689751 "
        }
        if (propertyName.equals("maxDeparture")) {
            oldValue = changeToDisplay.oldIntegerValue.toString()
            newValue = changeToDisplay.integerValue.toString()
            propertyName = "translate_2131689709 "
        }

        if (propertyName.equals("customerId")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689618 "
        }
        if (propertyName.equals("customerName")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689619 "
        }
        if (propertyName.equals("deliveryNotes")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689629 "
        }
        if (propertyName.equals("deliveryNote")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689628 "
        }


        if (propertyName.equals("clientId")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689582 "
        }
        if (propertyName.equals("clientName")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689583 "
        }
        if (propertyName.equals("customerCode")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689617 "
        }
        if (propertyName.equals("customerReference")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689620 "
        }
        if (propertyName.equals("orderReferencePickup")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689759 "
        }
        if (propertyName.equals("orderReferenceDelivery")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689758 "
        }
        if (propertyName.equals("orderType")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689760 "
        }


        if (propertyName.equals("contactPerson")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689610 "
        }
        if (propertyName.equals("contactPhone")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689611 "
        }

        if (propertyName.equals("from")) {
            oldValue = changeToDisplay.oldDateValue.toDate()
            newValue = changeToDisplay.dateValue.toDate()
            propertyName = "translate_2131689661 "
        }

        if (propertyName.equals("to")) {
            oldValue = changeToDisplay.oldDateValue.toDate()
            newValue = changeToDisplay.dateValue.toDate()
            propertyName = "translate_2131689864 "
        }
        if (propertyName.equals("volume")) {
            oldValue = changeToDisplay.oldBigDecimalValue.toString()
            newValue = changeToDisplay.bigDecimalValue.toString()
            propertyName = "translate_2131689873 "
        }
        if (propertyName.equals("weight")) {
            oldValue = changeToDisplay.oldBigDecimalValue.toString()
            newValue = changeToDisplay.bigDecimalValue.toString()
            propertyName = "translate_2131689878 "
        }
        if (propertyName.equals("cashOnDeliveryAmount")) {
            oldValue = changeToDisplay.oldBigDecimalValue.toString()
            newValue = changeToDisplay.bigDecimalValue.toString()
            propertyName = "translate_2131689570 "
        }

        if (propertyName.equals("cashOnDeliveryCurrency")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689571 "
        }

        if (propertyName.equals("signature")) {
            oldValue = getTranslateResName(changeToDisplay.oldBooleanValue)
            newValue = getTranslateResName(changeToDisplay.booleanValue)
            propertyName = "translate_2131689849 "
        }
        if (propertyName.equals("scan")) {
            oldValue = getTranslateResName(changeToDisplay.oldBooleanValue)
            newValue = getTranslateResName(changeToDisplay.booleanValue)
            propertyName = "translate_2131689824 "
        }
        if (propertyName.equals("picture")) {
            oldValue = getTranslateResName(changeToDisplay.oldBooleanValue)
            newValue = getTranslateResName(changeToDisplay.booleanValue)
            propertyName = "translate_2131689785 "
        }
        if (propertyName.equals("comment")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689589 "
        }


        // The vehicle is shown as "truck/trailer" licence plates, and the driver as "firstname
        // surname".
        if (propertyName.equals("vehicle")) {
            oldValue = changeToDisplay.oldVehicleValue?.truckLicencePlate + "/" + changeToDisplay.oldVehicleValue?.trailerLicencePlate
            newValue = changeToDisplay.vehicleValue?.truckLicencePlate + "/" + changeToDisplay.vehicleValue?.trailerLicencePlate
            propertyName = "translate_2131689871 "
        }

        if (propertyName.equals("driver")) {
            oldValue = changeToDisplay.oldDriverValue?.firstname + " " + changeToDisplay.oldDriverValue?.surname
            newValue = changeToDisplay.driverValue?.firstname + " " + changeToDisplay.driverValue?.surname
            propertyName = "translate_2131689644 "
        }

        if (propertyName.equals("count")) {
            oldValue = changeToDisplay.oldIntegerValue.toString()
            newValue = changeToDisplay.integerValue.toString()
            propertyName = "translate_2131689614 "
        }

        var isMP = false
        var isMPI = false

        // An added or removed item package has no old value, so its heading shows only the new
        // package id. The isMPI flag selects the item package heading below.
        if (propertyName.equals("masterItemPackages")) {
            oldValue = ""
            newValue = changeToDisplay.masterItemPackageIdValue
            propertyName = "translate_2131689701 "
            isMPI = true
        }

        // Only the last dash-separated part of the master package id is shown. For example,
        // "SH1-ST2-MP3" becomes "MP3". Because oldValue is "", a non-empty displayValue will then
        // take its place.
        if (propertyName.equals("masterPackages")) {
            oldValue = ""
            val mpElements = changeToDisplay.masterPackageIdValue.split("-")
            newValue = mpElements.last()
            propertyName = "translate_2131689702 "
            isMP = true

        }
        if (propertyName.equals("returnablePackages")) {
            oldValue = changeToDisplay.oldStringValue
            newValue = changeToDisplay.stringValue
            propertyName = "translate_2131689817 "
        }

        if (propertyName.equals("date")) {
            oldValue = changeToDisplay.oldDateValue.toDate()
            newValue = changeToDisplay.dateValue.toDate()
            propertyName = "translate_2131689623 "
        }


        // The localized type is compared back against the three resource strings to pick the CSS
        // class and resource id. An unmatched type leaves transNameShort empty and sets transResId
        // to 0.
        var transNameShort = ""
        if (applicationContext.getString(R.string.CHANGE).equals(transName)) {
            transNameShort = "change"
        } else if (applicationContext.getString(R.string.ADD).equals(transName)) {
            transResId = R.string.ADD
            transNameShort = "add"
        } else if (applicationContext.getString(R.string.DELETED).equals(transName)) {
            transResId = R.string.DELETED
            transNameShort = "remove"
        } else {
            transResId = 0
        }


        // Order and stop entries become headings with the type tag and the backend's displayValue.
        // Since sEntry is then non-empty, the paragraph rendering below is skipped.
        if (propertyName.equals("orders") || propertyName.equals("stops")) {
            transName = "translate_" + transResId + " "
            var displayValue = changeToDisplay.displayValue
            var type = "order"
            if (propertyName.equals("stops"))
                type = "stop"

            sEntry += "<h2><span class=\"margin_" + type + " ico " + type + "\">&nbsp;</span><span class=\"val\">" + displayValue + " </span><span class=\"type " + transNameShort + "\"><span class=\"myspan\">" + transName + "</span></span><span class=\"clear\"></span></h2>"
        }



        // display the displayvalue from backend
        val displayValue = changeToDisplay.displayValue
        // The backend display value takes the place of newValue whenever there is no real old
        // value. For example, oldValue "N/A" with displayValue "Dock 4 \n" gives newValue "Dock
        // 4". Only the space-plus-backslash-n sequence is removed.
        if (!displayValue.isNullOrEmpty() && (oldValue.isNullOrEmpty() || oldValue == "N/A")) {
            newValue = displayValue.replace(" \\n", "")
        }

        // Null values are rendered as empty text from this point on.
        val oldText = oldValue ?: ""
        val newText = newValue ?: ""

        // Package headings show the text after the first space, trimmed. If there is no space,
        // substringAfter returns the whole string, so "MP3" stays "MP3".
        if (sEntry.isNullOrEmpty()) {
            if (isMP) {
                sEntry += "<h2><span class=\"margin_mp ico mp\">&nbsp;</span><span class=\"val_small\">" + newText.substringAfter(" ").trim() + "</span><span class=\"type " + transNameShort + "\"><span class=\"myspan\">" + "translate_" + transResId + " " + "</span></span><span class=\"clear\"></span></h2>"
            } else if (isMPI) {
                sEntry += "<h2><span class=\"margin_mpi ico mpi\">&nbsp;</span><span class=\"val_small\">" + newText.substringAfter(" ").trim() + "</span><span class=\"type " + transNameShort + "\"><span class=\"myspan\">" + "translate_" + transResId + " " + "</span></span><span class=\"clear\"></span></h2>"
            } else {
                // Three shapes are possible: the label alone when both values are empty, "label :
                // new" when only the old value is empty, and "label : old › new" with the new
                // value emphasized otherwise. Each is followed by a bold tag whose class is the
                // change type.
                sEntry += "<p>"
                if (oldText.isEmpty() && newText.isEmpty()) {
                    sEntry += propertyName
                } else {
                    sEntry += propertyName + " : \n"
                    if (oldText.isEmpty())
                        sEntry += "" + newText
                    else
                        sEntry += "" + oldText + " &rsaquo; <em>" + newText + "</em>"
                }
                sEntry += " <b class=\"" + transNameShort + "\">" + "translate_" + transResId + " " + "</b>"
                sEntry += "</p>"
            }
        }
        return sEntry
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
    }

    // Orders status items by device timestamp, newest first
    class TimestampComparator : Comparator<OrderStatusItem> {
        /**
         * Timestamps are parsed with a millisecond and zone-offset pattern such as
         * "2020-01-01T10:00:00.000+0100". A value that does not match throws ParseException out of
         * the sort.
         */
        override fun compare(a: OrderStatusItem, b: OrderStatusItem): Int {
            val dateformat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
            val da = dateformat.parse(a.timestampDevice).time
            val db = dateformat.parse(b.timestampDevice).time

            // The comparison is reversed to sort newest first. For example, with a at 10:00 and b
            // at 09:00, db < da returns -1, so a comes before b.
            return if (db < da) -1 else if (db == da) 0 else 1
        }
    }

}
