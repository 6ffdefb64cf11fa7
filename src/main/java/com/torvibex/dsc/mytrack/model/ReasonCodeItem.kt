/*
 * Plain holder based on BaseItem; all three fields start as empty strings, never null.
 */
package com.torvibex.dsc.mytrack.model

/**
 * One selectable reason code: mReasonCodeMainId is the master data record id, reasonCodeLabel the
 * text in the current language.
 */
class ReasonCodeItem : BaseItem() {
    var mReasonCodeMainId: String = ""
    var reasonCodeId: String = ""
    var reasonCodeLabel: String = ""
}
