/*
 * Plain holder for one thumbnail's index, path, status and type, with two type constants.
 */
package com.torvibex.dsc.mytrack.model

/**
 * A thumbnail entry: status 0 shows the image at once, any other value shows the busy text first.
 */
class AttachmentItem(val index: Int, val path: String, val status: Int, val type: Int) {
    companion object {
        const val SIGN = 0
        const val PICT = 1
    }
}
