/*
 * Holds one nullable RouteStop shared process-wide between adapters and holders.
 */
package com.torvibex.dsc.mytrack.adapters

import com.torvibex.dsc.mytrack.model.RouteStop

object StopRecordHolder {
    var stopRecord: RouteStop? = null
}
