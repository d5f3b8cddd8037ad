package com.cyvizo.xcs.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * Takes a photo with the system camera app into a new file of the app.
 */
class CameraUtil {
    /**
     * Starts the camera app for [activity] under [requestCode]. The photo is written to a new
     * file in `<external files>/picture/`; the returned content URI points at it.
     */
    fun openCamera(activity: Activity, requestCode: Int): Uri {
        val dir = File(activity.getExternalFilesDir(null), "picture")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "camera_${System.currentTimeMillis()}.jpg")
        val uri = FileUriUtil.getUri(activity, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, requestCode)
        return uri
    }
}
