/*
 * Companion helpers that launch system intents from an Activity. They share a file through a
 * content URI from FileUriUtil, open the document picker for any openable file type, and view a
 * URL. The picker result comes back to onActivityResult under the given request code. Only
 * openBrowser catches launch failures; it logs them and shows a localized toast.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File

class IntentUtil {
    companion object {
        fun shareFile(activity: Activity, filePath: String) {
            val file = File(filePath)
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            val fileUri: Uri = FileUriUtil.getUri(activity, file)
            val cr = activity.contentResolver
            // The provider behind the URI supplies the MIME type, which is null when the type is
            // unknown.
            intent.type = cr.getType(fileUri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the receiving app read the content URI without storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            intent.putExtra(Intent.EXTRA_TITLE, file.name)
            intent.putExtra(Intent.EXTRA_SUBJECT, file.name)
            activity.startActivity(intent)
        }

        fun selectSystemFile(activity: Activity, requestCode: Int) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            activity.startActivityForResult(intent, requestCode)
        }

        fun openBrowser(activity: Activity, url: String) {
            try {
                val uri: Uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity.startActivity(intent)
            }catch (e: Throwable) {
                e.printStackTrace()
                activity.showToast(LanguageUtil.getLanguageString("app_v2_2.cannot_open_app"))
            }
        }
    }
}
