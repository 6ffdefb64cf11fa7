/*
 * Uploads an attachment string to the order identified by uuid, blocking the calling thread
 * through execute() and returning the Retrofit response directly. The attachment is wrapped in
 * Content and FullContentHolder, then turned into a JsonObject body. The three lateinit fields are
 * set at the start of uploadAttachment. scheduleJob reads them to queue a SendOrderAttachmentJob,
 * so calling it before any upload throws UninitializedPropertyAccessException.
 */
package com.torvibex.dsc.mytrack.api

import android.content.Context
import com.torvibex.dsc.mytrack.api2.RestClientFactory
import com.torvibex.dsc.mytrack.api2.UpdateApi
import com.torvibex.dsc.mytrack.events.AppPreferences
import com.torvibex.dsc.mytrack.model.Content
import com.torvibex.dsc.mytrack.model.FullContentHolder
import com.torvibex.dsc.mytrack.jobs.JobManagerProvider
import com.torvibex.dsc.mytrack.jobs.SendOrderAttachmentJob
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import java.io.IOException

class AttachmentUploader : AuthRetryRequest<Void>() {

    lateinit var attachment: String
    lateinit var uuid: String
    lateinit var type: String


    @Throws(IOException::class)
    fun uploadAttachment(context: Context, attachment: String, uuid: String, type: String): Response<Void> {

        this.attachment = attachment
        this.uuid = uuid
        this.type = type

        val api = RestClientFactory.getRestAdapter(context).create(UpdateApi::class.java)
        val accessToken = AppPreferences.getInstance(context).accessToken

        val content = Content(attachment)
        val holder = FullContentHolder(content)
        val json = Gson().toJson(holder)
        // Serializing the holder and parsing it back yields the generic JsonObject that both
        // UpdateApi methods take as the body.
        val orderData = Gson().fromJson(json, JsonObject::class.java)

        // Only the exact string "picture" selects updateOrderPictures. Every other value,
        // including a different letter case, is sent through updateOrderSignature.
        return if (type != "picture") {
            api.updateOrderSignature("Bearer " + accessToken, orderData, uuid).execute()
        } else {
            api.updateOrderPictures("Bearer " + accessToken, orderData, uuid).execute()
        }

    }

    override fun scheduleJob(context: Context) {
        JobManagerProvider.getJobManager(context).addJobInBackground(SendOrderAttachmentJob(attachment, uuid, type))
    }
}
