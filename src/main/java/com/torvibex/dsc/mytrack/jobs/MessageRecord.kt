/*
 * Open holder for message fields, with uuid, comment and isEnabled required. extent1 and extent2
 * are plain parameters and are not stored.
 */
package com.torvibex.dsc.mytrack.jobs

open class MessageRecord(val subject:String?, val uuid:String, extent1: Double?, extent2 : Double?, val recipient: String?, val body: String?, val sender: String?, val note: String?, val reference: String?, val status: String?, val comment: String, val code: String?, val type: String?, val name: String?, val address: String?, val isEnabled: Boolean)
