/*
 * Wraps one Hyperlink in a mutable property so it can be swapped.
 */
package com.torvibex.dsc.mytrack.model

class AttachmentWrapper(var attachment: Hyperlink)
