/*
 * Mutable link holder whose href starts as an empty string.
 */
package com.torvibex.dsc.mytrack.model

class Hyperlink {
    var href: String = ""
}
