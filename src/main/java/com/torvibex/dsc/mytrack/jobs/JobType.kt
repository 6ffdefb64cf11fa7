/*
 * Names queue jobs; a constant's name serves as a job tag, as in ChangePinJob and
 * GetMessageAttachmentJob.
 */
package com.torvibex.dsc.mytrack.jobs

enum class JobType {
    GET_DEFAULT_MASTER_DATA,
    GET_MESSAGE_ATTACHMENT,
    GET_MESSAGES,
    GET_ORDER_STATUS_MASTER_DATA,
    GET_RETURNABLE_PACKAGE_TYPE_MASTER_DATA,
    GET_SHIPMENTS,
    GET_SHIPMENTS_STATUS_MASTER_DATA,
    GET_STOP_STATUS_MASTER_DATA,
    CHANGE_PIN_DIRECTLY
}
