/*
 * Holds a single mutable string, with no other state or logic.
 */
package com.torvibex.dsc.mytrack.model

class Content(
    var content: String
)
