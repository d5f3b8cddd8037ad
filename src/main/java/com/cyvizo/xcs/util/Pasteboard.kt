package com.cyvizo.xcs.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/*
 * The system clipboard, read and written as the page's pasteboard.
 */

private fun clipboard(context: Context): ClipboardManager =
    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

/**
 * Whether the clipboard holds at least one item.
 */
fun pasteboardHaveContent(context: Context): Boolean {
    val clip = clipboard(context).primaryClip ?: return false
    return clip.itemCount > 0
}

/**
 * The first clipboard item: an image URI when the item is a URI of an image type, its text when
 * it has text (a URI of another type gives the URI text), else [PasteboardContent.Unknown]; null
 * when the clipboard is empty.
 */
fun pasteFromPasteboard(context: Context): PasteboardContent? {
    val clip = clipboard(context).primaryClip ?: return null
    if (clip.itemCount == 0) {
        return null
    }
    val item = clip.getItemAt(0)
    val uri = item.uri
    if (uri != null) {
        val type = context.contentResolver.getType(uri) ?: ""
        if (type.startsWith("image/") || clip.description.hasMimeType("image/*")) {
            return PasteboardContent.Image(uri)
        }
    }
    val text = item.coerceToText(context)
    if (!text.isNullOrEmpty()) {
        return PasteboardContent.Text(text.toString())
    }
    return PasteboardContent.Unknown
}

/**
 * Puts [content] on the clipboard as plain text.
 */
fun copyToPasteboard(context: Context, content: String) {
    clipboard(context).setPrimaryClip(ClipData.newPlainText("text", content))
}
