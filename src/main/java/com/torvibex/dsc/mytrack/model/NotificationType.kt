/*
 * The constant names are the strings that pushes carry, as in SHIPMENT_CHANGE_SET.
 */
package com.torvibex.dsc.mytrack.model

/**
 * Values of the pushNotificationType field of a push message.
 */
enum class NotificationType {
    DEFAULT_MASTER_DATA,
    ORDER_REASON_CODE_MASTER_DATA,
    RETURNABLE_PACKAGE_TYPE_MASTER_DATA,
    SHIPMENT_STATUS_MASTER_DATA,
    STOP_STATUS_MASTER_DATA,
    SHIPMENT_CHANGE_SET,
    SHIPMENT_SENT_TO_DRIVER,
    SHIPMENT_CANCELLED,
    MESSAGE
}
