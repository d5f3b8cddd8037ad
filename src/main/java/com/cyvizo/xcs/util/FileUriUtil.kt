package com.cyvizo.xcs.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.File

/**
 * File names behind URIs, and content URIs for the app's own files.
 */
object FileUriUtil {
    /**
     * The display name of a content URI, the file name of a file URI or path; else the URI's last
     * path segment, or "" when it has none.
     */
    fun getFileRealNameFromUri(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index >= 0) {
                            cursor.getString(index)?.let { return it }
                        }
                    }
                }
        } else {
            uri.path?.let { return File(it).name }
        }
        return uri.lastPathSegment ?: ""
    }

    /**
     * A content URI for [file] from the app's FileProvider (authority `<package>.fileProvider`).
     */
    fun getUri(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file)
    }
}
