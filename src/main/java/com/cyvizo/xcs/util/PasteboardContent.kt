/*
 * Models clipboard content as text, an image Uri, or an unknown kind.
 */
package com.cyvizo.xcs.util

import android.net.Uri

sealed class PasteboardContent {
    data class Text(val value: String) : PasteboardContent()
    data class Image(val value: Uri) : PasteboardContent()
    object Unknown : PasteboardContent()
}
