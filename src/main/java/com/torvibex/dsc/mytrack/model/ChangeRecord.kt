/*
 * Holds one recorded change as a mutable record: identifiers for the affected stop, order,
 * package, client and customer, the property name, and old and new value pairs for several value
 * kinds, including date, decimal, integer, string, order type, boolean, vehicle and driver. As a
 * BaseItem subclass it reports a fixed view type.
 */
package com.torvibex.dsc.mytrack.model

/**
 * Every field has a default, so a record can be built empty: strings start empty, numbers at -1,
 * references null and read false. Both boolean value fields are Strings.
 */
class ChangeRecord(
    var displayValue: String = "",
    var booleanValue: String = "",
    var clientId: String = "",
    var shipment: Shipment? = null,
    var changeType: String = "",
    var changeDate: String = "",
    var stopId: String = "",
    var stopName: String = "",
    var orderId: String = "",
    var orderBasicId: String = "",
    var masterPackageId: String = "",
    var masterItemPackageId: String = "",
    var customerId: String = "",
    var packageTypeId: String = "",
    var oldDateValue: String = "",
    var dateValue: String = "",
    var oldBigDecimalValue: Double = -1.0,
    var bigDecimalValue: Double = -1.0,
    var read: Boolean = false,
    var oldStringValue: String = "",
    var stringValue: String = "",
    var oldIntegerValue: Int = -1,
    var integerValue: Int = -1,
    var oldOrderTypeValue: String = "",
    var orderTypeValue: String = "",
    var oldBooleanValue: String = "",
    var stopIdValue: String = "",
    var stopNameValue: String = "",
    var orderIdValue: String = "",
    var masterPackageIdValue: String = "",
    var masterItemPackageIdValue: String = "",
    var clientIdValue: String = "",
    var customerIdValue: String = "",
    var packageTypeIdValue: String = "",
    var propertyName: String = "",
    var id: String = "",
    var oldVehicleValue: VehicleAssignment? = null,
    var vehicleValue: VehicleAssignment? = null,
    var oldDriverValue: DriverDetails? = null,
    var driverValue: DriverDetails? = null, ) : BaseItem() {

    // Returns the constant 0 whatever the field values, so every ChangeRecord reports the same
    // view type.
    override fun getViewType(): Int {
        return 0
    }
}
