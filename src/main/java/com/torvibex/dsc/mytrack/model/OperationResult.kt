/*
 * Pairs a success flag with an error description; both are mutable and required.
 */
package com.torvibex.dsc.mytrack.model

class OperationResult(
    var success: Boolean,
    var error_description: String
)
