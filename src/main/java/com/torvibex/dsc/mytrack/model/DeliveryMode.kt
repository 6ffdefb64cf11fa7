/*
 * Two-way choice between delivering an order and picking it up.
 */
package com.torvibex.dsc.mytrack.model

enum class DeliveryMode {
    DELIVERY,
    PICKUP
}
